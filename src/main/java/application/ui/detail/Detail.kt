/*
 * Fills the advertisement detail screen from one Advertisement and wires up what the user can do
 * there. showDetail is the entry point. It sets the header, price, parameter and description views
 * itself, then hands off to private helpers for the photo gallery, video pager, location map,
 * contacts, similar adverts, floating contact menu and toolbar. Two subjects hold shared state:
 * mainCategoryModel is read with take(1) to label analytics events with the current category, and
 * imagePosition holds the last settled gallery page, which startDetailAdvertisements resets to 0.
 * The parameter, contact and toolbar builders clear their containers first, so calling showDetail
 * again rebuilds those sections instead of appending to them.
 */
package application.ui.detail

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewTreeObserver

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewPagerDirection
import androidx.core.view.getSwipeDirection
import androidx.viewpager.widget.ViewPager

import application.state
import application.ui.startDevelopersProjectAddsActivity

import com.github.clans.fab.FloatingActionButton
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import common.custom.PhotosAdapter
import common.custom.VideoPagerAdapter
import common.extensions.activity
import common.extensions.beGone
import common.extensions.beVisible
import common.extensions.beVisibleIf
import common.extensions.color
import common.extensions.initExpandable
import common.extensions.isVisible
import common.extensions.loadFitFallback
import common.extensions.logAnalytics
import common.extensions.matterportThumbUrl
import common.extensions.onClick
import common.extensions.putMapEntry
import common.extensions.shareLink
import common.extensions.showHeaderDate
import common.extensions.similarItem
import common.extensions.startAndFillContactEmail
import common.extensions.startAndFillTelephoneNumber
import common.extensions.startAndFillSMS
import common.extensions.string
import common.extensions.tintDrawable
import common.extensions.toHtml
import common.extensions.youtubeThumbUrl
import common.rx.whenAttached

import database.Categories

import kotlinx.android.synthetic.main.advert_contact_item.view.*
import kotlinx.android.synthetic.main.advert_detail.view.*
import kotlinx.android.synthetic.main.advert_detail_video_item.view.*
import kotlinx.android.synthetic.main.advert_param_item.view.*

import model.ContactsTypes
import model.stringUrl
import model.advertisements.Advertisement
import model.advertisements.AdvertisementId
import model.advertisements.Contacts
import model.advertisements.HighlightParams
import model.advertisements.Video

import rx.subjects.BehaviorSubject

import sk.azet.nehnutelnosti.R

/**
 * Starts as null. Every reader takes one value and sends an analytics event only once a category
 * has been pushed.
 */
val mainCategoryModel: BehaviorSubject<Categories.Model?> = BehaviorSubject.create(null as Categories.Model?)

/**
 * Starts as false, so a subscriber sees false until something pushes true.
 */
val notificationClicked: BehaviorSubject<Boolean> = BehaviorSubject.create(false)

/**
 * Passes the advertisement id as an intent extra under Const.INTENT_DETAIL_ID. It then resets
 * imagePosition to 0 so the next gallery opens on its first photo rather than the page left over
 * from the previous advert.
 */
fun Context.startDetailAdvertisements(advertisementID: AdvertisementId) {
    val intent = Intent(this, AdvertisementDetailActivity::class.java)
    mapOf(Const.INTENT_DETAIL_ID to advertisementID.value).forEach { intent.putMapEntry(it) }
    startActivity(intent)
    imagePosition.onNext(0)
}

/**
 * Hands DetailWhenAttachedAction to whenAttached for this view.
 */
fun View.detail() {
    whenAttached(DetailWhenAttachedAction)
}

fun View.showDetail(detail: Advertisement) {
    detail_data.beVisible()
    initToolbar(detail)
    initPhotos(detail)
    // Only a non-null, non-zero discount shows the badge. The badge text is still set either way.
    advert_detail_discount_cart.beVisibleIf((detail.discountPercent ?: 0) != 0)
    advert_discount.text = "-${detail.discountPercent}%"
    advert_detail_date.text = detail.date.showHeaderDate(context)

    advert_detail_price.beVisibleIf(detail.price.isNotBlank())
    advert_detail_price.text = detail.price.toHtml().capitalize()

    owner_promo.beVisibleIf(detail.isPrivatePromo)

    // Parameters 7020 and 7019 are shown in one "name: value" line rather than in the lists. If
    // both exist, 7019 is written second and its text wins.
    val powers = detail.params.filter { it.id == 7020 }
    val power = powers.firstOrNull()

    if (power != null) {
        advert_detail_power.text = "${power.name.toHtml()}: ${power.value.toHtml()}"
    }

    val powers2 = detail.params.filter { it.id == 7019 }
    val power2 = powers2.firstOrNull()

    if (power2 != null) {
        advert_detail_power.text = "${power2.name.toHtml()}: ${power2.value.toHtml()}"
    }

    val filterRawPowers = powers.plus(powers2)
    // The line is shown when either parameter was found.
    advert_detail_power.beVisibleIf(filterRawPowers.isNotEmpty())

    advert_detail_price_note.text = detail.priceNote

    advert_detail_price_note.beVisibleIf(!detail.priceNote.isNullOrBlank())

    // Only the first priceText entry is used. An empty list or a blank first entry hides the view.
    advert_detail_price_per_meter.beVisibleIf(!detail.priceText.firstOrNull().isNullOrBlank())
    advert_detail_price_per_meter.text = detail.priceText.firstOrNull()?.toHtml()

    advert_detail_title.text = detail.title.toHtml().capitalize()

    // The spacer depends on the two price views' visibility, so it must run after both beVisibleIf
    // calls above.
    advert_detail_price_space.beVisibleIf(advert_detail_price_per_meter.isVisible() && advert_detail_price.isVisible())

    advert_detail_top_cart.beVisibleIf(detail.top)

    advert_detail_premium_cart.beVisibleIf(detail.premium)

    advert_detail_live_preview.beVisibleIf(detail.videos?.isNotEmpty() == true)

    // Drops the three parameters handled above. Values equal to Const.NO_RESPONSE_VALUE are
    // dropped unless their id is in NO_VALUE_ALLOWED_PARAM_IDS, and NA values are always dropped.
    // Values are lowercased before comparing, so these constants only match if they are lowercase.
    val allParams = detail.params
            .filter { it.id != 7016 && it.id != 7020 && it.id != 7019 && (it.value.toLowerCase() != Const.NO_RESPONSE_VALUE || it.id in Const.NO_VALUE_ALLOWED_PARAM_IDS)&& it.value.toLowerCase() != Const.NA_RESPONSE_VALUE }

    // Appends a synthetic row with id 0 that carries the advertisement number. The main list
    // therefore always has at least one row.
    val mainParams = allParams
            .filter { it.id in Const.MAIN_PARAM_IDS }
            .plus(HighlightParams(0, string(R.string.advert_detail_advertisement_number), detail.id.value))

    // Clearing first keeps a repeated showDetail call from duplicating rows.
    advert_detail_params.removeAllViews()

    mainParams.forEachIndexed { index, params ->
        advert_detail_params.addView(View.inflate(context, R.layout.advert_param_item, null).apply {
            advert_detail_parameter_param.text = params.name.toHtml()
            advert_detail_parameter_value.text = params.value.toHtml()

            // Only the last row hides its divider.
            advert_detail_parameter_shadow.beVisibleIf(index != mainParams.size - 1)
        })
    }

    // The collapsed list shows at most COLLAPSED_PARAMS_COUNT additional parameters. The container
    // below is shown whenever there is at least one.
    val additionalParams = allParams
            .filter {
                it.id in Const.ADDITIONAL_PARAM_IDS
            }.take(Const.COLLAPSED_PARAMS_COUNT)

    advert_detail_container_additional_params.beVisibleIf(allParams

            .filter {
                it.id in Const.ADDITIONAL_PARAM_IDS
            }.isNotEmpty())

    advert_detail_additional_params.removeAllViews()
    additionalParams.forEachIndexed { index, params ->
        advert_detail_additional_params.addView(View.inflate(context, R.layout.advert_param_item, null).apply {
            advert_detail_parameter_param.text = params.name.toHtml()
            advert_detail_parameter_value.text = params.value.toHtml()

            advert_detail_parameter_shadow.beVisibleIf(index != additionalParams.size - 1)
        })
    }

    // The toggle exists only when some rows are hidden. isExpand is local to this call, so each
    // showDetail starts collapsed. Example with 8 additional parameters and a count of C: C rows
    // show at first. Expanding appends the remaining 8 - C rows, and collapsing removes those 8 -
    // C rows starting at index C.
    if (allParams.filter { it.id in Const.ADDITIONAL_PARAM_IDS }.size > Const.COLLAPSED_PARAMS_COUNT) {
        params_detail_load_more.beVisible()
        var isExpand = false
        params_detail_load_more.setOnClickListener {
            isExpand = if (isExpand) {
                params_detail_load_more.text = string(R.string.advert_detail_show_more)
                advert_detail_additional_params.removeViews(Const.COLLAPSED_PARAMS_COUNT, allParams.filter { it.id in Const.ADDITIONAL_PARAM_IDS }.size - Const.COLLAPSED_PARAMS_COUNT)
                // Child index 4 is the fifth row. Its divider is hidden when collapsed, where it
                // is the last row, and shown again when rows are appended after it.
                advert_detail_additional_params.getChildAt(4).advert_detail_parameter_shadow.beGone()
                false
            } else {
                activity.logAnalytics("detail", "doplnujuce-udaje-zobraz", "default")
                params_detail_load_more.text = string(R.string.advert_detail_show_less)
                advert_detail_additional_params.getChildAt(4).advert_detail_parameter_shadow.beVisible()
                // The loop index counts from the start of the sublist. The existing shadow check
                // adds COLLAPSED_PARAMS_COUNT to get the overall position, so only the final row
                // loses its divider.
                allParams.filter { it.id in Const.ADDITIONAL_PARAM_IDS }.subList(Const.COLLAPSED_PARAMS_COUNT,allParams.filter { it.id in Const.ADDITIONAL_PARAM_IDS }.size).forEachIndexed { index, params ->
                    advert_detail_additional_params.addView(View.inflate(context, R.layout.advert_param_item, null).apply {
                        advert_detail_parameter_param.text = params.name.toHtml()
                        advert_detail_parameter_value.text = params.value.toHtml()

                        // the first five additional params are already shown
                        advert_detail_parameter_shadow.beVisibleIf(index + Const.COLLAPSED_PARAMS_COUNT != allParams.filter { it.id in Const.ADDITIONAL_PARAM_IDS }.size - 1)
                    })

                }
                true
            }
        }
    }

    // The switch mirrors the current subscription. A click reads one session value and passes it
    // with the view and advert to ShowDetailUnauthorizedAction.
    advert_detail_notification.isChecked = detail.isObserverSubscribed
    advert_detail_notification.text = if (detail.isObserverSubscribed) string(R.string.advert_detail_notifications_is_enabled)
    else string(R.string.advert_detail_notifications_is_disabled)

    advert_detail_notification_layout.setOnClickListener {
        state.session.take(1).subscribe(ShowDetailUnauthorizedAction(this, detail))
    }

    // The line limit is set before the text, so the first layout already caps the description at
    // 10 lines.
    advert_detail_desc_text.maxLines = 10
    advert_detail_desc_text.ellipsize = null

    advert_detail_desc_text.text = detail.content.toHtml()

    // lineCount is only valid after layout, so the expand setup waits for the first pre-draw.
    advert_detail_desc_text.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // The listener removes itself first so the setup runs once, not on every frame.
            advert_detail_desc_text.viewTreeObserver.removeOnPreDrawListener(this)

            advert_detail_desc_text.initExpandable(advert_detail_desc_text.maxLines, desc_detail_load_more,
                    string(R.string.advert_detail_show_more),
                    string(R.string.advert_detail_show_less))

            // Because the text is capped at 10 lines, lineCount reaches maxLines only when the
            // content needs at least that many. Only then is "show more" shown.
            desc_detail_load_more.beVisibleIf(advert_detail_desc_text.lineCount >= advert_detail_desc_text.maxLines)

            // Returning true lets the pending draw go ahead.
            return true
        }
    })

    advert_detail_desc.beVisibleIf(!detail.content.isNullOrBlank())

    // Only videos of type 0 or 2 reach the pager. If none match, the pager is not set up. The
    // first photo's URL serves as the fallback thumbnail.
    detail.videos?.filter { it.type == 0 || it.type == 2 }?.takeIf { it.isNotEmpty() }?.let { initVideosPager(detail.photos.firstOrNull()?.stringUrl, it) }
    fillLocation(detail)
    fillContacts(detail)
    similarAdvertisement(detail)
    floatingButton(detail)
    // An inactive advert gets a dialog that cannot be dismissed and whose OK button finishes the
    // activity. The activity is captured before the builder lambda runs.
    if (!detail.active) {
        val detailActivity = activity
        AlertDialog.Builder(context).apply {
            setTitle(string(R.string.deleted_advert))
            setCancelable(false)
            setPositiveButton(string(R.string.ok)) { _, _ -> detailActivity.finish() }
            setMessage(string(R.string.deleted_advert_message))
        }.create().show()
    }

    detail.project?.let { projectVM ->
        developers_project_name.text = projectVM.title
        developers_info.text = projectVM.advertisementsCount.toString()
        developers_state.text = projectVM.state
        developers_end_layout.beVisibleIf(projectVM.dateCompletion != null)
        developers_end.text = projectVM.dateCompletion?.format("DD.MM.YYYY")
        developers_price.text = projectVM.price

        show_more_project_adds.setOnClickListener {
            startDevelopersProjectAddsActivity(projectVM)
            activity.logAnalytics("detail", "zobrazit-dalsie-inzeraty-projektu", "klik")
        }
    }

    // The project block is filled only when a project exists, and this line hides it otherwise.
    developers_project_layout.beVisibleIf(detail.project != null)
}

/**
 * With no photos the gallery is never initialised. Preview photos come first in their given order,
 * followed by the rest sorted by order. Example: [A order 2, P preview, B order 1] becomes [P, B,
 * A].
 */
private fun View.initPhotos(advertisement: Advertisement) {
    advertisement.photos.takeIf {
        it.isNotEmpty()
    }?.let { photos ->
        (photos.filter { it.isPreview } + photos.filter { photo -> !photo.isPreview }.sortedBy { it.order }).map { photo -> photo.stringUrl }.apply { initImagePager(this, advertisement.title) }
    }
}

/**
 * The current advert is filtered out by id. The analytics label is the item's index within the
 * filtered list, and the section is shown only if another advert remains.
 */
private fun View.similarAdvertisement(advertisement: Advertisement) {
    val similarAdvertList = advertisement.similarAdvertList
    this.advert_similar_search.show(similarAdvertList.filter { it.id != advertisement.id }.mapIndexed { index, it -> it.similarItem(bindAnalytics = { activity.logAnalytics("detail", "podobne-inzeraty", index.toString()) }, addedToFav = { mainCategoryModel.take(1).subscribe(SimilarAdvertisementLogger(this, it)) }) })
    advert_similar_search.isNestedScrollingEnabled = false
    advert_detail_similar_advert.beVisibleIf(similarAdvertList.any { it.id != advertisement.id })
}

/**
 * Contacts come from the first address's broker when the broker has contacts, else from the
 * address itself, else none. The whole menu is hidden when there are no contacts.
 */
private fun View.floatingButton(detail: Advertisement) {
    val addressContacts: List<Contacts> = detail.addresses.firstOrNull()?.brokers?.contacts ?: detail.addresses.firstOrNull()?.contacts ?: emptyList()

    advert_floating_menu.setIconAnimated(false)
    advert_floating_menu.beVisibleIf(addressContacts.isNotEmpty())
    // The menu is closed without animation so it always starts collapsed.
    advert_floating_menu.close(false)
    advert_floating_menu.setClosedOnTouchOutside(true)
    advert_floating_menu.setOnMenuToggleListener {
        activity.logAnalytics("detail", "kontaktovat", if (it) "klik" else "zrusit")
    }
    val contactEmail = addressContacts.filter { it.type == ContactsTypes.EMAIL }
    // The email item is hidden with no email contact. Its click also checks again before calling
    // first().
    if (contactEmail.isEmpty()) {
        advert_detail_email.beGone()
    }
    advert_detail_email.setOnClickListener {
        if (contactEmail.isNotEmpty()) {
            activity.logAnalytics("detail", "kontaktovat", "e-mail")
            context.startAndFillContactEmail(email = contactEmail.first().value, advertTitle = detail.title, advertURL = detail.url)
        }
    }

    changeColorOfMenuItem(advert_detail_sms, advert_detail_call, advert_detail_email)

    val contactPhone = addressContacts.filter { it.type == ContactsTypes.TELEPHONE }
    // The SMS and call handlers call first() without checking. They depend on these buttons being
    // hidden when there is no telephone contact.
    if (contactPhone.isEmpty()) {
        advert_detail_sms.beGone()
    }
    advert_detail_sms.setOnClickListener {
        activity.logAnalytics("detail", "kontaktovat", "sms")
        context.startAndFillSMS(contactPhone.first().value, string(R.string.advert_detail_advertisement_reaction_text_sms, detail.url))
    }
    if (contactPhone.isEmpty()) {
        advert_detail_call.beGone()
    }
    advert_detail_call.setOnClickListener {
        activity.logAnalytics("detail", "kontaktovat", "zavolat")
        context.startAndFillTelephoneNumber(contactPhone.first().value)
    }
}

/**
 * Applies the same label styling to each button passed in.
 */
private fun changeColorOfMenuItem(vararg menuItems: FloatingActionButton) {
    menuItems.forEach { it.changeActionMenuColor() }
}

/**
 * Label backgrounds use white for the first two colours and grey for the third, with black label
 * text.
 */
private fun FloatingActionButton.changeActionMenuColor() {
    setLabelColors(ContextCompat.getColor(context, R.color.white), ContextCompat.getColor(context, R.color.white),
            ContextCompat.getColor(context, R.color.new_color_grey))
    setLabelTextColor(ContextCompat.getColor(context, R.color.black))
}

/**
 * The first line joins the non-blank street and name with ", ". The second line is the district
 * string, and blank lines are dropped. Example: street "Main", name "Town", district null gives
 * just "Main, Town".
 */
private fun View.fillLocation(advertisement: Advertisement) {
    advert_detail_locality_text.text = arrayOf(arrayOf(advertisement.location.street, advertisement.location.name).filterNotNull().filter { it.isNotBlank() }.joinToString(), advertisement.location.districtName?.let {
        string(R.string.advert_detail_district, it)
    }.orEmpty()).filterNotNull().filter { it.isNotBlank() }.joinToString(separator = "\n")

    advert_detail_locality_text.beVisibleIf(!advert_detail_locality_text.text.isNullOrBlank())

    // If the activity holds no SupportMapFragment under this id, the map part is skipped.
    val mapFragment = activity.supportFragmentManager.findFragmentById(R.id.advert_detail_map) as? SupportMapFragment
    mapFragment?.getMapAsync {
        // Gestures are off, so the static map at zoom 16 only reacts to taps, which open the full
        // map for this advert.
        it.uiSettings.setAllGesturesEnabled(false)
        it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(advertisement.location.latitude.toDouble(), advertisement.location.longitude.toDouble()), 16f))
        it.addMarker(MarkerOptions().position(LatLng(advertisement.location.latitude.toDouble(), advertisement.location.longitude.toDouble())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_detail_pin_map)))

        it.setOnMapClickListener {
            mainCategoryModel.take(1).subscribe {
                it?.let { activity.logAnalytics("detail", "klik-mapa", it.name) }
            }
            context.startDetailMap(advertisement)
        }
    }
}

/**
 * The section is shown when a first address exists, and only that first address is used.
 */
private fun View.fillContacts(advertisement: Advertisement) {
    advert_detail_contacts_layout.removeAllViews()
    advert_detail_contacts.beVisibleIf(advertisement.addresses.firstOrNull() != null)

    advertisement.addresses.firstOrNull()?.let { address ->
        address.brokers?.let { broker ->

            if (!broker.name.isNullOrBlank()) {
                advert_detail_contacts_layout.addView(createContactView(context, text = broker.name, subText = string(R.string.advert_detail_name)))
            }

            if (!advertisement.user.name.isNullOrBlank()) {
                advert_detail_contacts_layout.addView(createContactView(context, text = advertisement.user.name, subText = string(R.string.advert_detail_reality_office)))
            }

            addPhoneAndEmail(broker.contacts, advertisement)

        } ?: run {
            if (!advertisement.user.name.isNullOrBlank()) {
                advert_detail_contacts_layout.addView(createContactView(context, text = advertisement.user.name, subText = string(R.string.advert_detail_name)))
            }
            addPhoneAndEmail(address.contacts, advertisement)
        }
    }
}

/**
 * At most one telephone and one email are added: the first of each type with a non-blank value.
 * Both are shown in red, and a tap logs through the category before opening the dialer or email
 * app.
 */
private fun View.addPhoneAndEmail(contacts: List<Contacts>, advertisement: Advertisement) {
    contacts.firstOrNull { it.type == ContactsTypes.TELEPHONE }?.let { contact ->
        contact.value?.takeIf { it.isNotBlank() }?.let { contactValue ->
            advert_detail_contacts_layout.addView(createContactView(context, contactValue,
                    subText = string(R.string.advert_detail_telephone), action = {
                mainCategoryModel.take(1).subscribe(FillContactsPhoneLogger(this))
                context.startAndFillTelephoneNumber(contactValue)
            },
                    titleColor = R.color.new_color_red))
        }
    }

    contacts.firstOrNull { it.type == ContactsTypes.EMAIL }?.let { contact ->
        contact.value?.takeIf { it.isNotBlank() }?.let { mail ->
            advert_detail_contacts_layout.addView(createContactView(context, text = mail, subText = string(R.string.advert_detail_email), action = {
                mainCategoryModel.take(1).subscribe(FillContactsEmailLogger(this))
                context.startAndFillContactEmail(email = mail, advertTitle = advertisement.title, advertURL = advertisement.url)
            }, titleColor = R.color.new_color_red))
        }
    }
}

/**
 * The menu is cleared before inflating so repeated calls do not stack items. The listener returns
 * true for every item, consuming even unhandled ids.
 */
private fun View.initToolbar(detail: Advertisement) {
    collapsing.title = detail.price.toHtml().trim().capitalize()
    toolbar.menu.clear()
    toolbar.inflateMenu(R.menu.advert_detail_menu)
    toolbar.setOnMenuItemClickListener {
        when (it.itemId) {
            R.id.advert_detail_report -> startReportActivity(detail)
            R.id.advert_detail_share -> {
                mainCategoryModel.take(1).subscribe(ShareAnalyticsAction(this))
                context.shareLink(detail.getTextForShare(context), subject = detail.title.toHtml(), name = string(R.string.app_title))
            }
            R.id.advert_like -> {
                state.session.take(1).subscribe(ToolbarFavouriteAction(detail, this))
            }
        }
        true
    }
    toolbar.apply {
        navigationIcon = context.tintDrawable(R.drawable.ic_arrow_back_white, R.color.white)
        overflowIcon = context.tintDrawable(R.drawable.ic_more_white, R.color.white)
        menu.findItem(R.id.advert_detail_share)?.apply {
            isVisible = true
            icon = context.tintDrawable(R.drawable.ic_share_white, R.color.white)
        }
        menu.findItem(R.id.advert_like)?.apply {
            isVisible = true
            // The like icon is filled when the advert already has an observer.
            icon = context.tintDrawable(if (detail.hasObserver) R.drawable.ic_bottom_favourites_filled else R.drawable.ic_bottom_favourites, R.color.white)
        }
    }
}

/**
 * Builds the share text as a recommendation line, then one "name value" line per parameter, then
 * price and user name. Optional telephone, email and web lines follow, and the advert URL comes
 * last. Parameter values are used as stored, without the HTML conversion the screen applies.
 */
private fun Advertisement.getTextForShare(context: Context): String {
    var advertisementText = context.string(R.string.advert_detail_share_recommendation) + "\n\n"
    // The destructuring skips the first component of each parameter and keeps the name and value.
    advertisementText += this.params.joinToString(separator = "\n", transform = { (_, name, value) ->
        "$name $value"
    }) + "\n\n"
    advertisementText += context.string(R.string.advert_detail_share_price) + " " + price + "\n"
    advertisementText += context.string(R.string.advert_detail_share_name) + " " + user.name + "\n"
    // Share contacts come from the first address's own contacts, never from a broker; a missing one
    // leaves its line out.
    val contactTelephoneValue = addresses.firstOrNull()?.contacts?.firstOrNull { it.type == ContactsTypes.TELEPHONE }?.value
    contactTelephoneValue?.let { advertisementText += context.string(R.string.advert_detail_share_telephone) + " " + it + "\n" }
    val contactEmailValue = addresses.firstOrNull()?.contacts?.firstOrNull { it.type == ContactsTypes.EMAIL }?.value
    contactEmailValue?.let { advertisementText += context.string(R.string.advert_detail_share_email) + " " + it + "\n" }
    val contactWebValue = addresses.firstOrNull()?.contacts?.firstOrNull { it.type == ContactsTypes.WEB }?.value
    contactWebValue?.let { advertisementText += context.string(R.string.advert_detail_share_web) + " " + it + "\n" }
    advertisementText += "\n" + context.string(R.string.advert_detail_share_show_advert) + " " + url

    return advertisementText
}

/**
 * Inflates one contact row. Colours are optional resource ids resolved through color(). The
 * default action is a no-op, so rows without an action do nothing when tapped.
 */
private fun createContactView(context: Context, text: String?, subText: String?, titleColor: Int? = null, subtextColor: Int? = null, action: () -> Unit = {}, image: Int? = null): View {

    return View.inflate(context, R.layout.advert_contact_item, null).apply {
        advert_detail_contact_item_title.text = text
        advert_detail_contact_item_subtitle.text = subText
        titleColor?.let { advert_detail_contact_item_title.setTextColor(color(it)) }
        subtextColor?.let { advert_detail_contact_item_subtitle.setTextColor(color(it)) }
        onClick(action)
    }
}

/**
 * Tapping a photo opens the preview at that position under REQUEST_PREVIEW_POSITION_CODE. The
 * counter starts at "1 / n".
 */
private fun View.initImagePager(images: List<String>, title: String) {
    advert_detail_gallery.adapter = PhotosAdapter(context, images, R.layout.advert_detail_photo_item, { position ->
        activity.logAnalytics("detail", "fotogaleria", "klik")
        startImagePreviewWithTransition(REQUEST_PREVIEW_POSITION_CODE, images, position, title, "detail", advert_detail_gallery)
    })
    advert_detail_gallery_counter.beVisible()
    advert_detail_gallery_counter.text = "1 / ${images.size}"
    advert_detail_gallery.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
            // Work is done only when scrolling settles. The swipe direction comes from comparing
            // the stored previous page with the current one, so imagePosition must be updated
            // after logging, not before.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                fun logGallerySwipeEvent(direction: ViewPagerDirection) {
                    val swipe = when (direction) {

                        ViewPagerDirection.RIGHT -> "foto-doprava"
                        ViewPagerDirection.LEFT -> "foto-dolava"
                        else -> null
                    }
                    swipe?.let { activity.logAnalytics("detail", it, "default") }
                }
                logGallerySwipeEvent(getSwipeDirection(imagePosition.value
                        ?: 0, advert_detail_gallery.getCurrentItem()))
                // The counter is one-based. Page 2 of 5 images shows "3 / 5".
                advert_detail_gallery_counter.text = "${advert_detail_gallery.getCurrentItem() + 1} / ${images.size}"
                imagePosition.onNext(advert_detail_gallery.getCurrentItem())
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(position: Int) {}
    })
    // Restores the stored page once at setup, after the counter default above. A fresh advert
    // restores page 0, because startDetailAdvertisements reset it.
    imagePosition.take(1).subscribe {
        if (it != null) {
            advert_detail_gallery.currentItem = it
            advert_detail_gallery_counter.text = "${advert_detail_gallery.currentItem + 1} / ${images.size}"
        }
    }
}

/**
 * Reveals the video section, lets each pager item choose its thumbnail and click handling by video
 * type, and shows the page indicator only when there is more than one video.
 */
private fun View.initVideosPager(fallbackThumbnailUrl: String?, videos: List<Video>) {
    detail_video_layout.beVisible()
    advert_detail_video_pager.adapter = VideoPagerAdapter(context, videos, R.layout.advert_detail_video_item, { item, data ->

        when (data.type) {
            // YouTube
            0 -> {
                data.url.removePrefix("https://")
                        .split("/")
                        .lastOrNull()
                        ?.let {
                            val newID = if (it.contains("watch?v=")) it.substringAfter("watch?v=", "Unknown url type") else it
                            item.advert_detail_video_image.loadFitFallback(youtubeThumbUrl(newID), fallbackThumbnailUrl)
                            // The YouTube player plays the video where it is available,
                            // else the browser opens its url.
                            item.setOnClickListener(VideoPagerYoutubeClickListener(item, newID, data))
                        }
            }
            // Matterport
            2 -> {
                item.setOnClickListener(
                        VideoPagerBrowserClickListener(item, data.url))
                // The Matterport id is the text after "?m=". The same id builds the thumbnail, and
                // the first photo is the fallback image.
                data.url.substringAfter("?m=", "Unknown url type").let {
                    item.advert_detail_video_image.loadFitFallback(matterportThumbUrl(it), fallbackThumbnailUrl)

                }
            }
            1 -> {
                // Type 1 items get only a click listener and no thumbnail is loaded.
                item.setOnClickListener(VideoPagerClickListener(item, data))
            }
        }
    })

    // A single video gets no indicator.
    advert_detail_video_pager_indicator.takeIf {
        videos.size > 1
    }?.let {
        it.beVisible()
        it.setViewPager(advert_detail_video_pager)
    }

}
