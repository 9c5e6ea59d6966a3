/*
 * Hosts the login view in a toolbar activity. The constructor lambda inflates the layout and runs
 * login() on it, onCreate registers the Facebook callback, and activity results are passed to the
 * callback manager.
 */
package ui

import android.content.Intent
import android.os.Bundle
import com.facebook.CallbackManager
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

@Suppress("DEPRECATION")
class LoginActivity :
    ToolbarActivity({
        val view = layoutInflater.inflate(R.layout.login, null)
        view.login()
        setContentView(view)
    }) {

    val facebookCallbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFacebook()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding, the Facebook callback never fires.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
