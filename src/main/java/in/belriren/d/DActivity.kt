/*
 * Base activity that fixes one startup and teardown sequence for subclasses. onCreate sets up back
 * navigation, theme, layout and a list of lifecycle components, then starts telemetry, network
 * watching, app config and locale before it calls onBootStart. Each resume and pause is forwarded
 * to those components, and the telemetry timer and network receiver are started and stopped in
 * pairs. Intents reach handleIntent and the navigation both on resume and in onNewIntent, while
 * back presses and key events go through the navigation and the onKeyEvent listeners.
 */
package `in`.belriren.d

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.view.KeyEvent
import android.view.Window
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference

/**
 * The intent for launch will be checked in @sample onResume
 * */
abstract class DActivity : AppCompatActivity() {
    var mIntent: Intent? = null
    private var startTime: Long = 0
    var navigation: DSameViewNavigation? = null
    /**
     * Final, so subclasses react to back presses through onCommonBackPressed, which the navigation
     * calls; until onCreate assigns navigation, a back press does nothing.
     */
    final override fun onBackPressed() {
        if (navigation != null)
            navigation!!.onBackPressed()
    }

    abstract fun onBeforeRenderingUI()
    abstract fun onAfterRenderingUI()
    abstract fun onCommonBackPressed(isLastStack: Boolean)
    private val lifeCycles: ArrayList<DHasLifeCycle> = arrayListOf()
    abstract fun handleIntent(i: Intent)
    abstract fun getLifeCycleList(): Collection<DHasLifeCycle>

    @get:LayoutRes
    abstract val resorceLayout: Int
    abstract fun onBootStart()
    /**
     * Listeners run for every key-down in onKeyDown; they cannot consume the event, which still
     * goes on to the default handling.
     */
    val onKeyEvent = arrayListOf<(KeyEvent) -> Unit>()
    final override fun onCreate(savedInstanceState: Bundle?) {
        DLog.trace()
        super.onCreate(savedInstanceState)
        navigation = DSameViewNavigation(this) { isLast -> onCommonBackPressed(isLast) }
        onBeforeRenderingUI()
        DTheme.applyThemeOnActivity(this)
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(resorceLayout)
        initLifeCycle()
        // Components get onComponentCreate in list order, after setContentView, so the layout is
        // already in place.
        lifeCycles.forEach { it.onComponentCreate(this@DActivity) }
        DTelemetry.init(this)
        DNetworkReceiver.init(this)
        // Registered before DAppConfig.init, so any refresh from then on can prompt an upgrade.
        DAppConfig.onRefreshCb.add {
            if (DAppConfig.needUpgrade())
                showUpgradeDialog()
        }
        DAppConfig.init()
        onAfterRenderingUI()
        LocaleHelper.init(this)
        onBootStart()
        DLog.markEnd()
    }

    private fun initLifeCycle() {
        // Subclass components come first, then the shared singletons; this order is the order of
        // every lifecycle callback.
        lifeCycles.addAll(getLifeCycleList())
        lifeCycles.add(DStorage)
        lifeCycles.add(DAppConfig)
        lifeCycles.add(DTelemetry)
        if (DUtils.isDebug)
            lifeCycles.add(DShakeDetector)
    }

    protected override fun onDestroy() {
        lifeCycles.forEach { it.onComponentDestroy(this) }
        LocaleHelper.onDestroy()
        super.onDestroy()
    }

    override fun onPostCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        DLog.trace()
        super.onPostCreate(savedInstanceState, persistentState)
    }

    private fun showUpgradeDialog() {
        DNeedUpgrade.showVersionUpdateAsDialog(this) {}
    }

    protected override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped through LocaleHelper with the configured default language
        // before the activity uses it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase, DApplication.sAppConfig.defaultLang))
    }

    @CallSuper
    override fun onResume() {
        DLog.trace()
        super.onResume()
        lifeCycles.forEach { it.onComponentResume(this@DActivity) }
        // The timer is keyed by class name; onPause ends it with the same key, so each pair
        // measures one visible period.
        DTelemetry.timeitStart(javaClass.name)
        startTime = System.currentTimeMillis()
        DNetworkReceiver.registerOnResume(this)
        // The current intent is dispatched on every resume, so handleIntent must tolerate seeing
        // the same intent more than once.
        notifyHandleIntent(intent)
        if (DAppConfig.needUpgrade())
            showUpgradeDialog()
    }

    private fun printIntent(intent: Intent) {
        DLog.d("============================================================================")
        DLog.d("EXTRA: " + intent.extras)
        DLog.d("ACTION: " + intent.action)
    }

    @CallSuper
    override fun onPause() {
        DLog.trace()
        DNetworkReceiver.unregisterOnPause(this)
        DTelemetry.timeitEnd(javaClass.name)
        lifeCycles.forEach { it.onComponentPause(this@DActivity) }
        super.onPause()
    }

    /**
     * The new intent replaces the launch intent, so the next onResume handles this one again, not
     * the original launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        notifyHandleIntent(intent)
    }

    private fun notifyHandleIntent(intent: Intent?) {
        if (intent != null) {
            printIntent(intent)
            handleIntent(intent)
            navigation?.handleIntent(intent)
        }
        mIntent = null
    }

    fun isStoragePermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
                DLog.d("Permission is granted")
                true
            } else {
                DDialog.showToast(WeakReference(this), R.string.need_permission)
                // Request code 1 routes the answer to onRequestPermissionsResult; false is
                // returned at once, so callers must retry after the user answers.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 1
                )
                false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            DLog.d("Permission is granted")
            true
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        DLog.trace()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read; an empty array, as when the request is cancelled, is
        // ignored.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            DLog.d("Permission: " + permissions[0] + "was " + grantResults[0])
        }
    }

    fun closeApp() {
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        DLog.trace()
        onKeyEvent.forEach { it.invoke(event) }
        return super.onKeyDown(keyCode, event)
    }
}
