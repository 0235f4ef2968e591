/*
 * Routes in-app broadcasts through LocalBroadcastManager on the application context. It keeps its
 * own set of registered receivers so that a second registration, or an unregistration of an
 * unknown receiver, is caught by DAssert. Every registered filter also accepts ACTION_CMD and
 * ACTION_VIEW, so each command broadcast reaches all registered receivers.
 */
package `in`.belriren.d

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

object DLocalBroadcast {

    /**
     * The first character is capitalized, giving "ACTION_In.belriren.d.DLocalBroadcast".
     */
    val ACTION_CMD = "ACTION_"+this::class.java.name.capitalize()
    val receiverSet = HashSet<BroadcastReceiver>()


    fun registerLocalReceiver(receiver: BroadcastReceiver, filter: IntentFilter?=null){
        DLog.trace()
        DAssert.verifyElseCrash(!receiverSet.contains(receiver), "Uplicate insert")
        receiverSet.add(receiver)

        // A caller's filter is changed in place, not copied.
        val f = filter ?: IntentFilter()
        f.addAction(ACTION_CMD)
        f.addAction(Intent.ACTION_VIEW)
        LocalBroadcastManager.getInstance(DApplication.appContext).registerReceiver(receiver, f)
    }

    fun unregisterLocalReceiver(receiver: BroadcastReceiver) {
        DLog.trace()
        DAssert.verifyElseCrash(receiverSet.contains(receiver), "Uplicate insert")
        LocalBroadcastManager.getInstance(DApplication.appContext).unregisterReceiver(receiver)
        receiverSet.remove(receiver)
    }

    fun sendLocalBroadcast(intent: Intent){
        DLog.trace()
        LocalBroadcastManager.getInstance(DApplication.appContext).sendBroadcast(intent)
    }

    /**
     * Receivers read the command back from the Int extra "CMD".
     */
    fun makeCmdIntent(cmd: Int): Intent {
        return Intent(ACTION_CMD).putExtra("CMD", cmd)
    }

    /**
     * Same as sendLocalBroadcast(makeCmdIntent(cmd)), plus the command value in the trace log.
     */
    fun sendCMDLocalBroadcast(cmd: Int) {
        DLog.trace("$cmd")
        LocalBroadcastManager.getInstance(DApplication.appContext).sendBroadcast(makeCmdIntent(cmd))
    }
}
