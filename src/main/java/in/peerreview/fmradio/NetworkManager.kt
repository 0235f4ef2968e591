/*
 * Keeps the app's radio station catalogue and turns it into category lists and per-category
 * playlists. processBoot and fetchData load the stations into radioList through DSimpleStore and
 * unshown action classes. processAndBuildCache then rebuilds mCategoriesMap, mPlayListMap and
 * mTagList from radioList, recentList and febList, after checking DThread.isAppThread(). The
 * report and favourite calls send GET requests to SERVER_ENDPOINT, change recentList or febList,
 * and trigger a background rebuild. Listeners in mOnMainListRebuildCB run on the UI thread and are
 * dropped on destroy. Callers that arrive before any data is loaded are queued in
 * mPendingExecutionList.
 */
package `in`.peerreview.fmradio

import android.app.Activity
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import `in`.belriren.android.utils.new_.MediaPlayerClient
import `in`.belriren.d.DApplication
import `in`.belriren.d.DAssert
import `in`.belriren.d.DCONST
import `in`.belriren.d.DDialog
import `in`.belriren.d.DEffectiveListMap
import `in`.belriren.d.DHasLifeCycle
import `in`.belriren.d.DLog
import `in`.belriren.d.DNetwork
import `in`.belriren.d.DPlayItem
import `in`.belriren.d.DSimpleStore
import `in`.belriren.d.DTelemetry
import `in`.belriren.d.DThread
import `in`.belriren.d.DUtils
import `in`.belriren.d.IdEntry
import kotlinx.serialization.ImplicitReflectionSerializer
import kotlinx.serialization.Serializable
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList

object NetworkManager : DHasLifeCycle {
    val mOnMainListRebuildCB = arrayListOf<() -> Unit>()
    val mOnTagListRebuildCB = arrayListOf<() -> Unit>()
    var conextRef: WeakReference<Context>? = null

    /**
     * Base for every request URL built here: find, increment, rankup and rankdown.
     */
    private var SERVER_ENDPOINT = "http://radio-api.example/api/nodel_radiohunt"

    /**
     * recentList and febList are created with 10 and radioList without an argument. Their
     * getList() lists are used directly as category entries, so the recent and favourite
     * categories share these lists.
     */
    var recentList = DEffectiveListMap<Radio>(10)
    var febList = DEffectiveListMap<Radio>(10)
    var radioList = DEffectiveListMap<Radio>()

    /**
     * These three keys are empty until mayBuildFixedList first reads them from string resources.
     */
    var mNewChannelKey: String = ""
    var mRecentChannelKey: String = ""
    var mFabChannelKey: String = ""

    /**
     * Insertion order is kept, so the fixed new, recent and favourite categories come before the
     * hash-tag categories. The hash-tag categories follow in the order their tag is first seen.
     */
    var mCategoriesMap = Collections.synchronizedMap(LinkedHashMap<String, CategoryHolder>())
    /**
     * Replaced by a fresh copy of mCategoriesMap.values on every rebuild, so a list handed out
     * earlier keeps the old categories.
     */
    var mTagList: ArrayList<CategoryHolder> = arrayListOf()

    /**
     * Copy-on-write, so entries can be added while the list is being walked on another thread.
     */
    var mPendingExecutionList: CopyOnWriteArrayList<PendingExecutionItem> = CopyOnWriteArrayList()

    /**
     * Keyed by the lower-cased category display name, and filled alongside mCategoriesMap.
     */
    var mPlayListMap = Collections.synchronizedMap(HashMap<String, ArrayList<DPlayItem>>())


    /**
     * Callback for ensureExecuteAfterLoad: it gets the resolved Radio, or an error message when
     * the id is unknown.
     */
    interface PendingExecution {
        fun onError(msg: String)
        fun onSuccess(radio: Radio)
    }

    init {
        DLog.d("URL:$SERVER_ENDPOINT")

        // Every player callback, whatever its argument, reruns the main-list listeners on the UI
        // thread.
        MediaPlayerClient.unifiedPlayer.addAppCallback { _: Any? ->
            DThread.runOnUiThread { mOnMainListRebuildCB.forEach { it() } }
        }
        MediaPlayerClient.unifiedPlayer.addAppCallback(PlayerStateListener)
    }


    override fun onComponentCreate(context: Context) {
        conextRef = WeakReference(context)
        DLog.trace()
    }

    override fun onComponentResume(context: Context) {
        DLog.trace()
    }

    override fun onComponentPause(context: Context) {
        DLog.trace()
    }

    /**
     * Clearing the listener lists stops the lambdas of a destroyed screen from being kept and
     * called.
     */
    override fun onComponentDestroy(context: Context) {
        DLog.trace()
        mOnMainListRebuildCB.clear()
        mOnTagListRebuildCB.clear()
        conextRef = null
    }


    @ImplicitReflectionSerializer
    fun processBoot(onSuccess: () -> Unit, onFail: () -> Unit) {
        // Runs LoadCachesAction on a background thread, then hands over to CacheOrFetchAction with
        // the caller's success and failure callbacks.
        DThread.runOnBackground({ LoadCachesAction() }, CacheOrFetchAction(onSuccess, onFail))

    }


    /**
     * Adds a hash_tag=in:<value> filter only when BuildVariation.getLangSupported() is non-empty.
     * For "x" the URL ends "&_limit=5000&hash_tag=in:x".
     */
    val dateFetchUrl: String
        get() {
            val allowedHashTag = BuildVariation.getLangSupported()
            if (allowedHashTag.isEmpty())
                return SERVER_ENDPOINT + "/find?status=active&_limit=5000"
            else
                return SERVER_ENDPOINT + "/find?status=active&_limit=5000&hash_tag=in:" + allowedHashTag
        }

    /**
     * The result is delivered only through the two handler objects. Both callbacks are optional
     * and are passed to the handlers as given.
     */
    fun fetchData(onSuccess: (() -> Unit)? = null, onFail: (() -> Unit)? = null) {
        DLog.trace(dateFetchUrl)

        val simpleStore = DSimpleStore<Radio>()
        simpleStore.fetchRemoteList(dateFetchUrl,
                Radio::class.java,
                FetchDataSuccessHandler(onSuccess),
                FetchDataFailureHandler(onFail),
                false
        )
    }


    /**
     * MutableList.sortBy is stable, so the second sort wins and rank only breaks ties. Nulls count
     * as 0. A(rank 3, success 5), B(rank 9, success 5) and C(rank 1, success 7) become B, A, C
     * after the first sort and C, B, A after the second.
     */
    private fun sortByCountAndRand(list: List<Radio>): List<Radio> {
        val mutList = list.toMutableList()
        if (mutList.size > 1)
            mutList.sortBy { -(it.rank ?: 0) }

        if (mutList.size > 1)
            mutList.sortBy { -(it.count_success ?: 0) }

        return mutList
    }

    /**
     * Both maps are cleared first, so a station removed on the server drops out of every category
     * and playlist on the next rebuild.
     */
    internal fun processAndBuildCache() {
        DAssert.verifyElseCrash(DThread.isAppThread(), DCONST.CRASH_WRONG_THREAD.name)

        //Clear pervious data
        mCategoriesMap.clear()
        mPlayListMap.clear()

        /*Setup data from receive list*/
        radioList.list.forEach {
            // Recomputes the derived fields (is_new, is_livetv, subtitle, is_live) before any
            // grouping reads them.
            it.process()
            recentList.update(it)
            febList.update(it)
        }
        // It also runs before the hash-tag loop, so the fixed categories take the first places in
        // the ordered map.
        mayBuildFixedList() //Must be called after recent and fav gets loaded

        /*Build hash tag*/
        radioList.list.forEach {
            // Only the first hash tag places a station; stations without tags join no tag
            // category.
            val firstHashTag = it.hash_tag?.asSequence()?.firstOrNull()
            if (firstHashTag != null) {
                // Lower-casing merges "Hindi" and "hindi" into one category. Its display name is
                // the spelling seen first.
                var fieldName = firstHashTag.toLowerCase()

                if (!mCategoriesMap.containsKey(fieldName))
                    mCategoriesMap.put(fieldName, CategoryHolder(firstHashTag, false, mutableListOf()))

                mCategoriesMap.get(fieldName)?.entry?.add(it)
            }
        }

        /*Sort entries of each category*/
        mCategoriesMap.values.forEach {
            // The sorted copy is written back into the same list, so anything already holding
            // it.entry sees the new order. The recent and favourite categories hold recentList's
            // and febList's own lists, which keep their newest-first order.
            if (it.entry === recentList.getList() || it.entry === febList.getList()) return@forEach
            val listInCat = sortByCountAndRand(it.entry)
            it.entry.clear()
            it.entry.addAll(listInCat)
        }

        /*Build play cache datastr*/
        mCategoriesMap.values.forEach {
            // Each DPlayItem carries the lower-cased key as its third argument, tying the item to
            // this playlist.
            val key = it.name.toLowerCase()
            mPlayListMap.put(key, ArrayList())
            for (item in it.entry) {
                mPlayListMap.get(key)?.add(DPlayItem(item._id, item.name, key, item.url))
            }
        }

        //populate tags
        mTagList = ArrayList(mCategoriesMap.values)

        DLog.d("CategoryHolder build completed")

        // Posted only after all three structures are rebuilt, so the notifier sees a complete set.
        DThread.runOnUiThread(ProcessAndBuildCacheNotifier)

        //exuecute pending job
        this.notifyPendingExecution()
    }


    /**
     * Display names are read from resources on every rebuild, so the keys follow the current
     * locale.
     */
    private fun mayBuildFixedList() {
        run {
            with(DApplication.appContext.resources) {
                mNewChannelKey = getString(R.string.new_channels)
            }
            // A filtered copy, so the new category is independent of radioList. It is added only
            // when at least one station has is_new set.
            val list = radioList.getList().filter { it.is_new }.toMutableList()
            if (list.size > 0)
                mCategoriesMap.put(mNewChannelKey, CategoryHolder(mNewChannelKey, false, list))
        }

        run {
            with(DApplication.appContext.resources) {
                mRecentChannelKey = getString(R.string.recent_played)
            }
            val key = mRecentChannelKey.toLowerCase()
            // The recent category is always added. When empty it carries the no_recent_item texts
            // as its error title and subtitle.
            if (!recentList.getList().isNullOrEmpty())
                mCategoriesMap.put(key, CategoryHolder(mRecentChannelKey, false, recentList.getList()))
            else
                mCategoriesMap.put(key, CategoryHolder(mRecentChannelKey, false, recentList.getList(), R.string.no_recent_item, R.string.no_recent_item_help))

        }

        run {
            with(DApplication.appContext.resources) {
                mFabChannelKey = getString(R.string.feb_played)
            }
            val key = mFabChannelKey.toLowerCase()

            // As with recent, an empty favourite list still gets a category, with the no_feb_item
            // texts.
            if (!febList.getList().isNullOrEmpty()) {
                febList.getList().forEach {
                    //multiple set, but avoid check
                    it.is_fev = true
                }
                mCategoriesMap.put(key, CategoryHolder(mFabChannelKey, false, febList.getList()))
            } else
                mCategoriesMap.put(key, CategoryHolder(mFabChannelKey, false, febList.getList(), R.string.no_feb_item, R.string.no_feb_item_help))
        }
    }

    /**
     * Sends the request with no callback and does not look at the result.
     */
    fun markHit(id: String, type: String) {
        val url = "$SERVER_ENDPOINT/increment?id=$id&_field=$type"
        DNetwork.get(url, null)
    }

    /**
     * Both counters move on the server even for an id missing from radioList. Telemetry is sent
     * only when the station is found locally.
     */
    fun reportSuccess(id: String) {
        markHit(id, "count_success")
        val url = "$SERVER_ENDPOINT/rankup?id=$id&_field=rank"
        DNetwork.get(url, null)

        radioList.getRefObj(id)?.let {
            DTelemetry.action("TELEMETRY_PLAYER_SUCCESS", hashMapOf("fm_id" to it._id, "url" to it.url))
        }
    }

    /**
     * Mirrors reportSuccess, using count_error and rankdown.
     */
    fun reportError(id: String) {
        markHit(id, "count_error")
        val url = "$SERVER_ENDPOINT/rankdown?id=$id&_field=rank"
        DNetwork.get(url, null)

        radioList.getRefObj(id)?.let {
            DTelemetry.action("TELEMETRY_PLAYER_ERROR", hashMapOf("fm_id" to it._id, "url" to it.url))
        }
    }

    fun reportTry(id: String) {
        markHit(id, "count_click")

        radioList.getRefObj(id)?.let {
            DTelemetry.action("TELEMETRY_PLAYER_TRY", hashMapOf("fm_id" to it._id, "url" to it.url))

            // insertAtFront reports whether recentList changed. Only then are listeners told and
            // the cache rebuilt and saved in the background, followed by
            // ReportTryTagRebuildAction.
            if (recentList.insertAtFront(it)) {
                //something has been changed, good time to notify subscription
                DThread.runOnUiThread { mOnMainListRebuildCB.forEach { callback -> callback() } }
                DThread.runOnBackground({ processAndBuildCache(); ReportTrySaveRecentAction() }, ReportTryTagRebuildAction)
            }
        }
    }

    /**
     * Toggles the favourite flag based on the station's current is_fev. The toast and cb run even
     * when febList did not change. For an unknown id nothing happens and cb is never called.
     */
    fun markFeb(id: String, context: Activity, cb: (Boolean) -> Unit) {
        var notify = false
        radioList.getRefObj(id)?.let {
            if (it.is_fev) {
                notify = febList.remove(it)
                it.is_fev = false
                DDialog.showToast(WeakReference(context), context.resources.getString(R.string.removed_from_fav))
                cb(false)
            } else {
                notify = febList.insertAtFront(it)
                it.is_fev = true
                DDialog.showToast(WeakReference(context), context.resources.getString(R.string.added_to_fav))
                cb(true)
            }
        }

        if (notify) {
            DThread.runOnBackground({ processAndBuildCache(); MarkFebSaveAction() }, MarkFebNotifyTagListeners)
            DThread.runOnUiThread { mOnMainListRebuildCB.forEach { it() } }
        }
    }

    /**
     * Returns the category's own mutable list, not a copy. It is null when the station is unknown,
     * has no tags, or its first tag has no category.
     */
    fun getSimilarItem(id: String): List<Radio>? {
        radioList.get(id)?.let {
            if (!it.hash_tag.isNullOrEmpty()) {
                val key = it.hash_tag[0].toLowerCase()
                if (mCategoriesMap.containsKey(key))
                    return mCategoriesMap.get(key)?.entry
            }
        }

        return null
    }

    val categoriesList: ArrayList<CategoryHolder>
        get() {
            return mTagList
        }

    /**
     * Builds a new holder on each call, with a fixed "Favorites" name over febList's live list.
     */
    val febTag: CategoryHolder
        get() = CategoryHolder("Favorites", false, febList.getList())

    /*
    * Runs right away when data is loaded, otherwise waits for the next load
    * */

    fun ensureExecuteAfterLoad(id: String, pendingExecution: NetworkManager.PendingExecution) {
        // Once loaded, the callback runs at once on the caller's thread. A loaded catalogue
        // without the id ends in onError.
        if (radioList.size() == 0)
            mPendingExecutionList.add(PendingExecutionItem(id, pendingExecution)) //Wait for load to happen
        else {
            val refObj = radioList.get(id)
            if (refObj != null)
                pendingExecution.onSuccess(refObj)
            else
                pendingExecution.onError("This Channel has been removed")
        }
    }

    private fun notifyPendingExecution() {
        // The queued items are handled by NotifyPendingExecutionAction on the UI thread.
        DThread.runOnUiThread(NotifyPendingExecutionAction)
    }

    data class PendingExecutionItem(val id: String, val pendingExecution: PendingExecution)

    /**
     * Serializable, so kotlinx.serialization matches these property names to the input fields. The
     * derived vars are filled later by process().
     */
    @Serializable
    data class Radio(
            override val _id: String,
            val url: String,
            val name: String,
            val ts_insert: String? = null,
            val img: String? = null,
            val count_click: Int? = null,
            val count_error: Int? = null,
            val count_success: Int? = null,
            val rank: Int? = null,
            val hash_tag: ArrayList<String>? = null,
            var is_fev: Boolean = false,
            var is_new: Boolean = false,
            var subtitle: String? = null,
            var is_live: Boolean? = true,
            var is_livetv:Boolean = false
    ) : Parcelable, IdEntry {

        /**
         * Example: rank 6, count_click null, hash_tag ["Hindi","livetv"] gives is_livetv true,
         * is_live true and subtitle "Hindi". Without tags the subtitle would be "0 plays". The
         * "livetv" check is exact and case-sensitive.
         */
        fun process() {
            //indicate new or not
            is_new = DUtils.getHoursSpent(ts_insert) <= 48

            //Check if its a live tv
            is_livetv = hash_tag?.contains("livetv") == true

            //subtitle
            subtitle = "${count_click ?: 0} plays"

            //indication of live
            is_live = rank != null && rank > 5

            //override sub title
            if (hash_tag != null && hash_tag.isNotEmpty())
                subtitle = hash_tag[0]
        }

        /**
         * Each nullable field is written as a presence flag of 1 or 0, followed by the value only
         * when present. The write order must match Creator.createFromParcel exactly.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(_id)
            parcel.writeString(url)
            parcel.writeString(name)
            parcel.writeString(ts_insert)
            parcel.writeString(img)
            if (count_click != null) {
                parcel.writeInt(1)
                parcel.writeInt(count_click)
            } else
                parcel.writeInt(0)

            if (count_error != null) {
                parcel.writeInt(1)
                parcel.writeInt(count_error)
            } else
                parcel.writeInt(0)

            if (count_success != null) {
                parcel.writeInt(1)
                parcel.writeInt(count_success)
            } else
                parcel.writeInt(0)


            if (rank != null) {
                parcel.writeInt(1)
                parcel.writeInt(rank)
            } else
                parcel.writeInt(0)

            if (hash_tag != null) {
                // hash_tag is written as the flag, then its size, then each tag.
                parcel.writeInt(1) //has value 
                parcel.writeInt(hash_tag.size)
                hash_tag.forEach { tag -> parcel.writeString(tag) }
            } else
                parcel.writeInt(0)

            parcel.writeInt(if (is_fev) 1 else 0)
            parcel.writeInt(if(is_new) 1 else 0)

            parcel.writeString(subtitle)
            // is_live is a nullable Boolean, so it takes a presence flag plus a 1 or 0 value.
            if(is_live != null) {
                parcel.writeInt(1)
                parcel.writeInt(if(is_live!!) 1 else 0)
            } else
                parcel.writeInt(0)

            parcel.writeInt(if(is_livetv) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        class Creator : Parcelable.Creator<Radio> {
            override fun createFromParcel(parcel: Parcel): Radio {
                // Reads fields in the same order writeToParcel wrote them, passed positionally to
                // the constructor. A null count_click was written as a single 0, so only the flag
                // is read and no value is consumed.
                return Radio(
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt() > 0) parcel.readInt() else null,
                        if (parcel.readInt() > 0) parcel.readInt() else null,
                        if (parcel.readInt() > 0) parcel.readInt() else null,
                        if (parcel.readInt() > 0) parcel.readInt() else null,
                        if (parcel.readInt() > 0) {
                            val size = parcel.readInt()
                            // The list is presized to the stored count, and exactly that many
                            // strings are read.
                            ArrayList<String>(size).apply { repeat(size) { add(parcel.readString()) } }
                        } else null,
                        parcel.readInt() > 0,
                        parcel.readInt() > 0,
                        parcel.readString(),
                        if (parcel.readInt() > 0) parcel.readInt() > 0 else null,
                        parcel.readInt() > 0)
            }

            override fun newArray(size: Int): Array<Radio?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Radio> = Creator()
        }
    }


    /*Entry holder tag*/
    data class CategoryHolder(val name: String, var isExpanded: Boolean,
                              val entry: MutableList<Radio>,
                              val errorTitle: Int? = null,
                              val errorSubtitle: Int? = null)
}
