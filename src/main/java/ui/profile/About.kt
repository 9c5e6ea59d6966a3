/*
 * Fills the About screen's view. It sets the toolbar title and each row's label and value, and
 * attaches click handlers. These handlers open the provider and developer links, the terms
 * document, the contact static page or a feedback request. startAboutActivity launches
 * AboutActivity, whose content lambda inflates the layout and calls about() on it before setting
 * it as content.
 */
package ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.AppEvent
import application.send
import common.extensions.activity
import common.extensions.dateSalt
import common.extensions.logAnalytics
import common.extensions.openBrowser
import common.extensions.putMapEntry
import common.extensions.string
import common.rx.whenAttached
import properties.StaticPageTypes
import sk.azet.nehnutelnosti.R

/**
 * Must be called on the inflated about layout; if an id is missing, the lookup yields null and the
 * property access on it throws.
 */
fun View.about() {
    whenAttached {
        findViewById<Toolbar>(R.id.toolbar).title = string(R.string.profile_about)

        // Each row is an included layout that reuses the same child ids, so the row is found first
        // and the child is searched inside it; a view-wide lookup of about_item_title would reach
        // only the first matching row.
        findViewById<View>(R.id.about_version).findViewById<TextView>(R.id.about_item_title).text = string(R.string.about_version)
        // The version shown is this literal, not a value read at runtime, so it changes only when
        // this line is edited.
        findViewById<View>(R.id.about_version).findViewById<TextView>(R.id.about_item_data).text = "3.3.0"

        findViewById<View>(R.id.about_provider).findViewById<TextView>(R.id.about_item_title).text = string(R.string.about_provider)
        findViewById<View>(R.id.about_provider).findViewById<TextView>(R.id.about_item_data).text = string(R.string.about_provider_name)
        // The listener sits on the row's about_layout container, so tapping anywhere on the row
        // opens the link, and the link string is resolved at click time.
        findViewById<View>(R.id.about_provider).findViewById<LinearLayout>(R.id.about_layout).setOnClickListener {
            context.openBrowser(string(R.string.about_provider_link))
        }

        findViewById<View>(R.id.about_developer).findViewById<TextView>(R.id.about_item_title).text = string(R.string.about_developer)
        findViewById<View>(R.id.about_developer).findViewById<TextView>(R.id.about_item_data).text = string(R.string.about_developer_name)
        findViewById<View>(R.id.about_developer).findViewById<LinearLayout>(R.id.about_layout).setOnClickListener {
            context.openBrowser(string(R.string.about_developer_link))
        }

        // The conditions, contact and feedback rows use another row layout, with profile_item_text
        // and profile_item_layout, and show only a label.
        findViewById<View>(R.id.about_conditions).findViewById<TextView>(R.id.profile_item_text).text = string(R.string.profile_rules)
        findViewById<View>(R.id.about_conditions).findViewById<LinearLayout>(R.id.profile_item_layout).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The terms PDF is opened through the embedded Google Docs viewer; AGREEMENTS_URL
                // ends with "?v=", so dateSalt becomes the value of its v parameter.
                data = Uri.parse("http://docs.google.com/viewer?embedded=true&url=${Const.AGREEMENTS_URL}$dateSalt")
                // NO_HISTORY keeps the viewer activity off the back stack once the user leaves it.
                flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            }
            activity.startActivity(intent, null)
        }

        findViewById<View>(R.id.about_contact).findViewById<TextView>(R.id.profile_item_text).text = string(R.string.about_contact)
        findViewById<View>(R.id.about_contact).findViewById<LinearLayout>(R.id.profile_item_layout).setOnClickListener {
            context.startStaticPageActivity(StaticPageTypes.contact)
        }

        findViewById<View>(R.id.about_feedback).findViewById<TextView>(R.id.profile_item_text).text = string(R.string.about_feedback)
        findViewById<View>(R.id.about_feedback).findViewById<LinearLayout>(R.id.profile_item_layout).setOnClickListener {
            // Analytics is logged before the event is sent, so the click is recorded even if
            // sending throws.
            activity.logAnalytics("profil", "pripomienky-a-napady", "klik")
            val subject = string(R.string.feedback_subject)
            send(AppEvent.SendFeedback(subject))
        }
    }
}

/**
 * Starts AboutActivity from any Context, with no extras put on the intent.
 */
fun Context.startAboutActivity() {
    val intent = Intent(this, AboutActivity::class.java)
    emptyMap<String, Any>().entries.forEach { intent.putMapEntry(it) }
    startActivity(intent)
}
