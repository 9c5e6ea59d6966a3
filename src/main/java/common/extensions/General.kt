/*
 * Shared extension helpers used across the app: HTML-to-text conversion, intents for email, maps,
 * Street View, sharing and YouTube, conversion of saved-search filter JSON into FilterItem maps,
 * stock alert dialogs, the similar-advert list row, and analytics logging. Each analytics event or
 * screen goes both to Google Analytics and to Firebase through the trackers held by io. Names are
 * cleaned only for the Firebase copy. Build gating works through debug() returning null when it
 * skips, which debugElse and exceptProductionRelease rely on. UI-thread posting uses one
 * main-looper Handler created when the file loads.
 */
package common.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import api.ServiceConstants

import app.AppEvent

import application.io
import application.send
import application.state
import application.ui.detail.startDetailAdvertisements
import application.ui.discover.favouriteLoginDialog

import com.google.android.gms.analytics.HitBuilders
import com.google.android.youtube.player.YouTubeStandalonePlayer
import com.google.gson.JsonParser

import common.support.ListItem
import common.support.showAs

import functional.getValueOrNull

import hirondelle.date4j.DateTime

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import json.ElementNotParsed
import json.Json
import json.JsonRoot
import json.exists
import json.get
import json.array
import json.int
import json.string

import kotlinx.android.synthetic.main.advert_similar_item.view.*

import login.LoginType

import model.FilterItem
import model.ImageDimensions
import model.advertisements.Advert

import sk.azet.nehnutelnosti.R

import units.deviceLocale
import units.isToday
import units.isYesterday

/**
 * Bound to the main looper, so onUiThread always runs actions on the UI thread, in a later
 * message-loop pass even when called from it.
 */
private val uiThreadHandler = Handler(Looper.getMainLooper())

/**
 * Drops all markup and spans, so "a&amp;b" becomes "a&b", then turns CRLF into "\n"; API 24+ uses
 * legacy mode, older versions the deprecated one-argument overload.
 */
fun String.toHtml(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
            .replace("\r\n", "\n")
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this).toString().replace("\r\n", "\n")
    }
}

/**
 * Same version switch as toHtml, but the Spanned is kept so styling survives in a TextView, and
 * line breaks are left unchanged.
 */
fun String.toHtmlOriginal(): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this)
    }
}

fun String.parseUri(): Uri =
    if (startsWith("http://") || startsWith("https://")) {
        Uri.parse(this)
    } else {
        Uri.parse("http://" + this)
    }

/**
 * debug returns null when it skips its action, and the elvis then runs actionElse; a non-null Unit
 * from a run action skips actionElse.
 */
inline fun debugElse(actionDebug: () -> Unit, actionElse: () -> Unit) {
    debug(actionDebug) ?: actionElse()
}

// This build is the production flavor, so the action is always skipped
inline fun exceptProductionRelease(action: () -> Unit) = if ("production" == "production") {
    null
} else {
    action()
}

/**
 * The API service's trustAllCertificate flag is the only condition checked before running the
 * action.
 */
inline fun ifTestEnvironment(action: () -> Unit) {
    if (ServiceConstants.apiService.trustAllCertificate) {
        action()
    }
}

/**
 * The title goes through toHtml so entities become plain text in the subject, and the advert URL
 * is put into the body text.
 */
fun Context.startAndFillContactEmail(email: String, advertTitle: String, advertURL: URI) {
    startAndFillEmail(email,
            string(R.string.advert_detail_advertisement_reaction_title_email, advertTitle.toHtml()),
            string(R.string.advert_detail_advertisement_reaction_text_email, advertURL.toString()),
            string(R.string.advert_detail_send_email),
            string(R.string.advert_detail_no_email_client)
    )
}

/**
 * Arguments fill the feedback body placeholders in this order: brand, "device (model)", release
 * name, SDK level, app version label.
 */
fun Context.startAndFillFeedbackEmail(subject: String) {
    startAndFillEmail(
        email = string(R.string.feedback_contact_email),
        subject = subject,
        text = string(R.string.feedback_body, Build.BRAND, "${Build.DEVICE} (${Build.MODEL})", Build.VERSION.RELEASE, Build.VERSION.SDK_INT, "3.3.0 (124)"),
        titleOfShare = string(R.string.about_share_feedback_title),
        noEmailClientTitle = string(R.string.about_share_feedback_no_email_client)
    )
}

/**
 * Returns null when there is no "location" key; parse or int-read failures are not caught here and
 * reach the caller.
 */
fun String.getLocationFromJson(): List<Int>? {
    val json: Json = JsonRoot(JsonParser().parse(this))
    return if (json["location"].exists()) {
        json["location"].array.map {
            it.int
        }
    } else null
}

/**
 * Each key is read in its own secureParsing block, so a bad value drops only that entry. Missing
 * keys are simply absent. For example {"filter":{"param3":2,"keyword":"x"}} gives "param3" as
 * Select(2) and "keyword" as TextInput("x").
 */
fun String.getFilterFromString(): Map<String, FilterItem> {
    val map = mutableMapOf<String, FilterItem>()
    // Parsing happens outside any secureParsing block, so malformed JSON throws out of this
    // function.
    val root: Json = JsonRoot(JsonParser().parse(this))
    // Filter parameters may be wrapped in a "filter" object
    val json = if (root["filter"].exists()) root["filter"]
    else root
    secureParsing {
        if (json["location"].exists()) {
            val locationIDs: List<Int> = json["location"].array.map {
                it.int
            }
            map["location"] = FilterItem.Location("location", locationIDs)

        }
    }
    secureParsing {
        if (json["category"].exists()) {
            // The first element of each pair is fixed at 0, so [5,7] becomes [(0,5),(0,7)].
            val categories: List<Pair<Int, Int>> = json["category"].array.map {
                0 to it.int
            }
            map["category"] = FilterItem.Category("category", categories)

        }
    }
    secureParsing {
        if (json["param10"].exists()) {
            val param10 = json["param10"].int
            map["param10"] = FilterItem.Select("param10", param10)

        }
    }
    secureParsing {
        if (json["param3"].exists()) {
            val param3 = json["param3"].int
            map["param3"] = FilterItem.Select("param3", param3)

        }
    }
    secureParsing {
        if (json["distance"].exists()) {
            val distance = json["distance"].int
            map["distance"] = FilterItem.NumberInput("distance", distance)

        }
    }
    secureParsing {
        if (json["keyword"].exists()) {
            val keyword = json["keyword"].string
            map["keyword"] = FilterItem.TextInput("keyword", keyword)

        }
    }
    secureParsing {
        if (json["param1"].exists()) {
            // A bound whose int read throws ElementNotParsed becomes null instead of dropping the
            // whole range, so the other bound is still kept.
            val fromMoney = getNullableValueFromJson(json["param1"]["from"])
            val toMoney = getNullableValueFromJson(json["param1"]["to"])
            map["param1"] = FilterItem.RangeFromTo("param1", fromMoney, toMoney)
        }
    }
    secureParsing {
        if (json["param11"].exists()) {
            val fromLand = getNullableValueFromJson(json["param11"]["from"])
            val toLand = getNullableValueFromJson(json["param11"]["to"])
            map["param11"] = FilterItem.RangeFromTo("param11", fromLand, toLand)
        }
    }
    secureParsing {
        if (json["foto"].exists()) {
            val photo = json["foto"].int
            map["foto"] = FilterItem.CheckBox("foto", photo)
        }
    }
    secureParsing {
        if (json["param7"].exists()) {
            val param7 = json["param7"].int
            map["param7"] = FilterItem.Select("param7", param7)
        }
    }

    return map.toMap()
}

/**
 * Only ElementNotParsed turns into null; any other exception propagates, into the caller's
 * secureParsing block when called from getFilterFromString.
 */
fun getNullableValueFromJson(json: Json): Int? =
        try {
            json.int
        } catch (e: ElementNotParsed) {
            null
        }

/**
 * Catches every Throwable, Errors included, prints it and carries on; the caller gets no signal,
 * so it only sees whatever the block finished before failing.
 */
inline fun secureParsing(f: () -> Unit) {
    try {
        f.invoke()
    } catch (throwable: Throwable) {
        throwable.printStackTrace()
    }
}

/**
 * The geo URI uses the point both as centre and as the query, with the title URI-encoded so spaces
 * or parentheses don't break it. If starting it throws, the Maps web URL at zoom 16 is tried, and
 * that second start is not caught.
 */
fun Context.startGoogleMaps(lat: Float, lon: Float, title: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lon?q=$lat,$lon(${Uri.encode(title)})")))
    } catch (e: Exception) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/@?api=1&map_action=map&center=$lat,$lon&zoom=16")))
    }
}

fun Context.startGoogleMapsStreetView(lat: Double, lon: Double, heading: Int, pitch: Int, zoom: Int) {
    try {
        // cbp holds heading, zoom and pitch at positions two, four and five, with fixed zeros at
        // one and three.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.streetview:cbll=$lat,$lon&cbp=0,$heading,0,$zoom,$pitch")))
    } catch (e: Throwable) {
        // Street View is not available, offer to install Google Maps
        val builder = AlertDialog.Builder(this)
        builder.setTitle(string(R.string.locality_dialog_title))
        builder.setCancelable(true)
        // Tries the Play Store market URI first and falls back to the web store page when that
        // start throws.
        builder.setPositiveButton(string(R.string.locality_download)) { _, _ ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")))
            } catch (throwable: Throwable) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps")))
            }
        }
        // Empty listener: the button only dismisses the dialog.
        builder.setNegativeButton(string(R.string.locality_cancel)) { _, _ -> }
        builder.setMessage(string(R.string.locality_dialog_message))
        val dialog = builder.create()
        dialog.show()
    }
}

/**
 * name is only the chooser title, defaulting to the app title; createChooser shows the picker on
 * every share.
 */
fun Context.shareLink(link: String, subject: String, name: String = string(R.string.app_title)) {
    val intent = Intent(android.content.Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(android.content.Intent.EXTRA_TEXT, link)
    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
    startActivity(Intent.createChooser(intent, name))
}

/**
 * Not cancelable, so the user must press one of three buttons. Each button sends FeedbackReminder
 * with Int.MAX_VALUE first. Positive and neutral send Long.MAX_VALUE second. Negative sends now
 * plus 3 days (259,200,000 ms). Positive also sends SendFeedback. Every button logs under
 * "profil"/"dialog" with its own label.
 */
fun Activity.showFeedbackRemindDialog(): AlertDialog {
    // When color() gives null, the neutral button keeps its default color.
    val neutralColor: Int? = color(R.color.dialog_button_not_important)
    val builder = AlertDialog.Builder(this)
    builder.setTitle(string(R.string.feedback_dialog_title))
    builder.setCancelable(false)
    builder.setPositiveButton(string(R.string.feedback_dialog_positive_button)) { _, _ ->
        send(AppEvent.SendFeedback(string(R.string.feedback_subject, "3.3.0 (124)")))
        send(AppEvent.FeedbackReminder(Int.MAX_VALUE to Long.MAX_VALUE))
        logAnalytics("profil", "dialog", "hviezdicky")
    }
    builder.setNegativeButton(string(R.string.feedback_dialog_negative_button)) { _, _ ->
        send(AppEvent.FeedbackReminder(Int.MAX_VALUE to System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3)))
        logAnalytics("profil", "dialog", "nepaci")
    }
    builder.setNeutralButton(string(R.string.feedback_dialog_neutral_button)) { _, _ ->
        send(AppEvent.FeedbackReminder(Int.MAX_VALUE to Long.MAX_VALUE))
        logAnalytics("profil", "dialog", "zrusit")
    }
    builder.setMessage(string(R.string.feedback_dialog_message))
    val dialog = builder.create()
    // Neutral button is shown in a less prominent color
    dialog.setOnShowListener {
        neutralColor?.let { dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(it) }
    }
    dialog.show()
    return dialog
}

/**
 * bindAnalytics runs before opening the detail on a row click; addedToFav gets the toggled
 * favourite state.
 */
fun Advert.similarItem(
    bindAnalytics: () -> Unit = { },
    addedToFav: (Boolean) -> Unit = {}
): ListItem = showAs(R.layout.advert_similar_item) {
    val detail = this@similarItem
    advert_similar_item_image.load(detail.photo.toString())

    advert_similar_item_price.text = detail.price.toHtml()
    advert_similar_item_subtext.text = detail.title.toHtml()

    advert_similar_item_top_card.beVisibleIf(detail.top)
    advert_similar_item_premium_card.beVisibleIf(detail.premium)
    // The badge is hidden for 0 but the text is always set, so 15 gives "-15%".
    advert_similar_item_discount.beVisibleIf(detail.discountPercent != 0)
    discount_text.text = "-${detail.discountPercent}%"

    advert_similar_like.setImageResource(when (detail.hasObserver) {
        true -> R.drawable.ic_like_filled
        false -> R.drawable.ic_like_outline
    })
    advert_similar_like_layout.beVisible()
    advert_similar_like_layout.setOnClickListener {
        // take(1) reads only the current session value and then completes. A null session or value
        // does nothing. Unauthorized opens the login dialog; any other login type adds the advert
        // when it is not observed and removes it when it is.
        state.session.take(1).subscribe { logged ->
            logged?.getValueOrNull()?.let { loginType ->
                when (loginType) {
                    is LoginType.Unauthorized -> {
                        favouriteLoginDialog(detail.id) {}
                    }
                    else -> when (!detail.hasObserver) {
                        true -> send(AppEvent.AddToFav(detail.id))
                        false -> send(AppEvent.RemoveFromFav(detail.id))
                    }
                }
            }
        }
        // Runs right away on every click, apart from the session check, with the negation of
        // hasObserver as read at click time.
        addedToFav(!detail.hasObserver)
    }

    setOnClickListener {
        bindAnalytics()
        context.startDetailAdvertisements(detail.id)
    }
}

/**
 * The dialog is shown at once and returned so the caller can dismiss it; its button only closes
 * it.
 */
fun View.noFilterParameterDialog(): AlertDialog {
    val builder = AlertDialog.Builder(context)
    builder.setTitle(string(R.string.reporters_add_dialog_error_title))
    builder.setCancelable(true)
    builder.setPositiveButton(string(R.string.reporters_add_dialog_error_positive)) { _, _ -> }
    builder.setMessage(string(R.string.reporters_add_dialog_error_message))
    val dialog = builder.create()
    dialog.show()
    return dialog
}

fun View.showDeletedAdvertDialog(): AlertDialog {
    val builder = AlertDialog.Builder(context)
    builder.setTitle(string(R.string.deleted_advert))
    builder.setCancelable(true)
    builder.setPositiveButton(string(R.string.ok)) { _, _ -> }
    builder.setMessage(string(R.string.deleted_advert_message))
    val dialog = builder.create()
    dialog.show()
    return dialog
}

/**
 * Removes every non-digit before parsing, so "1 250 €" gives 1250; null when no digits remain or
 * the value exceeds Int range.
 */
fun String.toIntWithRemoveStringsProtected(): Int? = replace("[^0-9]".toRegex(), "").toIntOrNull()

/**
 * An empty list becomes null so callers can chain ?: for a default.
 */
fun <A> List<A>.emptyToNull() = if (isEmpty()) null else this

/**
 * videoId is inserted as is, with no URL encoding.
 */
fun youtubeThumbUrl(videoId: String) = "https://img.youtube.com/vi/$videoId/0.jpg"

fun matterportThumbUrl(videoId: String) = "https://my.matterport.com/api/v1/player/models/$videoId/thumb"

/**
 * createVideoIntent arguments after the key and id: start at 0 ms, autoplay on, lightbox mode on.
 */
fun AppCompatActivity.startYoutubePlayer(videoId: String) {
    val intent = YouTubeStandalonePlayer.createVideoIntent(
        this,
        string(R.string.google_api_key),
        videoId,
        0,
        true,
        true)
    startActivity(intent)
}

/**
 * Today and yesterday get fixed strings; other dates use date4j "D.M.YYYY", with day and month not
 * zero-padded.
 */
fun DateTime.showHeaderDate(context: Context): String = when {
    isToday() -> context.getString(R.string.today)
    isYesterday() -> context.getString(R.string.yesterday)
    else -> format("D.M.YYYY", deviceLocale)
}

/**
 * The event name joins the three parts with underscores. Values are cleaned only when they come
 * through logAnalytics.
 */
fun Activity.firebaseLogEvent(category: String, action: String, label: String) {
    Log.d("firebaseLogEvent", "category: $category action:$action label:$label")
    val params = Bundle()
    params.putString("Kategória", category)
    params.putString("Akcia", action)
    params.putString("Menovka", label)
    io.firebaseAnalytics.logEvent("${category}_${action}_$label", params)
}

/**
 * Google Analytics receives the values unchanged.
 */
fun Activity.gaLogEvent(category: String, action: String, label: String) {
    io.gaTracker.send(HitBuilders.EventBuilder()
        .setCategory(category)
        .setAction(action)
        .setLabel(label)
        .build())
}

/**
 * Google Analytics gets the raw name; Firebase gets the cleaned one.
 */
fun Activity.logScreen(screenName: String) {
    gaLogScreen(screenName)
    firebaseLogScreen(screenName)
}

fun Activity.gaLogScreen(screenName: String) {
    Log.d("Activity.logAnalytics", "Setting screen name: $screenName")
    io.gaTracker.setScreenName(screenName)
    io.gaTracker.send(HitBuilders.ScreenViewBuilder().build())
}


fun Activity.firebaseLogScreen(screenName: String) {
    Log.d("Activity.logFirebase", "Setting screen name: $screenName")
    io.firebaseAnalytics.setCurrentScreen(this, screenName.firebaseEventsSanity(), null)
}

/**
 * Cleaning applies only to the Firebase copy, so Google Analytics keeps the original text.
 */
fun Activity.logAnalytics(category: String, action: String, label: String) {
    Log.d("Activity.logAnalytics", "category: $category action:$action label:$label")
    firebaseLogEvent(category.firebaseEventsSanity(), action.firebaseEventsSanity(), label.firebaseEventsSanity())
    gaLogEvent(category, action, label)
}

/**
 * Order matters: "&sup2;" must go before "&", or a stray "sup2" would stay behind. For example,
 * "3-izb. byt" becomes "3_izb__byt".
 */
fun String.firebaseEventsSanity(): String {
    return this
        .replace("&sup2;", "")
        .replace("&", "")
        .replace(",", "_")
        .replace("-", "_")
        .replace(";", "")
        .replace(" ", "_")
        .replace(".", "_")
}

/**
 * Height is 9/16 of the width, multiplied first and then truncated: 1080 gives 9720 / 16 = 607.
 */
val Activity.imageDimensions
    get() = ImageDimensions(screenWidthPixels, screenWidthPixels * 9 / 16)

/**
 * Computed again on every read, so it changes when the day changes: eight digits in year-month-day
 * order.
 */
val dateSalt
    get() = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

fun onUiThread(action: () -> Unit) {
    uiThreadHandler.post(action)
}

/**
 * matches() needs the whole string to fit the pattern, so leading or trailing spaces fail.
 */
fun String.isEmailCorrect(): Boolean {
    return android.util.Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

// This build is the production flavor, so debug actions never run
inline fun debug(action: () -> Unit) = if ("production" != "production") {
    action()
} else {
    null
}
