/*
 * Base activity that builds its content through the passed-in setContent lambda, then configures
 * the view with id toolbar if the layout has one. A toolbar with a null title gets the activity's
 * label from the package manager. In up mode the toolbar shows a tinted back arrow that finishes
 * the activity. Back presses go through the replaceable backBehaviour lambda, which starts as the
 * normal back handling.
 */
package navigation

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import common.extensions.tintDrawable

import sk.azet.nehnutelnosti.R

open class ToolbarActivity(
        private val setContent: ToolbarActivity.() -> Unit,
        private val navigation : Navigation = Navigation.up,
        val backArrowColor : Int = R.color.black): AppCompatActivity(){

    val defaultBackBehaviour = { super.onBackPressed() }
    var backBehaviour : (() -> Unit) = defaultBackBehaviour

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content must be set before findViewById, or the toolbar lookup finds nothing.
        setContent.invoke(this)
        val toolbar : Toolbar? = findViewById(R.id.toolbar)
        if(toolbar != null && toolbar.title == null) {
            val name = packageManager.getActivityInfo(componentName, 0).loadLabel(packageManager)
            toolbar.title = name
        }
        when(navigation){
            Navigation.up -> {
                toolbar?.navigationIcon= tintDrawable(
                        imageRes = R.drawable.ic_back_button,
                        colorRes = backArrowColor)
                toolbar?.setNavigationOnClickListener { supportFinishAfterTransition() }
            }
            Navigation.none -> {}
        }
    }

    override fun onBackPressed() = backBehaviour()

}
