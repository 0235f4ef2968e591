/*
 * Turns a deep-link URL into a local broadcast and, while the component is resumed, hands received
 * broadcasts to the DActivity's navigation. The activity is held weakly from create until destroy,
 * and the receiver is registered on resume and unregistered on pause.
 */
package `in`.belriren.d

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.lang.ref.WeakReference

object DDeepLink : DHasLifeCycle {

    var contextReference: WeakReference<Context>? = null

    override fun onComponentCreate(context: Context) {
        contextReference = WeakReference(context)
    }

    override fun onComponentResume(context: Context) {
        DLocalBroadcast.registerLocalReceiver(dLocalrecv)
    }

    override fun onComponentPause(context: Context) {
        DLocalBroadcast.unregisterLocalReceiver(dLocalrecv)
    }

    override fun onComponentDestroy(context: Context) {
        contextReference = null
    }

    private val dLocalrecv = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            (contextReference?.get() as DActivity).navigation?.handleIntent(intent)
        }
    }

    fun openDeepLink(url: String) {
        DLog.trace(url)
        try {
            val uri = Uri.parse(url)
            val intent = Intent(DLocalBroadcast.ACTION_CMD)
                .putExtra("pane", uri.host)
                .putExtra("target", uri.getQueryParameter("id"))
            DLocalBroadcast.sendLocalBroadcast(intent)
        } catch (e: Exception) {
            DTelemetry.exception(e)
        }
    }
}
