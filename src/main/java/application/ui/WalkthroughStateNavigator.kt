/*
 * Turns each walkthrough state into a screen action. Welcome, the two type steps and Location move
 * the pager to pages 0, 1 or 2 with animation. Finish builds a filter from the collected choices,
 * sends it, then requests Skip. Skip is reached only through that sent event, and it opens
 * HomeActivity and closes the walkthrough.
 */
package application.ui

import android.content.Intent
import android.view.View
import androidx.core.view.NoSwipePager
import app.AppEvent
import application.send
import common.extensions.activity
import common.extensions.imageDimensions
import model.FilterItem
import model.WlkState
import sk.azet.nehnutelnosti.R

internal class WalkthroughStateNavigator(
    private val view: View
) : (WlkState) -> Unit {

    override fun invoke(state: WlkState) {
        // TypeAndCategory and TypeAndSubCategory both show page 1, so moving between them keeps
        // the same page.
        when(state) {
            is WlkState.Welcome -> view.findViewById<NoSwipePager>(R.id.wlk_viewpager).setCurrentItem(0, true)
            is WlkState.TypeAndCategory -> view.findViewById<NoSwipePager>(R.id.wlk_viewpager).setCurrentItem(1, true)
            is WlkState.TypeAndSubCategory -> view.findViewById<NoSwipePager>(R.id.wlk_viewpager).setCurrentItem(1, true)
            is WlkState.Location -> view.findViewById<NoSwipePager>(R.id.wlk_viewpager).setCurrentItem(2, true)
            is WlkState.Finish -> {
                // A null location gives an empty location list rather than a null entry. The
                // category entry pairs the category and subcategory ids.
                val filter =  mapOf(
                    "param3" to FilterItem.Select("param3", state.typee.first),
                    "category" to FilterItem.Category("category", listOf(state.category.first to state.subCategory.first)),
                    "location" to FilterItem.Location("location", state.location?.let { listOf(it) } ?:  emptyList())
                )
                // Send the filter before moving to Skip. This navigator handles Skip by opening
                // HomeActivity.
                view.send(AppEvent.UpdateFilter(
                    filter,
                    view.activity.imageDimensions
                ))
                view.send(AppEvent.UpdateWlkState(
                        WlkState.Skip
                ))
            }
            is WlkState.Skip -> {
                // Finishing after the start removes the walkthrough from the back stack.
                view.context.startActivity(Intent(view.context, HomeActivity::class.java))
                view.activity.finish()
            }
        }
    }
}
