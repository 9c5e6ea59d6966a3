/*
 * Plain holder that only wraps the inflated item view.
 */
package common.support

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
