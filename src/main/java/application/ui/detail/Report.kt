/*
 * Opens a report screen for an advertisement and sets that screen up. startReportActivity
 * serializes the advert to JSON with gson and puts it in the launching Intent's extras; report()
 * reads that extra back from the hosting activity's intent and parses it into an Advertisement.
 * report() then sets up the toolbar title, menu and icons, plus a popup that picks the report type
 * text. Tapping the done item builds an email body from that type, advert fields and the user's
 * extra text, and passes it to startAndFillEmail. The menu must be inflated before its done item
 * is looked up for tinting.
 */
package application.ui.detail

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import common.extensions.activity
import common.extensions.content
import common.extensions.finishActivityIfNull
import common.extensions.putMapEntry
import common.extensions.startAndFillEmail
import common.extensions.string
import common.extensions.tintColor
import common.extensions.tintDrawable
import common.extensions.toHtml
import common.rx.whenAttached
import gson.gson
import model.advertisements.Advertisement
import sk.azet.nehnutelnosti.R

/**
 * Extra key shared by the writer (startReportActivity) and the reader (report); both must use the
 * same value.
 */
val REPORT_ADVERT = "report_advert"

fun View.startReportActivity(advert: Advertisement) {
    val context = this.context
    val data = mapOf(
        REPORT_ADVERT to gson.toJson(advert)
    )
    val intent = Intent(context, ReportActivity::class.java)
    // Each map entry is copied into the intent's extras through putMapEntry; here that is only the
    // serialized advert.
    for (entry in data.entries) {
        intent.putMapEntry(entry)
    }
    context.startActivity(intent)
}

fun View.report() = whenAttached {
    val activity = activity
    val advert = gson.fromJson(
        activity
            .intent
            .getStringExtra(REPORT_ADVERT)
            .finishActivityIfNull(activity, "{}"),
        Advertisement::class.java
    )

    with(findViewById<Toolbar>(R.id.toolbar)) {
        title = this@whenAttached.string(R.string.report_title)
    }

    with(findViewById<Toolbar>(R.id.toolbar)) menu@ {
        // Toolbar.inflateMenu adds to the existing menu, so clearing first keeps repeated setup
        // from duplicating items.
        this@menu.menu.clear()
        this@menu.inflateMenu(R.menu.report_menu)
        setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.report_done) {
                // The safe-call chain yields null when there is no address, no contact or no
                // value, and the string template then writes "null" into the body.
                val firstContact = advert.addresses.firstOrNull()?.contacts?.firstOrNull()?.value?.toHtml()
                val url = advert.url.toString()
                val price = advert.price
                val advertId = advert.id.value
                val text = advert.title.toHtml()

                // The body lists, in order: the report type, a blank line, contact, URL, price,
                // advert id, title, a blank line, and the additional info. Report type and
                // additional info are read at tap time, so they reflect the user's latest input.
                val body =
                    "${this@whenAttached.findViewById<TextView>(R.id.report_type).text}\n\n " +
                        "$firstContact\n" +
                        "$url\n" +
                        "$price\n" +
                        "$advertId\n" +
                        "$text\n\n" +
                        "${this@whenAttached.findViewById<EditText>(R.id.report_additional_info).content}"

                this@whenAttached.context.startAndFillEmail(
                    this@whenAttached.string(R.string.report_contact_email),
                    this@whenAttached.string(R.string.report_subject),
                    body,
                    this@whenAttached.string(R.string.report_share_title),
                    this@whenAttached.string(R.string.advert_detail_no_email_client)
                )
            }
            // Returning true marks every menu click as handled, including items other than
            // report_done.
            true
        }
    }

    with(findViewById<Toolbar>(R.id.toolbar)) {
        navigationIcon = context.tintDrawable(R.drawable.ic_arrow_back_white, R.color.white)
        // This runs after the menu is inflated above; the safe calls skip tinting if the item or
        // its icon is absent.
        menu.findItem(R.id.report_done)?.icon?.tintColor(R.color.white, context)
    }

    with(findViewById<ImageView>(R.id.report_arrow)) popup@ {
        val popupMenu = PopupMenu(this@whenAttached.context, this@popup)
        popupMenu.inflate(R.menu.report_popup_menu)
        popupMenu.setOnMenuItemClickListener {
            // The chosen popup item's title replaces the report type text, which the email body
            // later reads.
            this@whenAttached.findViewById<TextView>(R.id.report_type).text = it.title
            true
        }

        // Sets the default type shown before any popup selection.
        this@whenAttached.findViewById<TextView>(R.id.report_type).text = this@whenAttached.string(R.string.report_type_1)
        this@whenAttached.findViewById<TextView>(R.id.report_type).setOnClickListener {
            popupMenu.show()
        }
    }
}
