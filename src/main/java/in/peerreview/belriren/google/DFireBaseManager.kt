/*
 * Registers this app install for push messages. On component creation it initializes Firebase,
 * asks for the instance id asynchronously, and posts the resulting token to
 * PUSH_NOTIFICATION_ENDPOINT. Because it is a singleton DCallback, DFireBaseMessagingService
 * reuses sendRegistrationToServer for refreshed tokens. The service also passes each received
 * message to notify as a Payload.
 */
package `in`.peerreview.belriren.google

import android.content.Context

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import `in`.belriren.d.DApplication
import `in`.belriren.d.DCallback
import `in`.belriren.d.DLog
import `in`.belriren.d.DNetwork

import org.json.JSONObject

object DFireBaseManager : DCallback<Any>() {


    override fun onComponentCreate(context: Context) {
        super.onComponentCreate(context)
        // Firebase has to be initialized before FirebaseInstanceId.getInstance is used on the next
        // line.
        FirebaseApp.initializeApp(context)
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                    override fun onComplete(task: Task<InstanceIdResult>) {
                        // A failed lookup is only logged; nothing here retries the request.
                        if (!task.isSuccessful) {
                            DLog.d("getInstanceId failed " + task.exception)
                            return
                        }
                        val token = task.result?.token
                        DLog.d("Firebase Token is:" + token)
                        sendRegistrationToServer(token)
                    }
                })

    }


    fun sendRegistrationToServer(token: String?) {
        DLog.trace(token)
        // Posts os, app id (the package name) and token as a map, so a null token is sent as the
        // text "null" through toString. Every callback only logs.
        DNetwork.post(
            PUSH_NOTIFICATION_ENDPOINT,
            hashMapOf("os" to "android", "app_id" to DApplication.appContext.packageName, "token" to token.toString()),
            object : DNetwork.Callback {
                override fun onBeforeSend() {
                    DLog.i("FIREBASE: Try register app in backend")
                }

                override fun onSuccess(obj: JSONObject) {
                    DLog.i("FIREBASE: registration success")
                }

                override fun onError(msg: String) {
                    DLog.e("FIREBASE: registration failed $msg")
                }

                override fun onComplete() {

                }

            })
    }

    /**
     * Handed to notify by the messaging service; any field can be null.
     */
    data class Payload(val title: String?, val body: String?, val push_noti_id: String?)
}
