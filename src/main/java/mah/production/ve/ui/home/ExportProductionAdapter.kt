/*
 * Keeps an in-memory list of VideoInfo items and binds each one to a ProductionVideoHolder in a
 * RecyclerView. Callers replace the whole list through setProductions. Holders call back into
 * delete when their delete icon is tapped, which removes both the file on disk and the matching
 * list entry and then redraws every row.
 */
package mah.production.ve.ui.home

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import mah.production.ve.R
import mah.production.ve.core.VideoInfo

class ExportProductionAdapter(private val isHaveDelete: Boolean = false) :
    RecyclerView.Adapter<ProductionVideoHolder>() {

    private val productionList = mutableListOf<VideoInfo>()

    init {
        // Stable ids come from getItemId, which hashes videoPath, so two items with the same path
        // share an id.
        setHasStableIds(true)
    }

    /**
     * Returns the live backing list, not a copy, so any change a caller makes shows up here
     * without a notify call.
     */
    fun getProductions(): MutableList<VideoInfo> {
        return productionList
    }

    fun setProductions(productions: List<VideoInfo>) {
        this.productionList.clear()
        this.productionList.addAll(productions)
        notifyDataSetChanged()
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductionVideoHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_production, null, false)
        return ProductionVideoHolder(isHaveDelete, itemView,this)
    }

    override fun getItemId(position: Int): Long {
        return productionList[position].videoPath.hashCode().toLong()
    }

    override fun getItemCount(): Int {
        return productionList.size
    }

    override fun onBindViewHolder(holder: ProductionVideoHolder, position: Int) {
        holder.render(productionList[position])
    }

    /**
     * Deletes the file if it exists, then drops only the first entry whose videoPath equals the
     * given path. A path that is not in the list still triggers a full redraw.
     */
    fun delete(imagePath: String) {
        val file = File(imagePath)
        if (file.exists()) {
            file.delete()
        }
        val indexOfFirst = productionList.indexOfFirst { it.videoPath == imagePath }
        if (indexOfFirst > -1 && productionList.size > indexOfFirst) {
            productionList.removeAt(indexOfFirst)
        }
        notifyDataSetChanged()
    }
}
