/*
 * Turns a device shake into a bug-report prompt by driving the ShakeDetector library from
 * component lifecycle callbacks: create registers the listener, resume and pause start and stop
 * sensing, and destroy releases it. On a shake it shows the report dialog with fixed issue
 * choices, then notifies subscribers with null.
 */
package `in`.belriren.d

import android.app.Activity
import android.content.Context

import com.github.tbouron.shakedetector.library.ShakeDetector

import java.lang.ref.WeakReference

object DShakeDetector: DCallback<Any?>() {
    override fun onComponentCreate(context: Context) {
        ShakeDetector.create(context, object: ShakeDetector.OnShakeListener {
            override fun OnShake() {
                DDialog.showReportBugDialog(WeakReference(context as Activity), arrayListOf(
                    "FM Channel is not working",
                    "Missing FM Channel",
                    "UI bugs in the app",
                    "Music is not playing in background",
                    "App functionality is broken.",
                    "I would like to add new FM",
                    "I found other issues."
                ))
                DShakeDetector.notify(null)

            }

        })
    }

    override fun onComponentResume(context: Context) {
        ShakeDetector.start()
    }

    override fun onComponentPause(context: Context) {
        ShakeDetector.stop()
    }

    override fun onComponentDestroy(context: Context) {
        ShakeDetector.destroy()
    }


}
