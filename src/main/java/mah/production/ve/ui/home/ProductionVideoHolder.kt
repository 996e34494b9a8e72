/*
 * Renders one VideoInfo into a list row and picks its thumbnail, type badge and click action from
 * the item's type. Videos show their first bitmap and open in an external player. GIFs load from
 * their path and open as image/gif. Images load through Glide and open in BigImageViewActivity.
 * Only image rows can show the delete icon, which calls the owning adapter's delete.
 */
package mah.production.ve.ui.home

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.util.Log
import mah.production.ve.R
import mah.production.ve.core.VideoInfo
import mah.production.ve.repository.db.Production
import mah.production.ve.ui.common.BigImageViewActivity

class ProductionVideoHolder(val isHaveDelete: Boolean = false, itemView: View, private val adapter: ExportProductionAdapter) :
    RecyclerView.ViewHolder(itemView) {

    private val imageView = itemView.findViewById<ImageView>(R.id.imageView)
    private val typeIcon = itemView.findViewById<ImageView>(R.id.typeIcon)
    private val deleteImageView = itemView.findViewById<ImageView>(R.id.delete)

    fun render(videoInfo: VideoInfo) {
        // A load still pending from an earlier image item would overwrite this item's thumbnail.
        Glide.with(itemView.context).clear(imageView)
        // The badge and delete icon are reset first because holders are reused for other items;
        // only the image branch turns the delete icon back on.
        typeIcon.setImageBitmap(null)
        deleteImageView.visibility = View.GONE
        val type = videoInfo.type
        // TYPE_GIF is shown as a GIF and TYPE_IMAGE as an image. Anything else, including null,
        // is treated as a video.
        if (type != Production.TYPE_GIF) {
            if (type != Production.TYPE_IMAGE) {
                // Uses the first entry of bitmap as the thumbnail, so a video row needs its frames
                // already decoded into VideoInfo.
                imageView.setImageBitmap(videoInfo.bitmap[0])
                typeIcon.setImageResource(R.drawable.ic_play_button)
                itemView.setOnClickListener {
                    val context = itemView.context
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.setDataAndType(Uri.parse(videoInfo.videoPath), "video/*")
                    context.startActivity(intent)
                }
            } else {
                Glide.with(itemView.context).load(videoInfo.videoPath).into(imageView)
                itemView.setOnClickListener {
                    val context = itemView.context
                    BigImageViewActivity.startActivity(context, videoInfo.videoPath)
                }
                deleteImageView.visibility = if (isHaveDelete) View.VISIBLE else View.GONE
                // Passes this item's path, which the adapter uses both to delete the file and to
                // find the list entry to remove.
                deleteImageView.setOnClickListener {
                    adapter.delete(videoInfo.videoPath)
                }
            }
        } else {
            // GIFs are set straight onto the ImageView as a URI rather than through Glide.
            imageView.setImageURI(Uri.parse(videoInfo.videoPath))
            typeIcon.setImageResource(R.drawable.ic_video_gif)
            itemView.setOnClickListener {
                val context = itemView.context
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                Log.d("ExportProductionAdapter", "===${videoInfo}.videoPath")
                intent.setDataAndType(Uri.parse(videoInfo.videoPath), "image/gif")
                context.startActivity(intent)
            }
        }
    }
}
