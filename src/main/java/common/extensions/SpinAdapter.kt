/*
 * Adapter over a fixed list that builds each row by passing the item's transform a function that
 * inflates a layout id. The transform picks the layout and fills it in, and item ids are the list
 * positions.
 */
package common.extensions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

class SpinAdapter<T>(context: Context, private val data: List<T>, private val transform: (T) -> ((Int) -> View) -> View) : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    val showItem: (Int) -> View = { id: Int -> inflater.inflate(id, null) }

    /**
     * The recycled view and the parent are ignored, so every call inflates a new view. Inflating
     * with a null root drops the layout's own layout params.
     */
    override fun getView(pos: Int, cV: View?, p: ViewGroup?) = transform(data[pos])(showItem)

    override fun getCount() = data.size

    override fun getItem(position: Int) = data[position]

    override fun getItemId(position: Int) = position.toLong()

}
