/*
 * Builds the login screen on an attached view and wires its two sign-in paths, email with password
 * and Facebook, to app events. Outcomes come back through state.distinctSession, which drives the
 * progress indicator, field clearing, closing the screen and error snackbars. initFacebook
 * registers one Facebook callback on the shared LoginManager, using the callback manager of a
 * LoginActivity or HomeActivity. On success that callback fetches the user's profile with a Graph
 * request and sends a FacebookLogin event. The host activity has to forward its activity results
 * to that callback manager, or the callback never runs.
 */
package ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.AppEvent
import application.io
import application.send
import application.state
import application.ui.HomeActivity
import com.facebook.AccessToken
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookGraphResponseException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import common.custom.TextDrawable
import common.extensions.activity
import common.extensions.beInvisible
import common.extensions.beVisible
import common.extensions.beVisibleIf
import common.extensions.content
import common.extensions.handleAndResolveError
import common.extensions.hideKeyboard
import common.extensions.notificationManager
import common.extensions.openBrowser
import common.extensions.px
import common.extensions.screenHeightPixels
import common.extensions.showInfoSnackBar
import common.extensions.string
import common.rx.whenAttached
import functional.State
import api.PropError
import http.HttpError
import kotlinx.android.synthetic.main.login.*
import kotlinx.android.synthetic.main.login.view.*
import login.LoginType
import model.FacebookToken
import model.FbUser
import java.net.URI
import ui.profile.AboutActivity
import sk.azet.nehnutelnosti.R

fun View.login() {
    // Setup waits until the view is attached, and state is observed through the bind that
    // whenAttached provides rather than through a bare subscription.
    whenAttached { bind ->

        login_scroll.beInvisible()

        login_info.setOnClickListener {
            context.startActivity(Intent(context, AboutActivity::class.java))
        }

        // Back closes the activity and also sends CleanAddToFavouriteAfterLogin, so leaving this
        // screen always emits that event.
        activity.backBehaviour = {
            activity.finish()
            send(AppEvent.CleanAddToFavouriteAfterLogin)
        }
        // The logo takes the screen height left over by the form
        val params = login_logo.layoutParams
        // For example, on a 1920 px screen where px(370) is 1110 and px(24) is 72, the logo gets
        // 1920 - 1182 = 738 px; inside HomeActivity the second term uses 80 instead.
        params.height = activity.screenHeightPixels -
                (px(370) + px(if (activity is HomeActivity) 80 else 24))
        login_logo.layoutParams = params

        email.setCompoundDrawablesWithIntrinsicBounds(
            null, null, TextDrawable(px(16)), null)
        // The padding is four times the drawable's own size.
        email.compoundDrawablePadding = px(16) * 4
        login_with_azet.requestFocus()

        forgot_password.setOnClickListener {
            context.openBrowser("https://signin.example/reset")
        }

        login_with_azet.setOnClickListener {
            // If either field is blank, the tap does nothing and shows no message.
            if (email.content.isNotBlank() && password.content.isNotBlank()) {
                // Both login paths clear the saved reporter email before starting.
                io.saveReportersEmail("")
                activity.hideKeyboard()
                // The result of this event arrives through the session binding below, not through
                // this listener.
                send(AppEvent.Login(email.content, password.content))
            }
        }

        login_with_facebook.setOnClickListener {
            io.saveReportersEmail("")
            activity.hideKeyboard()
            LoginManager.getInstance()
                .logInWithReadPermissions(
                    activity, arrayListOf("public_profile", "email")
                )
        }

        bind(state.distinctSession) {
            // The progress indicator is visible only while the session is Loading.
            progress.beVisibleIf(it is State.Loading)
            when (it) {
                is State.Value -> {
                    email.content = ""
                    password.content = ""
                    // A successful login closes the screen only when it is hosted by
                    // LoginActivity; inside HomeActivity the view stays and just has its fields
                    // cleared.
                    if (it.value !is LoginType.Unauthorized && activity is LoginActivity) {
                        activity.finish()
                    }
                    // Every Value, Unauthorized included, cancels all posted notifications.
                    context.notificationManager.cancelAll()
                }
                is State.Error -> activity.login_coordinator.showInfoSnackBar(
                    when (it.value) {
                        is PropError.Http -> when (it.value.e) {
                            is HttpError.Uncategorized -> when (it.value.e.code) {
                                // An uncategorized HTTP error with code 401 is shown as wrong name
                                // or password; any other code goes to the generic handler.
                                401 -> string(R.string.login_wrong_name_or_pass)
                                else -> context.handleAndResolveError(it.value)
                            }
                            is HttpError.Unauthorized -> when (it.value.e.code) {
                                // An Unauthorized HTTP error with code 403 means a blocked user,
                                // and every other case falls through to handleAndResolveError.
                                403 -> string(R.string.login_blocked_user)
                                else -> context.handleAndResolveError(it.value)
                            }
                            else -> context.handleAndResolveError(it.value)
                        }
                        else -> context.handleAndResolveError(it.value)
                    }
                )
                else -> Unit
            }
        }

        register.setOnClickListener {
            context.openBrowser("https://signup.example/")
        }

        login_scroll.beVisible()
    }
}

/**
 * The receiver must be a LoginActivity or a HomeActivity, because any other activity fails the
 * cast to HomeActivity.
 */
fun Activity.initFacebook() {

    LoginManager.getInstance().apply {
        registerCallback(
            (this@initFacebook as? LoginActivity)?.facebookCallbackManager
                    ?: (this@initFacebook as HomeActivity).facebookCallbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    // The access token from the login result authorizes a Graph "me" request, and
                    // the fields it asks for are set just before it runs asynchronously.
                    GraphRequest.newMeRequest(
                        result.accessToken
                    ) { `object`, response ->
                        // A failed request has no user: it gets the message a failed Graph response gets.
                        if (`object` == null) return@newMeRequest login_coordinator.showInfoSnackBar(this@initFacebook.string(R.string.error_message_server))

                        // The name joins first_name and last_name with a space, and the image URL
                        // is read from picture.data.url and turned into a URI.
                        this@initFacebook.send(
                            AppEvent.FacebookLogin(
                                FbUser(
                                    token = FacebookToken(result.accessToken.token),
                                    name = "${`object`?.opt("first_name")?.toString()} ${`object`?.opt(
                                        "last_name"
                                    )?.toString()}",
                                    mail = `object`?.opt("email")?.toString(),
                                    image = `object`?.getJSONObject("picture")?.getJSONObject("data")?.getString("url")?.let { URI.create(it) }
                                )
                            )
                        )
                    }.apply {
                        // The fields parameter asks for names, email and a 200 by 200 picture.
                        Bundle().also {
                            it.putString(
                                "fields",
                                "first_name, last_name, email, picture.width(200).height(200)"
                            )
                        }.let { setParameters(it) }
                    }.executeAsync()
                }

                override fun onCancel() {
                    AccessToken.getCurrentAccessToken()
                }

                override fun onError(exception: FacebookException) {
                    // An authorization error logs out only when a current token exists, and it
                    // shows no message; a Graph response error shows the server error message; any
                    // other FacebookException is ignored.
                    when (exception) {
                        is FacebookAuthorizationException -> {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut()
                            }
                        }
                        is FacebookGraphResponseException -> login_coordinator.showInfoSnackBar(
                            this@initFacebook.string(
                                R.string.error_message_server
                            )
                        )
                    }
                }
            })
    }
}
