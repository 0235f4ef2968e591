/*
 * Shared constants for the Firebase and ad code: the backend endpoint that DFireBaseManager posts
 * push tokens to, the data key the messaging service reads a push id from, ad unit ids, and
 * telemetry event names.
 */
package `in`.peerreview.belriren.google

const val PUSH_NOTIFICATION_ENDPOINT = "http://simplestore.example/api/push_notification/insert"
/**
 * Key looked up in a push message's data map to fill Payload.push_noti_id.
 */
const val PUSH_NOTIFICATION_ID = "PUSH_NOTIFICATION_ID"
const val YOUTUBE_DEVELOPER_KEY = "FAKE"
const val TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"
const val Interstitial_id = "ca-app-pub-3940256099942544/1033173712"

const val TELEMETRY_ADS_INITIALIZED = "TELEMETRY_ADS_INITIALIZED"
const val TELEMETRY_ADS_REQUEST = "TELEMETRY_ADS_REQUEST"
const val TELEMETRY_ADS_LOAD = "TELEMETRY_ADS_LOAD"
const val TELEMETRY_ADS_LOAD_ERROR = "TELEMETRY_ADS_LOAD_ERROR"
const val TELEMETRY_ADS_IMPRESSION = "TELEMETRY_ADS_IMPRESSION"
const val TELEMETRY_ADS_CLICKED = "TELEMETRY_ADS_CLICKED"

/**
 * Interstitial event names, which DInterstitialAd sends to DTelemetry on request, load success,
 * load error and impression.
 */
const val TELEMETRY_ISTL_ADS_REQUEST = "TELEMETRY_ISTL_ADS_REQUEST"
const val TELEMETRY_ISTL_ADS_LOAD_SUCCESS = "TELEMETRY_ISTL_ADS_LOAD_SUCCESS"
const val TELEMETRY_ISTL_ADS_LOAD_ERROR = "TELEMETRY_ISTL_ADS_LOAD_ERROR"
const val TELEMETRY_ISTL_ADS_IMPRESSION = "TELEMETRY_ISTL_ADS_IMPRESSION"
