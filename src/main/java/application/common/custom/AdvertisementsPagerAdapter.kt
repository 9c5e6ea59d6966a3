/*
 * Feeds ListItems to a ViewPager2, using each item's layoutId as the view type so the matching
 * layout is inflated and the item draws itself into it. When the adapter is attached, it pads the
 * inner RecyclerView, adds a spacing decoration and turns off clipping so neighbouring pages can
 * show at the edges. show replaces the whole list. showOnlyChanged notifies only the positions
 * whose items differ when the list size stays the same.
 */
package application.common.custom

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import common.extensions.inflate
import common.extensions.px
import common.support.ListItem
import common.support.ViewHolder

class AdvertisementsPagerAdapter(
    val context: Context,
    private val pager: ViewPager2
) : RecyclerView.Adapter<ViewHolder>() {

    private val items = ArrayList<ListItem>()

    private var recycler: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recycler = recyclerView
        // Horizontal padding, together with disabling clipToPadding below, leaves room for the
        // edges of adjacent pages to stay visible.
        recyclerView.setPadding(recyclerView.context.px(4), 0, recyclerView.context.px(4), 0)

        recyclerView.addItemDecoration(ItemDecoration(recyclerView.context))
        recyclerView.clipToPadding = false
        recyclerView.clipChildren = false
        recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER

        pager.clipToPadding = false
        pager.clipChildren = false
        // With a limit of 1, one page on each side of the current page is kept laid out, so the
        // peeking neighbours are drawn.
        pager.offscreenPageLimit = 1
    }


    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun show(items: List<ListItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * A size change falls back to a full reload. Otherwise items are compared by equals at each
     * index: old [A,B,C] and new [A,X,C] notify only position 1. If nothing differs, a full
     * notifyDataSetChanged still runs.
     */
    fun showOnlyChanged(items: List<ListItem>) {
        if (items.size != this.items.size) {
            show(items)
            return
        }

        val changedIndexes = this.items
            .zip(items)
            .mapIndexed { index, (oldItem, newItem) -> if (oldItem == newItem) -1 else index }
            .filter { it != -1 }

        this.items.clear()
        this.items.addAll(items)

        if (changedIndexes.isNotEmpty()) {
            changedIndexes.forEach { notifyItemChanged(it) }
        } else {
            notifyDataSetChanged()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].layoutId
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Holders are marked non-recyclable, so each bound view is not reused for another
        // position.
        holder.setIsRecyclable(false)
        items[position].show(holder.itemView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(parent.inflate(viewType))

    class ItemDecoration(val context: Context) :
        RecyclerView.ItemDecoration() {
        // Each page gets a 4px margin (by context.px) on both sides, in addition to the recycler's
        // own horizontal padding.
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect.right = context.px(4)
            outRect.left = context.px(4)
        }
    }
}
