/*
 * A custom four-tab bottom bar that stores which tab is selected in the look of its own child
 * views and reports tab events through Rx subjects. A caller wires up click handling once with
 * navigation(), passing one action per tab. Each click either restyles all four tabs and runs that
 * tab's action, or, if the tab already shows the primary text colour, emits on the reselection
 * subject. selectNavigation() drives the same path in code by emitting on the selection subject
 * and then simulating a click, so it only changes tabs after navigation() has installed the
 * listeners. Subscriptions made through onTabReselected and onTabSelected end when the view is
 * detached from the window.
 */
package common.extensions

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import rx.subjects.PublishSubject

import sk.azet.nehnutelnosti.R

class BottomNavigationView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    /**
     * Emits a tab when its already active parent is clicked. As a PublishSubject it does not
     * replay, so only subscribers present at the time of the click receive it.
     */
    private val reselectedTab: PublishSubject<BottomNavigation> = PublishSubject.create<BottomNavigation>()
    /**
     * Fires on each detach and ends every subscription made through onTabReselected and
     * onTabSelected via takeUntil. A subscription made after a detach stays live until the next
     * detach.
     */
    private val detached: PublishSubject<Unit> = PublishSubject.create()
    /**
     * Emits every tab passed to selectNavigation, including UNKNOWN and a tab that is already
     * active. User clicks never go through this subject.
     */
    private val selectTab: PublishSubject<BottomNavigation> = PublishSubject.create<BottomNavigation>()

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Completes all current takeUntil-bound subscriptions, so callbacks registered earlier are
        // no longer invoked once the view has left the window.
        detached.onNext(Unit)
    }

    /**
     * Register before the clicks of interest, because earlier reselections are not replayed. Each
     * call adds another subscription, so registering twice runs both callbacks.
     */
    fun onTabReselected(f: (BottomNavigation) -> Unit) {
        reselectedTab.takeUntil(detached).subscribe { tab -> f(tab) }
    }

    /**
     * The callback receives tabs only from selectNavigation. It runs before the matching click
     * handler, because the subject emits before performClick.
     */
    fun onTabSelected(f: (BottomNavigation) -> Unit) {
        selectTab.takeUntil(detached).subscribe { tab -> f(tab) }
    }

    fun setBadge(count: Int, max: Int = 99) {
        // Badge visibility is tied to count != 0, so a negative count still shows the badge with
        // its raw number.
        findViewById<CardView>(R.id.badge_layout).beVisibleIf(count != 0)
        // The text is capped. A count of 150 with max 99 gives "99+", and a count of 99 also gives
        // "99+" because the test is >=. A count of 98 gives "98".
        findViewById<TextView>(R.id.badge_text).text = if (count >= max) "$max+" else count.toString()
    }

    // The active tab is recognised by its primary text colour; clicking it again reports a reselection.
    fun navigation(action_tab_1: () -> Unit, action_tab_2: () -> Unit, action_tab_3: () -> Unit, action_tab_4: () -> Unit) {
        // All four listeners repeat the same pattern with their own index. Changing the active
        // styling means changing all four blocks, because the colour check relies on exactly one
        // tab text having colorPrimary.
        findViewById<LinearLayout>(R.id.bottom_navigation_1_parent).setOnClickListener {
            // The tab's own text colour is the only record of which tab is active. If no text
            // starts out in colorPrimary, the first click on any tab counts as a new selection.
            if (findViewById<TextView>(R.id.bottom_navigation_1_text).currentTextColor != color(R.color.colorPrimary)) {
                // All four icons are reset on every switch: the clicked tab gets its filled
                // drawable and the others get their plain ones, so no earlier selection lingers.
                findViewById<ImageView>(R.id.bottom_navigation_1_icon).setImageResource(R.drawable.ic_home_keyhole_filled)
                findViewById<ImageView>(R.id.bottom_navigation_2_icon).setImageResource(R.drawable.ic_bottom_favourites)
                findViewById<ImageView>(R.id.bottom_navigation_3_icon).setImageResource(R.drawable.ic_bottom_reporters)
                findViewById<ImageView>(R.id.bottom_navigation_4_icon).setImageResource(R.drawable.ic_bottom_profile)
                // The active label is enlarged to 14 and the others are set to 12, in sp, the unit
                // the TextView textSize setter uses.
                findViewById<TextView>(R.id.bottom_navigation_1_text).textSize = 14f
                findViewById<TextView>(R.id.bottom_navigation_2_text).textSize = 12f
                findViewById<TextView>(R.id.bottom_navigation_3_text).textSize = 12f
                findViewById<TextView>(R.id.bottom_navigation_4_text).textSize = 12f
                // Setting colorPrimary here is what makes the next click on this tab take the
                // reselection branch.
                findViewById<TextView>(R.id.bottom_navigation_1_text).setTextColor(color(R.color.colorPrimary))
                findViewById<TextView>(R.id.bottom_navigation_2_text).setTextColor(color(R.color.new_color_grey))
                findViewById<TextView>(R.id.bottom_navigation_3_text).setTextColor(color(R.color.new_color_grey))
                findViewById<TextView>(R.id.bottom_navigation_4_text).setTextColor(color(R.color.new_color_grey))
                // The action runs only after the restyling, so the new active tab is already shown
                // when it executes.
                action_tab_1()
            } else {
                // A repeat click neither restyles nor runs action_tab_1. It only emits FIRST to
                // reselection subscribers.
                reselectedTab.onNext(BottomNavigation.FIRST)
            }
        }
        findViewById<LinearLayout>(R.id.bottom_navigation_2_parent).setOnClickListener {
            if (findViewById<TextView>(R.id.bottom_navigation_2_text).currentTextColor != color(R.color.colorPrimary)) {
                // The first tab's unselected icon is an explicit outline drawable, while the other
                // tabs use their plain drawables.
                findViewById<ImageView>(R.id.bottom_navigation_1_icon).setImageResource(R.drawable.ic_home_keyhole_outline)
                findViewById<ImageView>(R.id.bottom_navigation_2_icon).setImageResource(R.drawable.ic_bottom_favourites_filled)
                findViewById<ImageView>(R.id.bottom_navigation_3_icon).setImageResource(R.drawable.ic_bottom_reporters)
                findViewById<ImageView>(R.id.bottom_navigation_4_icon).setImageResource(R.drawable.ic_bottom_profile)
                findViewById<TextView>(R.id.bottom_navigation_1_text).textSize = 12f
                findViewById<TextView>(R.id.bottom_navigation_2_text).textSize = 14f
                findViewById<TextView>(R.id.bottom_navigation_3_text).textSize = 12f
                findViewById<TextView>(R.id.bottom_navigation_4_text).textSize = 12f
                findViewById<TextView>(R.id.bottom_navigation_1_text).setTextColor(color(R.color.new_color_grey))
                findViewById<TextView>(R.id.bottom_navigation_2_text).setTextColor(color(R.color.colorPrimary))
                findViewById<TextView>(R.id.bottom_navigation_3_text).setTextColor(color(R.color.new_color_grey))
                findViewById<TextView>(R.id.bottom_navigation_4_text).setTextColor(color(R.color.new_color_grey))
                action_tab_2()
            } else {
                reselectedTab.onNext(BottomNavigation.SECOND)
            }
        }
        findViewById<LinearLayout>(R.id.bottom_navigation_3_parent).setOnClickListener {
            if (findViewById<TextView>(R.id.bottom_navigation_3_text).currentTextColor != color(R.color.colorPrimary)) {
                findViewById<ImageView>(R.id.bottom_navigation_1_icon).setImageResource(R.drawable.ic_home_keyhole_outline)
                findViewById<ImageView>(R.id.bottom_navigation_2_icon).setImageResource(R.drawable.ic_bottom_favourites)
                findViewById<ImageView>(R.id.bottom_navigation_3_icon).setImageResource(R.drawable.ic_bottom_reporters_filled)
                findViewById<ImageView>(R.id.bottom_navigation_4_icon).setImageResource(R.drawable.ic_bottom_profile)
                findViewById<TextView>(R.id.bottom_navigation_1_text).textSize = 12f
                findViewById<TextView>(R.id.bottom_navigation_2_text).textSize = 12f
                findViewById<TextView>(R.id.bottom_navigation_3_text).textSize = 14f
                findViewById<TextView>(R.id.bottom_navigation_4_text).textSize = 12f
                findViewById<TextView>(R.id.bottom_navigation_1_text).setTextColor(color(R.color.new_color_grey))
                findViewById<TextView>(R.id.bottom_navigation_2_text).setTextColor(color(R.color.new_color_grey))
                findViewById<TextView>(R.id.bottom_navigation_3_text).setTextColor(color(R.color.colorPrimary))
                findViewById<TextView>(R.id.bottom_navigation_4_text).setTextColor(color(R.color.new_color_grey))
                action_tab_3()
            } else {
                reselectedTab.onNext(BottomNavigation.THIRD)
            }
        }
        findViewById<LinearLayout>(R.id.bottom_navigation_4_parent).setOnClickListener {
            if (findViewById<TextView>(R.id.bottom_navigation_4_text).currentTextColor != color(R.color.colorPrimary)) {
                findViewById<ImageView>(R.id.bottom_navigation_1_icon).setImageResource(R.drawable.ic_home_keyhole_outline)
                findViewById<ImageView>(R.id.bottom_navigation_2_icon).setImageResource(R.drawable.ic_bottom_favourites)
                findViewById<ImageView>(R.id.bottom_navigation_3_icon).setImageResource(R.drawable.ic_bottom_reporters)
                findViewById<ImageView>(R.id.bottom_navigation_4_icon).setImageResource(R.drawable.ic_bottom_profile_filled)
                findViewById<TextView>(R.id.bottom_navigation_1_text).textSize = 12f
                findViewById<TextView>(R.id.bottom_navigation_2_text).textSize = 12f
                findViewById<TextView>(R.id.bottom_navigation_3_text).textSize = 12f
                findViewById<TextView>(R.id.bottom_navigation_4_text).textSize = 14f
                findViewById<TextView>(R.id.bottom_navigation_1_text).setTextColor(color(R.color.new_color_grey))
                findViewById<TextView>(R.id.bottom_navigation_2_text).setTextColor(color(R.color.new_color_grey))
                findViewById<TextView>(R.id.bottom_navigation_3_text).setTextColor(color(R.color.new_color_grey))
                findViewById<TextView>(R.id.bottom_navigation_4_text).setTextColor(color(R.color.colorPrimary))
                action_tab_4()
            } else {
                reselectedTab.onNext(BottomNavigation.FOURTH)
            }
        }
    }

    /**
     * Simulates a user tap on the chosen tab. If navigation() has not been called, performClick
     * finds no listener and the bar does not change.
     */
    fun selectNavigation(navigation: BottomNavigation) {
        // Emitted before the click and unconditionally, so subscribers hear of the request even
        // when the tab is already active. In that case the click then emits a reselection instead
        // of running the tab's action.
        selectTab.onNext(navigation)
        when (navigation) {
            BottomNavigation.FIRST -> findViewById<LinearLayout>(R.id.bottom_navigation_1_parent).performClick()
            BottomNavigation.SECOND -> findViewById<LinearLayout>(R.id.bottom_navigation_2_parent).performClick()
            BottomNavigation.THIRD -> findViewById<LinearLayout>(R.id.bottom_navigation_3_parent).performClick()
            BottomNavigation.FOURTH -> findViewById<LinearLayout>(R.id.bottom_navigation_4_parent).performClick()
            // UNKNOWN has no tab view. It is still emitted on the selection subject above, but it
            // triggers no click.
            BottomNavigation.UNKNOWN -> Unit
        }
    }
}
