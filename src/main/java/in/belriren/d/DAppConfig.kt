/*
 * Keeps app-wide key/value settings in a singleton: an in-memory map sits in front of
 * SharedPreferences, and fetchAndStore loads a remote list into both, then checks the minimum
 * version and runs refresh callbacks on the UI thread. passContext must come before
 * validateMinVersion, which dereferences mConfig. While mContext is null, reads return null and
 * writes do nothing.
 */
package `in`.belriren.d

import android.content.Context

object DAppConfig : DHasLifeCycle {
    var mConfig : DApplication.AppConfig? = null
    var mContext : Context? = null
    /**
     * Only ever set to true and never reset, so once flagged it stays set for the life of the
     * process.
     */
    private var mShouldNeedUpgrade = false
    /**
     * These run after each non-empty fetch and are cleared in onComponentDestroy.
     */
    var onRefreshCb = ArrayList<()->Unit>()
    var mGkCache = HashMap<String, String?>()
    val simplestore = DSimpleStore<GkItem>()
    var mUpgradeInfo = ""

    fun passContext(context: Context, config: DApplication.AppConfig) {
        DLog.trace()
        mConfig = config
        mContext = context
    }

    fun init() {
        DLog.trace()
        fetchAndStore()
    }

    override fun onComponentCreate(context: Context) {
        DLog.trace()
        mContext = context
    }

    override fun onComponentResume(context: Context) {
        DLog.trace()
    }

    override fun onComponentPause(context: Context) {
        DLog.trace()
    }

    override fun onComponentDestroy(context: Context) {
        // After this, reads return null until onComponentCreate supplies a context again.
        onRefreshCb.clear()
        mContext = null
    }

    fun clearGk() {
        mGkCache.clear()
        fetchAndStore()
    }

    internal fun setGkStringInternal(key: String, value: String) {
        // Without a context even the in-memory cache is left untouched.
        if (mContext == null)
            return
        mGkCache[key] = value
        DLog.i("Setting GK for key $key with value $value")
        val sp = DPreferences.getSharedPreferences(mContext!!)
        // apply() writes asynchronously, so the cache entry set above is what serves the next
        // read.
        sp.edit().putString(key, value).apply()
    }

    fun getGKString(key: DGK, defValue: String="") : String? {
        return getGKStringInternal(key.string, defValue)
    }

    fun setGkString(context: Context?, key: DGK, value: String) =
        setGkStringInternal(key.string, value)

    private fun getGKStringInternal(key: String, defValue: String?="") : String? {
        if (mContext == null)
            return null
        // A cached null counts as a miss, and values read from preferences are not put into the
        // cache.
        if (mGkCache.contains(key) && mGkCache[key] != null)
            return mGkCache[key]!!
        val sp = DPreferences.getSharedPreferences(mContext!!)
        val v = sp.getString(key, defValue)
        DLog.i("Getting GK for key $key which returns $v")
        return v
    }

    fun needUpgrade() = mShouldNeedUpgrade

    private fun fetchAndStore() {
        simplestore.fetchRemoteList(
            "https://api.example/api/gk?app_id=${DApplication.sAppConfig.APPLICATION_ID}",
            GkItem::class.java,
            { it ->
                if (it.isNotEmpty()) {
                    DLog.trace("We found ${it.size} items")
                    it.forEach {
                        DLog.i("=====>    Setting Gk for key ${it.gk_name} to ${it.gk_value}   <======")
                        mGkCache[it.gk_name] = it.gk_value
                        setGkStringInternal(it.gk_name, it.gk_value)
                    }

                    DLog.trace("GK Items ${it.size} Updated!!!")

                    // This runs after the loop so the check sees the freshly fetched minimum
                    // version.
                    validateMinVersion()

                    DThread.runOnUiThread {
                        for (cb in onRefreshCb) {
                            cb.invoke()
                        }
                    }
                } else {
                    DLog.trace("No item found")
                    // An empty list changes nothing and fires no callbacks.
                    DTelemetry.markThisPointAsException("Not able to find any GkConfig")
                }
            },
            { it->
                DLog.e(it)
            })
    }

    internal fun validateMinVersion() {
        val gkString = getGKString(DGK.GK_MIN_VERSION, "")
        // A missing min-version GK yields 10000, an unparsable one 1000
        val curVersion = if (gkString.isNullOrEmpty()) 10000 else (gkString.toIntOrNull() ?: 1000)
        mUpgradeInfo = "Latest version: ${curVersion}, installed : ${mConfig!!.VERSION_CODE}"
        DLog.d(mUpgradeInfo)
        // For example, a remote "42" with VERSION_CODE 40 flags an upgrade, while "40" does not.
        if (curVersion > mConfig!!.VERSION_CODE) {
            mShouldNeedUpgrade = true
        }
    }

    /**
     * Only the exact string "1" is true; "true" or a null read gives false.
     */
    fun getGkBoolean(key: DGK, defValue: String = "0") =
        getGKString(key, defValue) == "1"

    fun setGkBoolean(context: Context, key: DGK, value: Boolean) =
        setGkString(context, key, if (value) "1" else "0")

    fun setGkInt(context: Context, key: DGK, value: Int) =
        setGkString(context, key, value.toString())

    fun getGKInt(key: DGK, defValue: Int) : Int {
        try {
            // A null read fails at !! and text like "abc" fails in toInt; both are caught and
            // reported, and defValue is returned.
            return getGKString(key, "" + defValue)?.toInt()!!
        } catch (e: Exception) {
            DLog.ex(e)
            DTelemetry.exception(e)
        }
        return defValue
    }

    /**
     * Only gk_name and gk_value are read here.
     */
    data class GkItem(val _id: String, val gk_name: String, val gk_value: String, val gk_type: String)
}
