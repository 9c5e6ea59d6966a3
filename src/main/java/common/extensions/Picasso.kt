/*
 * Picasso helpers that load a URL or resource into the receiver ImageView: plain, transformed,
 * fitted inside the view, or fitted with a second URL. Each builds a request on the shared Picasso
 * instance. The fallback variant chains the second request through a callback that reacts only to
 * errors.
 */
package common.extensions

import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import common.custom.RoundedCornersPicasso

fun ImageView.load(url: String?) {
    Picasso.get()
        .load(url)
        .into(this)
}

fun ImageView.loadCircle(url: String?) {
    Picasso.get()
        .load(url)
        .transform(RoundedCornersPicasso(180, 0))
        .into(this)
}

fun ImageView.loadResCircle(res: Int) {
    Picasso.get()
        .load(res)
        .transform(RoundedCornersPicasso(180, 0))
        .into(this)
}

fun ImageView.loadFit(url: String?) {
    Picasso.get()
        .load(url)
        .fit()
        .centerInside()
        .into(this)
}

/**
 * The fallback request starts only from onError, so a successful first load never touches
 * fallbackUrl; inside the lambda, this is still the receiver ImageView.
 */
fun ImageView.loadFitFallback(url: String, fallbackUrl: String?) {
    Picasso.get()
        .load(url)
        .fit()
        .centerInside()
        .intoWithError(this) {
            Picasso.get()
                .load(fallbackUrl)
                .fit()
                .centerInside()
                .into(this)
        }
}

private inline fun RequestCreator.intoWithError(imageView: ImageView, crossinline action: () -> Unit) {
    into(imageView, onError(action))
}

/**
 * EmptyCallback leaves onSuccess empty, so the action runs only when loading fails.
 */
private inline fun onError(crossinline action: () -> Unit): Callback.EmptyCallback {
    return object : Callback.EmptyCallback() {
        override fun onError(e: Exception) {
            action()
        }
    }
}
