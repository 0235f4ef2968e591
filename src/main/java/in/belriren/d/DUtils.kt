/*
 * Stateless helpers used across the app: version lookup, dp and pixel conversion, activity restart
 * and shutdown, keyboard control, elapsed-hours parsing, a repeating-key XOR and a device info
 * map. Methods that can fail report the exception to DTelemetry and return a fallback string or
 * Integer.MAX_VALUE instead of throwing. The shutdown paths call DTelemetry.flashAll before ending
 * the process.
 */
package `in`.belriren.d

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.text.SimpleDateFormat
import java.util.TimeZone

object DUtils {

    fun getSerial(): String = "NOT NEEDED"

    fun openFacebookPage(context: Context, url: String) {
        var uri = Uri.parse(url)
        try {
            val applicationInfo = context.packageManager.getApplicationInfo("com.facebook.katana", 0)
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=$url")
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
            // Facebook app not installed; the plain url is opened below
        }

        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    fun version(context: Context): String {
        try {
            val manager = context.packageManager
            val info = manager.getPackageInfo(
                    context.packageName, 0
            )
            // Gives text such as "1.2 (12)"; any failure is reported and replaced with "Unknown
            // Version".
            return info.versionName + " (" + info.versionCode + ")"
        } catch (e: Exception) {
            DTelemetry.exception(e)
            e.printStackTrace()
            return "Unknown Version"
        }

    }

    fun versionCode(context: Context): String {
        try {
            val manager = context.packageManager
            val info = manager.getPackageInfo(
                    context.packageName, 0
            )
            // For version code 12 this is "V.12"; DVersionUpdate builds a preference key from it,
            // and on failure the result is "V.0".
            return "V." + info.versionCode
        } catch (e: Exception) {
            DTelemetry.exception(e)
            e.printStackTrace()
            return "V.0"
        }
    }

    fun getPlayStoreUrl(context: Context): String {
        return "https://play.google.com/store/apps/details?id=" + context.packageName
    }

    fun dpToPixel(c: Context, dp: Float): Float {
        // With density 2.0, 16 dp gives 32 px; pixelToDp divides by the same factor, so each
        // undoes the other.
        return dp * c.resources.displayMetrics.density
    }

    fun pixelToDp(c: Context, pixel: Float): Float {
        return pixel / c.resources.displayMetrics.density
    }

    fun smoothRestart(context: DActivity) {
        // Relaunches with the activity's own intent; the zero transitions after both finish and
        // start suppress the exit and enter animations.
        context.finish()
        context.overridePendingTransition(0, 0)
        context.startActivity(context.intent)
        context.overridePendingTransition(0, 0)
    }

    fun closeApp(activity: Activity, isForce: Boolean = false) {
        // Telemetry is flushed in both modes; without isForce nothing else happens, while with it
        // the task's activities finish before the process kills itself.
        DTelemetry.flashAll()
        if (isForce) {
            activity.finishAffinity()
            try {
                Process.killProcess(Process.myPid())
            }catch (e: Exception){
                DLog.trace()
            }
        }
    }

    fun hideKeyboard(view: View) {
        DLog.trace()
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun openKeyboard(view: View) {
        view.requestFocus()
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(view, 1)
    }

    fun killProcess(){
        DLog.trace()
        DTelemetry.flashAll()
        try {
            Process.killProcess(Process.myPid())
        }catch (e: Exception){
            DLog.trace()
        }
    }

    fun getHoursSpent(strDate: String?): Int {
        // Integer.MAX_VALUE covers a null, unparseable, future or non-positive date, so each of
        // these compares above any real count of elapsed hours.
        if (strDate == null) return Integer.MAX_VALUE
        try {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
            // The pattern has no zone field, so the text is read as UTC rather than as device
            // local time.
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            val date = formatter.parse(strDate)
            val word_date = date.time
            val now = System.currentTimeMillis() // get milliseconds since epoch
            if (word_date > now || word_date <= 0) {
                return Integer.MAX_VALUE
            }
            // Integer division truncates, so 5,400,000 ms gives 1.
            return ((now - word_date) / HOUR_MILLIS).toInt()
        } catch (e: Exception) {
            DTelemetry.exception(e)
            e.printStackTrace()
            return Integer.MAX_VALUE
        }

    }

    val isDebug: Boolean
        get() = false

    fun setVisisbiltyWithAutoDismiss(view:View, visibility: Int) {
        // Only GONE fades out at once; any other value, INVISIBLE included, fades the view in and
        // schedules a fade-out 5000 ms later.
        if (visibility == View.GONE){
            DAnimation.doFadeOutAnimation(view)
            return
        }
        DAnimation.doFadeInAnimation(view)
        DThread.runOnUiThreadWithDelay({
            DAnimation.doFadeOutAnimation(view)
        }, 5000)
    }

    fun getDisplayWidthHeight(context: Context): DisplayMetrics {
        val metrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
        return metrics
    }

    /**
     * Each character is XORed with the key character at i modulo the key length, so the key
     * repeats; running it again with the same key restores the input. A non-empty input needs a
     * non-empty key.
     */
    fun XORencryptDecrypt(input: String, key: String): String {
        val output = StringBuilder()
        val len = input.length
        for (i in 0 until len) {
            output.append((input[i].toInt() xor key[i % key.length].toInt()).toChar())
        }
        return output.toString()
    }


    fun getAndroidVersion(): String {
        val release = Build.VERSION.RELEASE
        val sdkVersion = Build.VERSION.SDK_INT
        return "Android SDK: $sdkVersion ($release)"
    }

    /**
     * Built anew on each call, taking the version text from version(context) and the SDK text from
     * getAndroidVersion.
     */
    fun getDeviceInfo(context: Context): Map<String, String> =
            mapOf(
                    "type" to "launch",
                    "app_id" to context.packageName,
                    "app_version" to version(context),
                    "device_os" to "Android",
                    "device_id" to getSerial(),
                    "device_api" to getAndroidVersion(),
                    "device" to Build.DEVICE,
                    "model" to Build.MODEL,
                    "product" to Build.PRODUCT
            )




}
