/*
 * Onboarding activity that inflates the wlk layout, binds it through walkthrough and republishes
 * location ids picked under WALKTHROUGH_LOCATION_ID through a BehaviorSubject.
 */
package application.ui

import android.app.Activity
import android.content.Intent
import common.extensions.logScreen
import navigation.Navigation
import navigation.ToolbarActivity
import rx.subjects.BehaviorSubject
import sk.azet.nehnutelnosti.R

class WalkthroughActivity : ToolbarActivity({
    val v = layoutInflater.inflate(R.layout.wlk, null)
    v.walkthrough()
    setContentView(v)
}, Navigation.none) {
    // Starts at null, so subscribers see null until a successful pick; each later pick replaces
    // it, with 0 when the id extra is missing.
    val onActivityResult: BehaviorSubject<Int?> = BehaviorSubject.create<Int?>(null as Int?)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == WALKTHROUGH_LOCATION_ID && resultCode == Activity.RESULT_OK && data != null) {
            onActivityResult.onNext(data.getIntExtra("sk.azet.nehnutelnosti.location.id", 0))
        }
    }

    override fun onResume() {
        super.onResume()
        logScreen("onboarding obrazovka nastavenie vyhľadávania")
    }
}
