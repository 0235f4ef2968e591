/*
 * Millisecond durations built from one second, and a developer mail address.
 */
package `in`.belriren.d

const val SECOND_MILLIS = 1000
const val MINUTE_MILLIS = 60 * SECOND_MILLIS
const val HOUR_MILLIS = 60 * MINUTE_MILLIS
const val DAY_MILLIS = 24 * HOUR_MILLIS
const val DEV_MAIL = "dev@mail.example"
