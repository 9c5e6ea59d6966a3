/*
 * Extension shortcuts that reach the App instance, its event inbox and its IO by casting the
 * application object to App.
 */
package application

import android.app.Activity
import android.content.Context
import android.view.View
import app.AppEvent
import common.extensions.activity

val View.state: App get() = activity.application as App
val Activity.state: App get() = application as App

fun View.send(event: AppEvent) = (activity.application as App).send(event)
/**
 * Works only when the receiver is an Activity; any other Context fails the cast with a
 * ClassCastException.
 */
fun Context.send(event: AppEvent) = ((this as Activity).application as App).send(event)

val View.io: IO get() = (context.applicationContext as App).io
val Activity.io: IO get() = (applicationContext as App).io
val Context.io: IO get() = (applicationContext as App).io
