/*
 * Opens and runs a full-screen, swipeable gallery of image URLs. The caller starts the pager
 * activity for a result, passing the URLs as JSON plus a start position, title and tracking
 * category. The pager view reads these extras, fills a zoomable adapter, and updates a page
 * counter and imagePosition while scrolling. Closing logs analytics and returns the current page.
 * imagePosition is process-wide, so a remembered nonzero page overrides later requested positions.
 */
package application.ui.detail

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.HackyViewPager
import androidx.core.view.ViewPagerDirection
import androidx.core.view.getSwipeDirection
import androidx.viewpager.widget.ViewPager

import com.google.gson.reflect.TypeToken

import common.extensions.activity
import common.extensions.beVisible
import common.extensions.intentInt
import common.extensions.intentString
import common.extensions.finishActivityIfNull
import common.extensions.logAnalytics
import common.extensions.string
import common.extensions.with
import common.rx.whenAttached

import gson.gson

import rx.subjects.BehaviorSubject

import sk.azet.nehnutelnosti.R

val REQUEST_PREVIEW_POSITION_CODE = 10001

val PREVIEW_IMAGE_URLS = "sk.azet.nehnutelnosti.image_url"

val PREVIEW_OPENED_POSITION = "sk.azet.nehnutelnosti.opened_position"

val REQUEST_PREVIEW_POSITION_DATA = "sk.azet.nehnutelnosti.preview.position.data"

val ADVERTISEMENT_TITLE = "sk.azet.nehnutelnosti.title"

val TRACKING_CATEGORY = "sk.azet.nehnutelnosti.tracking_category"

/**
 * Starts at 0, and 0 also means "nothing remembered", so a remembered first page never overrides
 * the intent position.
 */
val imagePosition: BehaviorSubject<Int> = BehaviorSubject.create(0)


/**
 * Opens the image preview with a shared element transition; the preview returns the last shown position as its result.
 */
fun View.startImagePreviewWithTransition(
        key: Int,
        listOfUrl: List<String>,
        openedPosition: Int,
        title: String,
        trackingCategory: String,
        transitionView: View) {
    val transition = arrayOf(transitionView with string(R.string.transition_advert_preview))
    // Bar backgrounds join the transition only when the window has them; missing ones stay null
    // here.
    val statusbar = activity.findViewById<View>(android.R.id.statusBarBackground)?.let {
        it with "android:status:background"
    }
    val navigationbar = activity.findViewById<View>(android.R.id.navigationBarBackground)?.let {
        it with "android:navigation:background"
    }

    // The order is status bar, navigation bar, then the image; filterNotNull drops absent bars so
    // the spread vararg holds only real pairs.
    val transitionList = arrayOf(statusbar, navigationbar, *transition).filterNotNull().toTypedArray()

    val intent = Intent(context, PreviewImagePager::class.java)
            .apply {
                // The list is sent as a JSON string and parsed back with a TypeToken in
                // previewImagePager.
                putExtra(PREVIEW_IMAGE_URLS, gson.toJson(listOfUrl))
                putExtra(PREVIEW_OPENED_POSITION, openedPosition)
                putExtra(ADVERTISEMENT_TITLE, title)
                putExtra(TRACKING_CATEGORY, trackingCategory)
            }
    activity.startActivityForResult(
            intent,
            key,
            ActivityOptionsCompat
                    .makeSceneTransitionAnimation(activity, * transitionList)
                    .toBundle()
    )
}

fun View.previewImagePager() {
    whenAttached { _ ->
        val preview: List<String> = gson.fromJson(
                activity.intentString(PREVIEW_IMAGE_URLS).finishActivityIfNull(activity, "[]"),
                object : TypeToken<List<String>>() {}.type
        )

        // A position already remembered by the preview wins over the one passed in the intent
        val rememberedPosition = imagePosition.toBlocking().first()
        // Example: remembered 3 with intent position 5 opens page 3; remembered 0 falls back to 5,
        // or to 0 if the extra is missing.
        val openedPosition = if (rememberedPosition != 0) {
            imagePosition.toBlocking().first()
        } else {
            activity.intentInt(PREVIEW_OPENED_POSITION) ?: 0
        }

        // Without a tracking category the activity's class name is used; this name labels every
        // analytics event below.
        val activityName = activity.intentString(TRACKING_CATEGORY, activity.javaClass.name) ?: ""
        findViewById<Toolbar>(R.id.toolbar).title = ""

        initPager(this, preview, openedPosition) {
            logGallerySwipeEvent(it, activityName)
        }
        // Runs after initPager because the pager needs its adapter before it can hold this
        // position.
        findViewById<HackyViewPager>(R.id.preview_image_pager).setCurrentItem(openedPosition, false)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finishFunction(activityName)
        }

        // Back goes through the same path as the toolbar arrow, so both log the close and return
        // the page.
        activity.backBehaviour = {
            finishFunction(activityName)
        }
    }
}

/**
 * Only LEFT and RIGHT produce an event; any other direction logs nothing.
 */
internal fun View.logGallerySwipeEvent(direction: ViewPagerDirection, activityName: String) {
    val event = when (direction) {
        ViewPagerDirection.LEFT -> "foto-dolava"
        ViewPagerDirection.RIGHT -> "foto-doprava"
        else -> null
    }
    event?.let { activity.logAnalytics(activityName, "fotogaleria", it) }
}

/**
 * Logs the close, then finishes with RESULT_OK, carrying the current page or 0 when the pager is
 * not found.
 */
internal fun View.finishFunction(activityTitle: String) {
    activity.logAnalytics(activityTitle, "fotogaleria", "zavriet")
    val intent = Intent()
    intent.putExtra(
            REQUEST_PREVIEW_POSITION_DATA,
            findViewById<HackyViewPager>(R.id.preview_image_pager)?.currentItem ?: 0
    )
    activity.setResult(Activity.RESULT_OK, intent)
    activity.finish()
}

/**
 * lastPosition is captured by the listener and compared with each new position to get the
 * direction passed to onSwipe.
 */
internal fun initPager(view: View, preview: List<String>, openedPosition: Int, onSwipe: (ViewPagerDirection) -> Unit) {
    var lastPosition = openedPosition
    with(view) {
        findViewById<HackyViewPager>(R.id.preview_image_pager)
                .adapter = ZoomablePhotosAdapter(context, preview, R.layout.preview_image_full)
        findViewById<TextView>(R.id.preview_counter).beVisible()
        // The first scroll callback replaces this text; page index 2 of 7 shows "3 / 7".
        findViewById<TextView>(R.id.preview_counter).text = "1 / ${preview.size}"
        findViewById<HackyViewPager>(R.id.preview_image_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
                // intentionally empty
            }

            override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
            ) {
                // The direction must be computed before lastPosition is overwritten, or each
                // position would be compared with itself.
                onSwipe(getSwipeDirection(lastPosition, position))
                lastPosition = position

                findViewById<TextView>(R.id.preview_counter).text = "${position + 1} / ${preview.size}"
                imagePosition.onNext(position)
            }

            override fun onPageSelected(position: Int) {
                // intentionally empty
            }

        })
    }
}
