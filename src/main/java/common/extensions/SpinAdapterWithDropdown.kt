/*
 * Works like SpinAdapter, but with a separate transform for the dropdown rows, so the closed
 * spinner and its open list can use different layouts. Both transforms receive the same inflate
 * function.
 */
package common.extensions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

class SpinAdapterWithDropdown<T>(context: Context, private val data: List<T>, private val transform: (T) -> ((Int) -> View) -> View, private val transformDropDown: (T) -> ((Int) -> View) -> View) : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    val showItem: (Int) -> View = { id: Int -> inflater.inflate(id, null) }

    /**
     * Like getView, this never reuses cV; each dropdown row is a new inflation through
     * transformDropDown.
     */
    override fun getDropDownView(pos: Int, cV: View?, p: ViewGroup?) = transformDropDown(data[pos])(showItem)

    override fun getView(pos: Int, cV: View?, p: ViewGroup?) = transform(data[pos])(showItem)

    override fun getCount() = data.size

    override fun getItem(position: Int) = data[position]

    override fun getItemId(position: Int) = position.toLong()

}
