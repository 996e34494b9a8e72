/*
 * Binds a VideoInfo into a draggable list row, showing its 1-based position as the name and its
 * first bitmap as the thumbnail.
 */
package mah.production.ve.ui.edit

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

import mah.production.ve.R
import mah.production.ve.core.VideoInfo

class VideoHolder(v: View) : AbstractDraggableItemViewHolder(v) {
    private val name = v.findViewById<TextView>(R.id.name)
    private val image = v.findViewById<ImageView>(R.id.imageView)

    fun render(video: VideoInfo, position: Int) {
        name.text = "${position + 1}"
        if (video.bitmap.isNotEmpty()) {
            image.setImageBitmap(video.bitmap[0])
        } else {
            image.setImageBitmap(null)
        }
    }
}
