/*
 * Declares four lifecycle callbacks that components implement, each receiving a Context.
 */
package `in`.belriren.d

import android.content.Context

interface DHasLifeCycle {

    fun onComponentCreate(c: Context)
    fun onComponentResume(c: Context)
    fun onComponentPause(c: Context)
    fun onComponentDestroy(c: Context)

}
