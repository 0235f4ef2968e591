/*
 * Reads and writes a config flag for the finished first run, and only the string "1" counts as
 * done.
 */
package `in`.belriren.d

import android.content.Context

object DFirstBoot {

    fun isFirstBoot(context:Context) : Boolean {
        return DAppConfig.getGKString(DGK.GK_IS_FIRST_BOOT_DONE, "0") != "1"
    }
    fun markFirstBootComplete(context:Context) : Boolean {
        DAppConfig.setGkString(context,DGK.GK_IS_FIRST_BOOT_DONE, "1")
        return true
    }
}
