/*
 * Converts a UTC timestamp string into a short label for how long ago it was, such as "now", "5m",
 * "3h", "yesterday" or "4d", measured against the device clock.
 */
package `in`.belriren.android.utils

import `in`.belriren.d.DTelemetry

import java.text.SimpleDateFormat
import java.util.TimeZone

object DAndroidUtils {
  private const val MINUTE_MILLIS = 60000L
  private const val HOUR_MILLIS = 3600000L
  private const val DAY_MILLIS = 86400000L

  @Suppress("TooGenericExceptionCaught")
  fun getTimeAgo(strDate: String?): String? {
    if (null == strDate) return "0s"
    val time: Long
    try {
      val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
      // The input is read as UTC, so the parsed millis compare directly with
      // System.currentTimeMillis().
      dateFormat.timeZone = TimeZone.getTimeZone("UTC")
      val date = dateFormat.parse(strDate)
      time = date.time
    } catch (e: Exception) {
      // On a parse failure the error is reported and "0s" is returned, the same as for null input.
      DTelemetry.exception(e)
      e.printStackTrace()
      return "0s"
    }

    val now = System.currentTimeMillis()
    // A timestamp in the future or at or before the epoch yields null, not a label.
    if (time > now || time <= 0) return null

    val diff = now - time
    return when {
      diff < MINUTE_MILLIS -> {
        "now"
      }
      diff < 2 * MINUTE_MILLIS -> {
        "1m"
      }
      diff < 50 * MINUTE_MILLIS -> {
        (diff / MINUTE_MILLIS).toString() + "m"
      }
      // From 50 up to 89 minutes the label stays "1h" rather than a minute count.
      diff < 90 * MINUTE_MILLIS -> {
        "1h"
      }
      // Integer division floors the count: a diff of 150 minutes (9,000,000 ms) gives 2, so the
      // label is "2h".
      diff < 24 * HOUR_MILLIS -> {
        (diff / HOUR_MILLIS).toString() + "h"
      }
      diff < 48 * HOUR_MILLIS -> {
        "yesterday"
      }
      else -> {
        (diff / DAY_MILLIS).toString() + "d"
      }
    }
  }
}
