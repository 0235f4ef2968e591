/*
 * Runs queued work on a background thread and passes each request's id extra to
 * DAlarmManager.callback. enqueueWork is the entry point and packs the id into the intent.
 */
package `in`.belriren.d

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService

/**
 * Actual service that runs when the alarm fires
 *
 * Started with ScheduledService.enqueueWork(context, id)
 */
class ScheduledService : JobIntentService(){
    override fun onCreate() {
        super.onCreate()
        DLog.trace()
    }

    override fun onDestroy() {
        DLog.trace()
        super.onDestroy()
    }

    override fun onHandleWork(intent: Intent) {
        DLog.trace()
        DLog.d("I ran!")

        // With no callback set, the work finishes without doing anything.
        DAlarmManager.callback?.let { fn->
            val operationId = intent.getStringExtra("id")

            fn(operationId)
        }
    }

    companion object {
        /**
         * Every request uses this same job id.
         */
        private var UNIQUE_JOB_ID = 1337


        internal fun enqueueWork(context: Context, id:String) {
            enqueueWork(
                context,
                ScheduledService::class.java,
                UNIQUE_JOB_ID,
                Intent(context, ScheduledService::class.java).putExtra("id", id)
            )
        }
    }

}
