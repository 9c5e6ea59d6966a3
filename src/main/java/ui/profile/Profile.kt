/*
 * Switches the profile tab between the login form and a signed-in profile as the session changes.
 * profile binds the filtered session stream and replaces the wrapper's single child only when the
 * signed-in flag flips, and signedInProfile then fills the name, email, settings row and about
 * row.
 */
package ui.profile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import application.state
import common.extensions.inflate
import common.extensions.string
import common.rx.whenAttached
import functional.State
import functional.valueOrNull
import login.LoginType
import sk.azet.nehnutelnosti.R
import ui.login

/**
 * The profile tab (profile_wrapper): the login form while the session is anonymous, the signed-in
 * profile otherwise. Loading and Error keep what is shown, so the login form shows its own
 * progress and error.
 */
fun View.profile() = whenAttached { bind ->
    val wrapper = this as ViewGroup
    // Starting at null makes the first session value always differ, so a child is always built.
    var signedIn: Boolean? = null
    bind(state.session.filter { it !is State.Loading && it !is State.Error }) { session ->
        val login = session.valueOrNull
        // A null value counts as signed out, like Unauthorized, and only a change of this flag
        // rebuilds the view.
        if ((login != null && login !is LoginType.Unauthorized) != signedIn) {
            signedIn = login != null && login !is LoginType.Unauthorized
            // Clearing first keeps the wrapper at exactly one child.
            wrapper.removeAllViews()
            wrapper.addView(
                if (login == null || login is LoginType.Unauthorized) wrapper.inflate(R.layout.login).also(View::login)
                else wrapper.inflate(R.layout.profile_signed_in).also { it.signedInProfile(login) }
            )
        }
    }
}

private fun View.signedInProfile(login: LoginType) {
    // profile never passes Unauthorized here, so its empty name is never shown.
    findViewById<TextView>(R.id.profile_name).text = when (login) {
        is LoginType.Azet -> login.session.email
        is LoginType.Facebook -> login.user.name
        is LoginType.Unauthorized -> ""
    }
    // Only a Facebook login fills this, while an Azet email is already shown as the name.
    findViewById<TextView>(R.id.profile_email).text = (login as? LoginType.Facebook)?.user?.mail.orEmpty()
    // Both rows reuse the same child ids, so each lookup starts from its row.
    findViewById<View>(R.id.profile_settings_row).apply {
        findViewById<TextView>(R.id.profile_item_text).text = string(R.string.profile_application_settings)
        findViewById<View>(R.id.profile_item_layout).setOnClickListener { context.startProfileSettings() }
    }
    findViewById<View>(R.id.profile_about_row).apply {
        findViewById<TextView>(R.id.profile_item_text).text = string(R.string.profile_about)
        findViewById<View>(R.id.profile_item_layout).setOnClickListener { context.startAboutActivity() }
    }
}
