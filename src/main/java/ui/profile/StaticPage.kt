/*
 * Opens and renders a static content page. startStaticPageActivity writes the page type as JSON
 * into the launching intent under STATIC_PAGE. Once the view is attached, staticPage reads that
 * type back and binds to the app state for it. A missing state sends a load event, a value fills
 * the toolbar and web view, and an error offers a retry that sends the same event. Only the
 * contact type renders anything; other types leave the view untouched.
 */
package ui.profile

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle

import api.PropError

import app.AppEvent

import application.send
import application.state

import com.google.android.material.snackbar.Snackbar

import common.extensions.activity
import common.extensions.beVisibleIf
import common.extensions.finishActivityIfNull
import common.extensions.handleAndResolveError
import common.extensions.intentString
import common.extensions.putMapEntry
import common.extensions.string
import common.rx.whenAttached

import functional.State

import gson.gson

import properties.StaticPageState
import properties.StaticPageTypes

import sk.azet.nehnutelnosti.R

val STATIC_PAGE = "Static_page"

/**
 * The type is serialized with the same gson instance that staticPage uses to decode it, so both
 * sides must agree on the StaticPageTypes JSON form.
 */
fun Context.startStaticPageActivity(typeOfStaticPage: StaticPageTypes) {
    val extras = mapOf(
            STATIC_PAGE to gson.toJson(typeOfStaticPage)
    )
    val intent = Intent(this, StaticPageActivity::class.java)
    for (entry in extras.entries) {
        intent.putMapEntry(entry)
    }
    startActivity(intent)
}

fun View.staticPage() {
    // The type is decoded from the intent extra, and the non-null assertion throws if
    // finishActivityIfNull still returns null.
    whenAttached { bind ->
        val type = gson.fromJson(activity.intentString(STATIC_PAGE), StaticPageTypes::class.java)
                .finishActivityIfNull(activity, StaticPageTypes.contact)!!

        when (type) {
            StaticPageTypes.contact -> {
                // This placeholder title shows until a loaded page replaces it with its own name.
                findViewById<Toolbar>(R.id.toolbar).title = string(R.string.about_contact)
                bind.invoke(state.staticPage(type)) { pageState: State<PropError, StaticPageState>? ->

                    when (pageState) {
                        is State.Value -> {
                            findViewById<Toolbar>(R.id.toolbar).title = pageState.value.value.name
                            // The page text is loaded as HTML, with UTF-8 declared through the
                            // mime type and the encoding argument left null.
                            findViewById<WebView>(R.id.staic_page_webview)
                                    .loadData(pageState.value.value.text, "text/html; charset=UTF-8", null)
                        }
                        is State.Error -> {
                            val group: ViewGroup = findViewById<LinearLayout>(R.id.static_page_layout)
                            val message = context.handleAndResolveError(pageState.value)
                            val retry = string(R.string.retry)
                            // The snackbar is only shown while the activity is in the foreground
                            if (group.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                Snackbar.make(group, message, Snackbar.LENGTH_INDEFINITE).apply {
                                    setAction(retry) { send(AppEvent.LoadStaticPage(type)) }
                                    show()
                                }
                            }
                        }
                        // A null state means nothing has been requested for this type yet, so a
                        // load event is sent.
                        null -> {
                            send(AppEvent.LoadStaticPage(type))
                        }
                        else -> {
                        }
                    }

                    // This runs after every branch, so the spinner shows only while the state is
                    // Loading.
                    findViewById<ProgressBar>(R.id.progress).beVisibleIf(pageState is State.Loading)
                }
            }
            else -> {
            }
        }
    }
}
