/*
 * Gives every RecyclerView item the same margin on left, right and top, with an optional different
 * bottom margin.
 */
package `in`.belriren.d

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Setting spacing between RecyclerView items
 *
 * val itemDecoration = SpacesItemDecoration(16)
 * myRecycler.addItemDecoration(itemDecoration)
 */
class SpacesItemDecoration(private val space: Int, private val bottomSpace: Int? = null) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View,
                                parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = space
        outRect.right = space
        // For example, (16, 32) gives 16 on left, right and top and 32 on the bottom.
        outRect.bottom = bottomSpace ?: space
        outRect.top = space
    }
}
