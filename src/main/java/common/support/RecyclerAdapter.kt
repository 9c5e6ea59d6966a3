/*
 * Adapter over ListItem rows that each carry their own layout and callbacks. The layout id doubles
 * as the view type, so onCreateViewHolder inflates it directly. show runs on bind, and attached
 * runs on window attach with a BindFunction from bindUntilDetached. Lists are replaced whole,
 * appended after dropping the last row, or compared position by position.
 */
package common.support

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import common.extensions.inflate
import common.rx.BindFunction
import common.rx.bindUntilDetached

class RecyclerAdapter : RecyclerView.Adapter<ViewHolder>() {

    private val items: MutableList<ListItem> = mutableListOf()

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        items[position].show(holder.itemView)
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        items[holder.adapterPosition].attached(
            holder.itemView,
            bindUntilDetached(holder.itemView)
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, layoutId: Int): ViewHolder {
        return ViewHolder(parent.inflate(layoutId))
    }

    override fun getItemViewType(position: Int): Int = items[position].layoutId

    fun show(items: List<ListItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun removeLastAndAdd(items: List<ListItem>) {

        // This is the index of the current last row, so the list must not be empty. With 5 rows it
        // is 4, and the new rows are inserted starting at 4.
        val itemCount = this.items.size - 1

        this.items.removeAt(itemCount)
        this.items.addAll(items)
        notifyItemRemoved(itemCount)
        notifyItemRangeInserted(itemCount, items.size)
    }

    fun showOnlyChanged(items: List<ListItem>) {

        // A per-position comparison needs equal sizes, so any size change falls back to a full
        // reload.
        if (items.size == this.items.size) {

            // Positions whose item differs from the new list
            val changed = this.items.zip(items)
                .mapIndexed { index, pair ->
                    if (pair.first == pair.second) {
                        -1
                    } else {
                        // For example, old [a,b,c] and new [a,x,c] give changed [1].
                        index
                    }
                }
                .filter { it != -1 }

            this.items.clear()
            this.items.addAll(items)

            if (changed.isNotEmpty()) {
                changed.forEach { notifyItemChanged(it) }
            } else {
                // This branch runs when every position is equal by data, and it rebinds all
                // visible rows anyway.
                notifyDataSetChanged()
            }
        } else {
            show(items)
        }
    }

}
