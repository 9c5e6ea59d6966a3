/*
 * Turns one Advert into a ListItem for the slideshow_item layout, using showAs with a block that
 * binds the item's view when it is shown. The block fills the price, title, location and date
 * texts and shows or hides each badge from the advert's flags and counts. It also wires two click
 * handlers. The favourite icon reads the current session once, then either sends a RemoveFromFav
 * or AddToFav app event or opens the login dialog. A tap on the card logs the slider position and
 * opens the advert detail.
 */
package application.common.custom

import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import app.AppEvent

import application.state
import application.send
import application.ui.detail.startDetailAdvertisements
import application.ui.discover.favouriteLoginDialog

import common.extensions.RatioImageView
import common.extensions.beGone
import common.extensions.beVisibleIf
import common.extensions.color
import common.extensions.activity
import common.extensions.loadFit
import common.extensions.logAnalytics
import common.extensions.showHeaderDate
import common.extensions.toHtml
import common.support.ListItem
import common.support.showAs

import functional.getValueOrNull

import login.LoginType

import model.advertisements.Advert

import sk.azet.nehnutelnosti.R

/**
 * The caller passes position, and it is used only as the analytics label when the card is tapped.
 */
fun Advert.showAdvertItemInSlider(position: Int): ListItem {
    val advert = this
    return showAs(R.layout.slideshow_item) {
        val imageView = findViewById<RatioImageView>(R.id.slideshow_item__image)
        imageView.loadFit(advert.photo?.toString())

        val isNew = findViewById<ImageView>(R.id.slideshow_item__is_new)
        // The new-item marker is hidden for every advert in this slider, whatever the advert's
        // data says.
        isNew.beGone()

        val price = findViewById<TextView>(R.id.slideshow_item__price)
        price.text = advert.price.toHtml().capitalize()

        val pricePerMeter = findViewById<TextView>(R.id.slideshow_item__price_per_meter)
        // Only the first entry of priceText is shown, and the line is hidden when the list is
        // empty or that entry is blank.
        val description = advert.priceText.firstOrNull()

        pricePerMeter.beVisibleIf(!description.isNullOrBlank())
        pricePerMeter.text = description?.toHtml()

        val title = findViewById<TextView>(R.id.slideshow_item__title)
        title.text = advert.title.toHtml()

        val location = findViewById<TextView>(R.id.slideshow_item__location)
        // Blank parts are dropped before joining with the default ", " separator. For example, a
        // blank street and location "X" give "X" with no leading comma.
        location.text = listOf(advert.street, advert.location)
            .filterNot(String::isBlank)
            .joinToString()
            .toHtml()

        val date = findViewById<TextView>(R.id.slideshow_item__date)
        date.text = advert.date.showHeaderDate(context)

        //tags
        val topCard = findViewById<CardView>(R.id.slideshow_item__top_cart)
        topCard.beVisibleIf(advert.top)

        val premiumCard = findViewById<CardView>(R.id.slideshow_item__premium_cart)
        premiumCard.beVisibleIf(advert.premium)

        val owner = findViewById<ImageView>(R.id.owner_promo)
        owner.beVisibleIf(advert.isPrivatePromo)

        val videoCount = findViewById<CardView>(R.id.slideshow_item__video_count)
        // The count text is set even when the badge is hidden, so a zero count is written but not
        // visible.
        videoCount.beVisibleIf(advert.videosCount != 0)
        val videosCount = findViewById<TextView>(R.id.slideshow_item__video_count_tv)
        videosCount.text = advert.videosCount.toString()

        val discountCard = findViewById<CardView>(R.id.slideshow_item__discount_cart)
        discountCard.beVisibleIf(advert.discountPercent != 0)
        val discount = findViewById<TextView>(R.id.slideshow_item__discount)
        // For discountPercent 15 the text is "-15%". At 0 the text "-0%" is still set, but its
        // card is hidden.
        discount.text = "-${advert.discountPercent}%"

        val photoPreview = findViewById<CardView>(R.id.slideshow_item__photo_preview)
        photoPreview.beVisibleIf(advert.photosCount != 0)
        val photosCount = findViewById<TextView>(R.id.slideshow_item__photo_count_tv)
        photosCount.text = advert.photosCount.toString()

        val advertLayout = findViewById<CardView>(R.id.slideshow__advert_layout)
        // The card background depends only on whether highlightPhotos has any entries, not on the
        // top or premium flags.
        val backgroundId =
            if (advert.highlightPhotos.isNotEmpty()) R.color.highlight_image else R.color.white
        advertLayout.setCardBackgroundColor(color(backgroundId))

        val favourite = findViewById<ImageView>(R.id.slideshow_item__favorite)
        // The icon reflects hasObserver as it was when this item was bound, and the click handler
        // below reads that same value.
        val icon = if (advert.hasObserver) {
            R.drawable.ic_like_filled
        } else {
            R.drawable.ic_like_outline
        }
        favourite.setImageResource(icon)
        favourite.setOnClickListener { btn ->
            state.session.take(1).subscribe { value ->
                value?.getValueOrNull()?.let { checkLoginType ->
                    if (checkLoginType !is LoginType.Unauthorized) {
                        if (advert.hasObserver) {
                            activity.logAnalytics("mapa", "zrusit_oblubene", advert.id.value)
                            send(AppEvent.RemoveFromFav(advert.id))
                        } else {
                            activity.logAnalytics("mapa", "pridat_do_obl", advert.id.value)
                            send(AppEvent.AddToFav(advert.id))
                        }
                    } else {
                        // Unauthorized users get the login dialog, and the add-to-favourites event
                        // is logged only through the dialog's callback.
                        favouriteLoginDialog(advert.id) {
                            activity.logAnalytics("mapa", "pridat_do_obl", advert.id.value)
                        }
                    }
                }
            }
        }

        // This listener is set on the bound view itself, so a tap anywhere outside the favourite
        // icon opens the detail.
        setOnClickListener { i ->
            activity.logAnalytics("mapa_slider", "zobrazenie_detailu", position.toString())
            context.startDetailAdvertisements(advert.id)
        }
    }
}
