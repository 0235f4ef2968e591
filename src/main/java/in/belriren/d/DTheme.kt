/*
 * Gives an activity the app theme; call it before views are inflated.
 */
package `in`.belriren.d

import android.app.Activity

object DTheme {
    fun applyThemeOnActivity(activity: Activity) = activity.setTheme(R.style.AppTheme)
}
