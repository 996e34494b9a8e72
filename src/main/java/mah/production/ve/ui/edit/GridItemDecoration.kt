/*
 * Gives each item in a RecyclerView grid offsets based on its column, so spacing stays even across
 * columns. Each of the spanCount columns gets a share of the horizontal spacing. With includeEdge
 * the outer edges also get the full spacing; without it only the gaps between items do.
 */
package mah.production.ve.ui.edit

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridItemDecoration(
    private val spacing: Int,
    private val spanCount: Int = 2,
    private val includeEdge: Boolean = true
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        if (includeEdge) {
            // For spacing 12 and spanCount 2, column 0 gets left 12 and right 6, and column 1 gets
            // left 6 and right 12. The outer edges get 12 and the middle gap is 6 + 6 = 12.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            if (position < spanCount) {
                outRect.top = spacing
            }
            outRect.bottom = spacing


        } else {
            // With the same numbers, column 0 gets left 0 and right 6, and column 1 gets left 6
            // and right 0. Only the inner gap of 12 remains.
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            // Only rows after the first get a top offset, so the first row sits flush with the
            // top.
            if (position >= spanCount) {
                outRect.top = spacing
            }
        }
    }
}
