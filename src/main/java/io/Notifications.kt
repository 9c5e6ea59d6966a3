/*
 * Turns push payloads into Android notifications. Parsing reads id, type, title, body and badge
 * from a RemoteMessage or a Bundle into a NotificationObject. showNotification then makes sure the
 * channel exists, posts one notification per item tagged by type name, and builds a tap target
 * whose back stack depends on the type. On Android N and later it counts the active items of the
 * same type and, when there are several, posts or replaces one inbox-style summary for that group.
 * Some types also send app events that drop a cached detail or reload reporters. A separate helper
 * requests notification permission on Android 13 and later.
 */
package io

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import app.AppEvent
import application.App
import application.ui.HomeActivity
import application.ui.NOTIFICATION_PAGE_SCROLL
import application.ui.detail.AdvertisementDetailActivity
import application.ui.reporters.ReportersAllActivity
import application.ui.reporters.reporterIndex
import com.google.firebase.messaging.RemoteMessage
import common.extensions.color
import common.extensions.notificationManager
import common.extensions.rxPermissions
import common.extensions.string
import common.extensions.toHtml
import model.advertisements.AdvertisementId
import sk.azet.nehnutelnosti.R

/**
 * Maps the payload "type" string: "1" gives Favourites, "2" gives Reporters, and any other value,
 * null included, gives UNKNOWN, so an unexpected type still produces a notification.
 */
fun String?.getNotificationType() = when (this) {
    "1" -> NotificationType.Favourites
    "2" -> NotificationType.Reporters
    else -> NotificationType.UNKNOWN
}

/**
 * Gives the plural label that follows the count in the group summary text, with one string
 * resource per type.
 */
fun NotificationType.getNameForCount(context: Context): String {
    return when (this) {
        NotificationType.Favourites -> context.string(R.string.notifications_grouped_24_favourites)
        NotificationType.Reporters -> context.string(R.string.notifications_grouped_24_reporters)
        NotificationType.UNKNOWN -> context.string(R.string.notifications_grouped_24_unknown)
    }
}

/**
 * Throws if "id", "title" or "body" is missing or if "id" is not an integer, and
 * NotificationService catches this. A missing or non-numeric "badge" only yields null badges.
 */
fun parseNotificationData(remoteMessage: RemoteMessage): NotificationObject {
    val id: Int = remoteMessage.data["id"]!!.toInt()
    val type: NotificationType = remoteMessage.data["type"].getNotificationType()
    val title: String = remoteMessage.data["title"]!!
    val message: String = remoteMessage.data["body"]!!
    val badges: Int? = remoteMessage.data["badge"]?.toIntOrNull()
    return NotificationObject(id, type, title, message, badges)
}

/**
 * Uses the same keys and failure rules as the RemoteMessage version, read with getString, so an
 * "id" stored as an Int rather than a String reads as null and throws.
 */
fun parseNotificationData(bundle: Bundle): NotificationObject {
    val id: Int = bundle.getString("id")!!.toInt()
    val type: NotificationType = bundle.getString("type").getNotificationType()
    val title: String = bundle.getString("title")!!
    val message: String = bundle.getString("body")!!
    val badges: Int? = bundle.getString("badge")?.toIntOrNull()
    return NotificationObject(id, type, title, message, badges)
}

/**
 * Every notification is posted on this channel; from Android 8 one without a channel is not shown.
 */
const val NOTIFICATION_CHANNEL = "notifications"

/**
 * Registers the high-importance channel that every notification here uses. showNotification calls
 * it before each post and relies on a repeated registration of an existing channel id being
 * accepted.
 */
fun createNotificationChannel(context: Context) = NotificationManagerCompat.from(context).createNotificationChannel(
    NotificationChannelCompat.Builder(NOTIFICATION_CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
        .setName(context.string(R.string.notifications_channel_name)).build()
)

/**
 * Steps run in this order: the channel is created, the item is posted, and only after that is its
 * group counted for a possible summary.
 */
fun showNotification(context: Context, notificationData: NotificationObject) {
    createNotificationChannel(context)
    val notificationCompatBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
    // Starts the back stack with HomeActivity's declared parents. Each branch below then appends
    // the intents that open on tap.
    val resultPendingIntentStackBuilder = TaskStackBuilder.create(context).apply {
        addParentStack(HomeActivity::class.java)
    }

    notificationCompatBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon)
    notificationCompatBuilder.setColor(context.color(R.color.new_color_red))
    notificationCompatBuilder.setContentTitle(notificationData.title.toHtml())
    notificationCompatBuilder.setContentText(notificationData.message.toHtml())
    notificationCompatBuilder.setStyle(
        NotificationCompat.BigTextStyle()
            .bigText(notificationData.message.toHtml())
    )
    notificationCompatBuilder.setAutoCancel(true)
    // The type name is the group key. The active-notification filter and the summary use the same
    // string, so a change here must match there.
    notificationCompatBuilder.setGroup(notificationData.type.name)

    when (notificationData.type) {
        // Favourites asks the app to drop the cached detail for this id. A tap then opens the
        // detail screen with the id as a string extra, placed above HomeActivity so Back leads
        // home.
        NotificationType.Favourites -> {
            (context.applicationContext as App).send(
                AppEvent.RemoveDetailFromCache(
                    AdvertisementId(
                        notificationData.id.toString()
                    )
                )
            )
            val resultIntent = Intent(context, AdvertisementDetailActivity::class.java)
            resultIntent.putExtra("sk.azet.nehnutelnosti.detail_id", notificationData.id.toString())
            resultPendingIntentStackBuilder.addNextIntent(Intent(context, HomeActivity::class.java))
            resultPendingIntentStackBuilder.addNextIntent(resultIntent)
        }
        // Reporters opens ReportersAllActivity with the numeric id under reporterIndex.
        // LoadReporters is sent only when the payload carried a numeric badge.
        NotificationType.Reporters -> {
            val resultIntent = Intent(context, ReportersAllActivity::class.java)
            resultIntent.putExtra(reporterIndex, notificationData.id)
            resultPendingIntentStackBuilder.addParentStack(ReportersAllActivity::class.java)
            resultPendingIntentStackBuilder.addNextIntent(resultIntent)
            notificationData.badges?.let {
                (context.applicationContext as App).send(AppEvent.LoadReporters)
            }
        }
        NotificationType.UNKNOWN -> {
            resultPendingIntentStackBuilder.addNextIntent(Intent(context, HomeActivity::class.java))
        }
    }

    // The notification id doubles as the request code. With FLAG_UPDATE_CURRENT, a later
    // notification whose PendingIntent matches an existing one replaces that PendingIntent's
    // extras.
    val resultPendingIntent = resultPendingIntentStackBuilder.getPendingIntent(
        notificationData.id,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    notificationCompatBuilder.setContentIntent(resultPendingIntent)

    // Tag and id together identify the item. A second message with the same type and id replaces
    // the first, while equal ids of different types appear side by side.
    context.notificationManager.notify(
        notificationData.type.name, notificationData.id, notificationCompatBuilder.build()
    )

    // Group summaries are built by hand here, and only on Android N and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val groupNotifications =
            context.notificationManager.activeNotifications.filter {
                // The summary is left out of the count of its own group.
                notificationData.type.name == it.notification.group && it.notification.flags and Notification.FLAG_GROUP_SUMMARY == 0
            }
        // A summary is posted only once at least two non-summary items of this type are active.
        // For example, the second Favourites item gives a count of 2.
        if (groupNotifications.size > 1) {
            // Tapping the summary opens HomeActivity with NOTIFICATION_PAGE_SCROLL set to 1 for
            // Favourites or 2 for Reporters, and with no extra for UNKNOWN.
            val groupedResultPendingIntentStackBuilder = TaskStackBuilder.create(context)
            when (notificationData.type) {
                NotificationType.Favourites -> {
                    (context.applicationContext as App).send(
                        AppEvent.RemoveDetailFromCache(
                            AdvertisementId(
                                notificationData.id.toString()
                            )
                        )
                    )

                    groupedResultPendingIntentStackBuilder.addParentStack(HomeActivity::class.java)
                    val resultIntent = Intent(context, HomeActivity::class.java)
                    resultIntent.putExtra(NOTIFICATION_PAGE_SCROLL, 1)
                    groupedResultPendingIntentStackBuilder.addNextIntent(resultIntent)
                }
                NotificationType.Reporters -> {
                    groupedResultPendingIntentStackBuilder.addParentStack(HomeActivity::class.java)
                    val resultIntent = Intent(context, HomeActivity::class.java)
                    resultIntent.putExtra(NOTIFICATION_PAGE_SCROLL, 2)
                    groupedResultPendingIntentStackBuilder.addNextIntent(resultIntent)
                }
                NotificationType.UNKNOWN -> {
                    groupedResultPendingIntentStackBuilder.addParentStack(HomeActivity::class.java)
                    groupedResultPendingIntentStackBuilder.addNextIntent(
                        Intent(
                            context, HomeActivity::class.java
                        )
                    )
                }
            }
            val groupedNotificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
            groupedNotificationBuilder.setAutoCancel(true)
            groupedNotificationBuilder.setContentTitle(context.string(R.string.app_name))

            val message = when (notificationData.type) {
                NotificationType.Favourites -> context.string(R.string.notifications_grouped_normal_favourites)
                NotificationType.Reporters -> context.string(R.string.notifications_grouped_normal_reporters)
                NotificationType.UNKNOWN -> context.string(R.string.notifications_grouped_normal_unknown)
            }

            groupedNotificationBuilder.setContentText(message)

            groupedNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon)
            groupedNotificationBuilder.setColor(context.color(R.color.new_color_red))

            val summaryInbox = NotificationCompat.InboxStyle()

            // Each active item with a title adds one inbox line holding that title. Items without
            // "android.title" get no line but still count toward the summary text.
            for (groupNotification in groupNotifications.filter { it.notification.extras.get("android.title") != null }) {
                summaryInbox.addLine(groupNotification.notification.extras.get("android.title").toString())
            }

            // With three active Reporters items this reads "3 x " followed by the Reporters count
            // label.
            summaryInbox.setSummaryText("${groupNotifications.size} x ${notificationData.type.getNameForCount(context)}")

            groupedNotificationBuilder.setStyle(summaryInbox)
            groupedNotificationBuilder.setGroup(notificationData.type.name)
            // Marking this as the group summary under the same group key lets the system bundle
            // the type's items beneath it.
            groupedNotificationBuilder.setGroupSummary(true)
            groupedNotificationBuilder
                .setAutoCancel(true)
                .priority = NotificationCompat.PRIORITY_HIGH

            val resultPendingIntent =
                groupedResultPendingIntentStackBuilder.getPendingIntent(
                    notificationData.id,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            groupedNotificationBuilder.setContentIntent(resultPendingIntent)

            // Posting under the same tag and ordinal id replaces the previous summary instead of
            // stacking new ones; its own tag keeps it from replacing an item with that id.
            context.notificationManager.notify(
                notificationData.type.name + ".summary", notificationData.type.ordinal,
                groupedNotificationBuilder.build()
            )
        }
    }
}

/**
 * On Android 13 and later this requests POST_NOTIFICATIONS, and nothing happens on earlier
 * versions. Only the first result is handled, and a refusal shows a cancellable dialog whose
 * single button just closes it.
 */
fun Activity.checkNotificationsPermission() {
    val activity = this
    //notifications permission check
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity.rxPermissions.request(Manifest.permission.POST_NOTIFICATIONS).take(1)
            .forEach {
                if (!it) {
                    with(activity) {
                        val title = string(R.string.reporters_add_push_enable_title)
                        val message = string(R.string.reporters_add_push_enable_message)
                        val ok = string(R.string.ok)
                        val alert = AlertDialog.Builder(activity).run {
                            setTitle(title)
                            setCancelable(true)
                            setOnCancelListener {}
                            setOnDismissListener {}
                            setPositiveButton(ok) { _, _ -> }
                            setMessage(message)
                            create()
                        }
                        alert.setOnShowListener {}
                        alert.show()
                    }
                }
            }
    }
}
