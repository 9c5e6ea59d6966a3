/*
 * Acts on a login-state value for one advert. An unauthorized login type shows a cancelable dialog
 * whose positive button leads to login. Any other login type either toggles the advert's observer
 * subscription and logs analytics, or adds the advert to favourites when it has no observer.
 */
package application.ui.detail

import android.view.View
import androidx.appcompat.app.AlertDialog
import api.PropError
import app.AppEvent
import application.send
import common.extensions.ContextDialogOnShowListener
import common.extensions.activity
import common.extensions.logAnalytics
import common.extensions.string
import functional.State
import functional.getValueOrNull
import login.LoginType
import model.advertisements.Advertisement
import rx.functions.Action1
import sk.azet.nehnutelnosti.R

class ShowDetailUnauthorizedAction(val view: View, val detail: Advertisement) : Action1<State<PropError, LoginType>?> {
    override fun call(state: State<PropError, LoginType>?) {
        // A null state, or a state without a value, leaves the dialog unshown and sends no event.
        state?.getValueOrNull()?.let { loginType ->
            if (loginType is LoginType.Unauthorized) {
                val context = view.context
                AlertDialog.Builder(context).apply {
                    // Resources that resolve to null are skipped, so the dialog may lack a title,
                    // a button or a message.
                    view.string(R.string.advert_detail_notifications_no_observer_title)?.let(this::setTitle)
                    setCancelable(true)
                    setOnCancelListener(ShowDetailCancelListener())
                    setOnDismissListener(ShowDetailDismissListener())
                    view.string(R.string.favourite_login)?.let {
                        setPositiveButton(it, ShowDetailLoginClickListener(view, detail))
                    }
                    view.string(R.string.ok)?.let {
                        setNegativeButton(it, ShowDetailNegativeClickListener())
                    }
                    view.string(R.string.advert_detail_notifications_no_observer_desc)?.let(this::setMessage)
                }.create().apply {
                    setOnShowListener(ContextDialogOnShowListener(null, null, null, null, null, null, this))
                }.show()
                notificationClicked.onNext(true)
            } else if (detail.hasObserver) {
                // The label follows the current flag: subscribed logs "vypnute", and unsubscribed
                // logs "zapnute".
                if (detail.isObserverSubscribed) view.activity.logAnalytics(category = "detail", action = "notifikacie", label = "vypnute")
                else view.activity.logAnalytics(category = "detail", action = "notifikacie", label = "zapnute")
                view.send(AppEvent.AdvertPushNotif(detail.id, detail.isObserverSubscribed))
            } else {
                notificationClicked.onNext(true)
                view.send(AppEvent.AddToFav(detail.id))
            }
        }
    }
}
