/*
 * Provides time helpers. Int extensions build millisecond Durations, and the date4j functions
 * create DateTime values in the device time zone.
 */
package units

import hirondelle.date4j.DateTime

import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * These values are read once, when the file is initialized, so later device setting changes are
 * not seen.
 */
val deviceTimezone = TimeZone.getDefault()
val deviceLocale = Locale.getDefault()

/**
 * @param now time to verify if timestamp is old
 */
fun Timestamp.isOlderThan(duration: Duration, now: Timestamp) = now.ms - ms > duration.ms

/**
 * Multiplying through 1000L keeps the math in Long, so 4.weeks gives 2419200000 without Int
 * overflow.
 */
val Int.seconds get() = Duration(this * 1000L)
val Int.minutes get() = Duration(this * 1000L * 60)
val Int.hours get() = Duration(this * 1000L * 60 * 60)
val Int.days get() = Duration(this * 1000L * 60 * 60 * 24)
val Int.weeks get() = Duration(this * 1000L * 60 * 60 * 24 * 7)

fun now() = DateTime.now(deviceTimezone)
fun today() = DateTime.today(deviceTimezone)
fun yesterday() = DateTime.forInstant(Date().time - TimeUnit.DAYS.toMillis(1), deviceTimezone)
/**
 * The argument is treated as seconds, so date(60) is 60000 ms after the epoch.
 */
fun date(ms: Long) = DateTime.forInstant(ms * 1000, deviceTimezone)

fun DateTime.isToday() = isSameDayAs(today())
fun DateTime.isYesterday() = isSameDayAs(yesterday())
