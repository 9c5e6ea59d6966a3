/*
 * Wires the update screen's buttons and the app's update state together. The ignore button closes
 * the screen, and the store card opens the app's store listing. The value of state.update then
 * decides whether ignoring is offered or whether going back leaves the whole app. All of this is
 * set up inside whenAttached, whose bind callback receives each update state.
 */
@file:JvmName("UpdateActivityKt")

package application.ui.update

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import androidx.cardview.widget.CardView
import application.state
import common.extensions.activity
import common.extensions.beVisible
import common.rx.whenAttached
import model.UpdateState
import sk.azet.nehnutelnosti.R

fun View.updateView() {
    whenAttached { bind ->
        findViewById<Button>(R.id.update_button_ignore)
            .setOnClickListener {
                activity.finish()
            }
        findViewById<CardView>(R.id.update_button_open_store)
            .setOnClickListener {
                // The link is built from the running package name, so each build opens the listing
                // that matches its own application id.
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=${context.packageName}")
                    )
                )
            }

        bind(state.update) {
            when (it) {
                // A mandatory update leaves the app when the user goes back
                is UpdateState.MustUpdate -> {
                    activity.backBehaviour = {
                        activity.finishAffinity()
                    }
                }
                is UpdateState.ShouldUpdate -> {
                    // The ignore button is only made visible for an optional update; for a
                    // mandatory one it keeps the visibility the layout gives it.
                    findViewById<Button>(R.id.update_button_ignore).beVisible()
                }
                else -> Unit
            }
        }
    }
}
