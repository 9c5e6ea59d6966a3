/*
 * Builds the profile settings screen while the view is attached: it titles the toolbar, requests
 * user info and wires the export, delete and logout rows. Export and delete clicks feed subjects
 * that latestToPair joins with the user info state to open the matching GDPR URL. The logout state
 * drives a blocking progress dialog.
 */
package ui.profile

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.AppEvent
import application.io
import application.send
import application.state
import common.extensions.putMapEntry
import common.extensions.handleAndResolveError
import common.extensions.activity
import common.extensions.beGone
import common.extensions.beVisible
import common.extensions.showInfoSnackBar
import common.extensions.string
import common.invoke
import common.latestToPair
import common.rx.whenAttached
import functional.State
import rx.subjects.PublishSubject
import sk.azet.nehnutelnosti.R

fun View.profileSettings() = whenAttached { bind ->
  val root = this
  val exportRq: PublishSubject<Unit> = PublishSubject.create()
  val deleteRq: PublishSubject<Unit> = PublishSubject.create()
  root.findViewById<Toolbar>(R.id.toolbar)
    .setTitle(root.string(R.string.profile_application_settings))
  // This request fills state.userInfo, which all three userInfo bindings below read.
  root.send(AppEvent.LoadUserInfo)
  root.findViewById<View>(R.id.settings_data_export).apply {
    // View.findViewById also matches the view itself, so this hides the whole row until the
    // userInfo binding below finds an export URL.
    findViewById<View>(R.id.settings_data_export).beGone()
    findViewById<TextView>(R.id.profile_item_text).text = string(R.string.profile_settings_export)
    findViewById<LinearLayout>(R.id.profile_item_layout).setOnClickListener { exportRq() }
    findViewById<ImageView>(R.id.profile_chevron).beGone()
  }
  root.findViewById<View>(R.id.settings_data_delete).apply {
    findViewById<View>(R.id.settings_data_delete).beGone()
    findViewById<TextView>(R.id.profile_item_text).text = string(R.string.profile_settings_delete)
    findViewById<LinearLayout>(R.id.profile_item_layout).setOnClickListener { deleteRq() }
    findViewById<ImageView>(R.id.profile_chevron).beGone()
  }
  root.findViewById<View>(R.id.profile_logout).apply {
    findViewById<TextView>(R.id.profile_item_text).text = string(R.string.profile_logout)
    findViewById<LinearLayout>(R.id.profile_item_layout).setOnClickListener { this@apply.send(AppEvent.Logout) }
    findViewById<ImageView>(R.id.profile_chevron).beGone()
  }
  // Not cancelable, so only the logout binding can close it once loading starts.
  val progress = ProgressDialog(root.context).apply {
    setTitle(root.string(R.string.profile_logout_title))
    setMessage(root.string(R.string.profile_logout_message))
    setCancelable(false)
  }
  // A click opens nothing when the state is not a Value or carries no export URL, and only the
  // state half of the pair is used.
  bind(root.state.userInfo.latestToPair(exportRq)) { (state, _) ->
    if (state is State.Value) {
      state.value.data.gdprExportUrl?.let { url ->
        ContextCompat.startActivity(root.context,
          Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(url) }.apply {
            // Assigning flags replaces earlier ones, and NO_HISTORY keeps the opened activity off
            // the back stack after the user leaves it.
            flags = Intent.FLAG_ACTIVITY_NO_HISTORY
          }, null
        )
      }
    }
  }
  bind(root.state.userInfo) {
    if (it is State.Value) {
      // With no else branch, a row once revealed stays visible even if a later state lacks its
      // URL.
      it.value.data.gdprRemoveUrl?.apply { root.findViewById<View>(R.id.settings_data_delete).beVisible() }
      it.value.data.gdprExportUrl?.apply { root.findViewById<View>(R.id.settings_data_export).beVisible() }
    }
  }
  bind(root.state.userInfo.latestToPair(deleteRq)) { (state, _) ->
    if (state is State.Value) {
      state.value.data.gdprRemoveUrl?.let { url ->
        ContextCompat.startActivity(root.context,
          Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(url) }.apply {
            flags = Intent.FLAG_ACTIVITY_NO_HISTORY
          }, null
        )
      }
    }
  }
  bind(root.state.logout) {
    when (it) {
      is State.Loading -> { progress.show() }
      is State.Value -> {
        root.io.saveReportersEmail("")
        // The dialog is dismissed before finish so it does not outlive the activity window.
        progress.dismiss()
        root.activity.finish()
      }
      is State.Error -> {
        progress.dismiss()
        root.activity.findViewById<LinearLayout>(R.id.profile_settings_root)
          .showInfoSnackBar(root.context.handleAndResolveError(it.value))
      }
    }
  }
}

/**
 * The extras map is empty, so the loop adds nothing and ProfileSettings starts with a bare intent.
 */
fun Context.startProfileSettings() = mapOf<String, Any>()
  .let { extras ->
    val intent = Intent(this, ProfileSettings::class.java)
    extras.forEach { intent.putMapEntry(it) }
    intent
  }.let(this::startActivity)
