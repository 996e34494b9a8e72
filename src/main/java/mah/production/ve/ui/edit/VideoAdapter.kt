/*
 * Backs a RecyclerView of VideoInfo rows whose order the user can change by dragging.
 * updateVideoInfo replaces the whole list. During a drag, onMoveItem rewrites the list in place,
 * either by moving one entry or by swapping two, depending on the move mode. Item ids come from
 * each entry's hashCode, and the adapter declares stable ids.
 */
package mah.production.ve.ui.edit

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import java.util.Collections
import mah.production.ve.R
import mah.production.ve.core.VideoInfo

class VideoAdapter : RecyclerView.Adapter<VideoHolder>(),
    DraggableItemAdapter<VideoHolder> {
    /**
     * The list order is the display order, and drags reorder this same list.
     */
    val videos = mutableListOf<VideoInfo>()
    /**
     * 0 means move (remove, then insert); any other value means swap.
     */
    private var mItemMoveMode = 0

    fun setItemMoveMode(itemMoveMode: Int) {
        mItemMoveMode = itemMoveMode
    }

    fun updateVideoInfo(it: List<VideoInfo>) {
        videos.clear()
        videos.addAll(it)
        notifyDataSetChanged()
    }

    init {
        setHasStableIds(true)
    }

    /**
     * Rebinds every row at drag start and end, so each holder is rendered again with its current
     * position.
     */
    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }

    /**
     * For [A,B,C,D] with fromPosition 0 and toPosition 2, mode 0 gives [B,C,A,D] and a swap gives
     * [C,B,A,D].
     */
    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
        val data = videos[fromPosition]
        if (mItemMoveMode != 0) {
            Collections.swap(videos, toPosition, fromPosition)
        } else {
            videos.removeAt(fromPosition)
            videos.add(toPosition, data)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false)
        return VideoHolder(v)
    }

    override fun getItemId(position: Int): Long {
        // Equal VideoInfo entries produce equal hash codes and so share an id.
        return videos[position].hashCode().toLong()
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    override fun onBindViewHolder(holder: VideoHolder, position: Int) {
        // Every bind fills the row, so a recycled holder never keeps the previous item. The current
        // adapter position is passed in, so the value changes after a move.
        holder.render(videos[position], position)
    }

    /**
     * Any row may start a drag and be dropped anywhere, and no draggable range is returned.
     */
    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return true
    }

    override fun onCheckCanStartDrag(holder: VideoHolder, position: Int, x: Int, y: Int): Boolean {
        return true
    }

    override fun onGetItemDraggableRange(holder: VideoHolder, position: Int): ItemDraggableRange? {
        return null
    }

}
