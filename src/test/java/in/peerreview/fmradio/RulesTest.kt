/*
 * Robolectric tests of the rules beneath the app's jobs. They cover DEffectiveListMap ordering,
 * capacity and persistence; how NetworkManager builds categories; Radio flags and parceling;
 * DPlayListManager driven against a recording player; how DAppConfig parses GKs; DNetwork's
 * request guards and cache; BuildVariation's language filters; the time helpers; and the
 * navigation back stack. Most tests never start the activity, and AppHost.reset in the @Before
 * method clears the shared singletons between them. Stations come from radio(), which stamps a UTC
 * time a number of hours ago and gives them the tag list [tag, "india"].
 */
package `in`.peerreview.fmradio

import android.os.Parcel
import `in`.belriren.android.utils.DAndroidUtils
import `in`.belriren.d.DAbstructPlayer
import `in`.belriren.d.DAppConfig
import `in`.belriren.d.DApplication
import `in`.belriren.d.DEffectiveListMap
import `in`.belriren.d.DGK
import `in`.belriren.d.DLanguageSelection
import `in`.belriren.d.DNetwork
import `in`.belriren.d.DNetworkReceiver
import `in`.belriren.d.DPlayItem
import `in`.belriren.d.DPlayListManager
import `in`.belriren.d.DPreferences
import `in`.belriren.d.DStorage
import `in`.belriren.d.DUtils
import `in`.belriren.d.PLAYER_TYPE
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * The rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun reset() = AppHost.reset()

    /**
     * The default hoursAgo of 1000 makes a station old; a null tag leaves hash_tag null, so the
     * station falls into no category.
     */
    private fun radio(id: String, tag: String?, success: Int? = null, rank: Int? = null, hoursAgo: Long = 1000) =
        NetworkManager.Radio(id, "http://stream.example/$id.mp3", "Radio $id", utc(hoursAgo * 3_600_000),
            count_success = success, rank = rank, hash_tag = tag?.let { arrayListOf(it, "india") })

    /**
     * Formats the moment msAgo before now in UTC, in the pattern the app parses, with no zone
     * suffix; a negative msAgo gives a future time. A fresh SimpleDateFormat is built on each
     * call.
     */
    private fun utc(msAgo: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(System.currentTimeMillis() - msAgo))

    @Test
    fun listMapMovesToTheFrontKeepsItsCapacityAndSurvivesSaveAndLoad() {
        // With capacity 3, inserting a, b, c, d at the front leaves d, c, b: each insert pushes
        // older items back, and the oldest, a, falls off the tail.
        val map = DEffectiveListMap<NetworkManager.Radio>(3)
        listOf("a", "b", "c", "d").forEach { assertTrue(map.insertAtFront(radio(it, "x"))) }
        assertEquals(listOf("d", "c", "b"), map.list.map { it._id })
        // A new object with id b moves b to the front and returns true; passing the instance
        // already stored returns false, and the order stays b, d, c.
        assertTrue(map.insertAtFront(radio("b", "x")))
        assertFalse(map.insertAtFront(map["b"]!!))
        assertEquals(listOf("b", "d", "c"), map.list.map { it._id })
        // remove reports true only when an item with that id was present.
        assertTrue(map.remove(radio("d", "x")))
        assertFalse(map.remove(radio("zz", "x")))
        // update swaps in the new object under the same id, so c now carries the tag y.
        map.update(radio("c", "y"))
        assertEquals("y", map["c"]!!.hash_tag!![0])

        // save goes through DStorage, which buffers writes until onComponentPause flushes them,
        // hence the explicit pause and the wait.
        map.save("RULES_LIST")
        DStorage.onComponentPause(DApplication.appContext)
        assertTrue(AppHost.waitUntil { DStorage.read("RULES_LIST") != null })
        val loaded = DEffectiveListMap<NetworkManager.Radio>(3).apply { load("RULES_LIST") }
        // d was removed before the save, so only b and c come back, in their saved order.
        assertEquals(listOf("b", "c"), loaded.list.map { it._id })
    }

    @Test
    fun categoriesComeFromTheFirstTagSortedBySuccessThenRank() {
        // Rock, rock and ROCK group under the key rock, and the entries sort by count_success and
        // then rank, both descending: C (5, 5), B (5, 1), A (2, 9). D is two hours old, so it
        // lands in the new-channel category; E has no tag and lands nowhere.
        val radios = listOf(radio("A", "Rock", 2, 9), radio("B", "rock", 5, 1), radio("C", "ROCK", 5, 5),
            radio("D", "Pop", hoursAgo = 2), radio("E", null))
        NetworkManager.radioList.insertAll(radios, false)
        NetworkManager.recentList.insertAll(listOf(radios[0], radios[1]), false)
        NetworkManager.processAndBuildCache()
        // Building the cache leaves the recent list in the order it was inserted.
        assertEquals(listOf("A", "B"), NetworkManager.recentList.list.map { it._id })
        val rock = NetworkManager.mCategoriesMap["rock"]!!
        assertEquals("Rock", rock.name)
        assertEquals(listOf("C", "B", "A"), rock.entry.map { it._id })
        assertEquals(listOf("C", "B", "A"), NetworkManager.mPlayListMap["rock"]!!.map { it.id })
        // Play list items for a category take the category key as their subtitle.
        assertEquals("rock", NetworkManager.mPlayListMap["rock"]!![0].subtitle)
        assertEquals(listOf("D"), NetworkManager.mCategoriesMap[NetworkManager.mNewChannelKey]!!.entry.map { it._id })
        // The favourites category exists even when empty, and it carries the no_feb_item error
        // title for the empty view.
        val favourites = NetworkManager.mCategoriesMap[NetworkManager.mFabChannelKey.toLowerCase()]!!
        assertEquals(R.string.no_feb_item, favourites.errorTitle)
        assertNull(NetworkManager.mCategoriesMap.values.firstOrNull { holder -> holder.entry.any { it._id == "E" } })
    }

    @Test
    fun radioProcessesItsFlagsAndCrossesAParcelUnchanged() {
        // A livetv tag three hours old makes the station new, live TV and live, with livetv as its
        // subtitle; a news station 1000 hours old gets none of these flags.
        val tv = radio("T", "livetv", 1, 7, hoursAgo = 3).apply { process() }
        assertTrue(tv.is_new && tv.is_livetv && tv.is_live == true)
        assertEquals("livetv", tv.subtitle)
        val old = radio("O", "news", rank = 5).apply { process() }
        assertFalse(old.is_new || old.is_livetv || old.is_live == true)

        val parcel = Parcel.obtain()
        tv.writeToParcel(parcel, 0)
        // The parcel is rewound to position 0 before reading, or createFromParcel would start
        // after the written data.
        parcel.setDataPosition(0)
        assertEquals(tv, NetworkManager.Radio.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }

    /** Records what the manager asks of it and reports each play as started. */
    private class RecordingPlayer(manager: DPlayListManager) : DAbstructPlayer(manager) {
        /**
         * Records, in order, only play, pause and resume; stop is not recorded.
         */
        val calls = ArrayList<String>()
        var playing = false
        override fun resetAndPlay(item: DPlayItem): Boolean {
            calls.add("play ${item.id}")
            playing = true
            // Reporting PLAY back to the manager is what makes manager.isPlaying true, as it would
            // be once a real player starts.
            mMDPlayListManager.notifyStateChangeEvent(DPlayListManager.PLAYER_STATE.PLAY)
            return true
        }
        override fun isPlaying() = playing
        override fun seekTo(pos: Long) {}
        override fun pause(): Boolean { calls.add("pause"); playing = false; return true }
        override fun resume(): Boolean { calls.add("resume"); playing = true; return true }
        override fun stop(): Boolean { playing = false; return true }
        override fun getCurPlayDuration() = -1L
        override fun getCurPlayPosistion() = -1L
        override fun getInternalPlayer(): Any? = null
        override fun onComponentCreate(c: android.content.Context) {}
        override fun onComponentResume(c: android.content.Context) {}
        override fun onComponentPause(c: android.content.Context) {}
        override fun onComponentDestroy(c: android.content.Context) {}
    }

    @Test
    fun playListWrapsAndResumesAfterAnErrorByPlayingAgain() {
        val manager = DPlayListManager()
        val player = RecordingPlayer(manager)
        manager.addPlayer(PLAYER_TYPE.AUDIO, player)
        val items = listOf("1", "2", "3").map { DPlayItem(it, "T$it", "s", "u$it") }
        // Starting at index 2 plays item 3 first. Next wraps to 1, previous wraps back to 3, and a
        // second previous gives 2.
        manager.load(items, 2, true, PLAYER_TYPE.AUDIO)
        assertTrue(manager.isPlaying)
        manager.playNext()
        manager.playPrev()
        manager.playPrev()
        assertEquals(listOf("play 3", "play 1", "play 3", "play 2"), player.calls)
        // The first toggle pauses and the second calls the player's resume rather than replaying
        // the item.
        manager.togglePlayPause()
        assertTrue(manager.isPaused)
        manager.togglePlayPause()
        assertEquals("resume", player.calls.last())
        manager.pause()
        manager.resume()
        assertEquals(listOf("pause", "resume"), player.calls.takeLast(2))
        // After an ERROR event the manager is no longer playing, and resume then replays the
        // current item through resetAndPlay, giving "play 2", and clears mLastIsError.
        manager.notifyStateChangeEvent(DPlayListManager.PLAYER_STATE.ERROR)
        assertFalse(manager.isPlaying)
        manager.resume()
        assertEquals("play 2", player.calls.last())
        assertTrue(manager.isPlaying && !manager.mLastIsError)
    }

    @Test
    fun gkReadsPreferTheCacheTakeOnlyOneAsTrueAndFallBackOnBadNumbers() {
        val context = DApplication.appContext
        DAppConfig.onComponentCreate(context)
        // setGkString fills the in-memory cache, which wins over the stored preference: the cached
        // "1" reads true even though the preference says "0".
        DAppConfig.setGkString(context, DGK.GK_ENABLE_VIDEO, "1")
        DPreferences.setString(context, DGK.GK_ENABLE_VIDEO.string, "0")
        assertTrue(DAppConfig.getGkBoolean(DGK.GK_ENABLE_VIDEO))
        DAppConfig.setGkString(context, DGK.GK_ENABLE_RELEASE_LOG, "true")
        // Only "1" counts as true; "true" reads false.
        assertFalse(DAppConfig.getGkBoolean(DGK.GK_ENABLE_RELEASE_LOG))
        DAppConfig.setGkString(context, DGK.GK_INTERSTITIAL_AD_FRQ, "often")
        // A value that is not a number falls back to the given default of 20.
        assertEquals(20, DAppConfig.getGKInt(DGK.GK_INTERSTITIAL_AD_FRQ, 20))

        // The upgrade flag is private state on the DAppConfig singleton, so it is reset by
        // reflection in finally to keep later tests from seeing needUpgrade.
        val flag = DAppConfig::class.java.getDeclaredField("mShouldNeedUpgrade").apply { isAccessible = true }
        try {
            DAppConfig.setGkString(context, DGK.GK_MIN_VERSION, BuildConfig.VERSION_CODE.toString())
            // A minimum version equal to VERSION_CODE needs no upgrade; an unparsable minimum is
            // treated as needing one.
            DAppConfig.validateMinVersion()
            assertFalse(DAppConfig.needUpgrade())
            DAppConfig.setGkString(context, DGK.GK_MIN_VERSION, "not a number")
            DAppConfig.validateMinVersion()
            assertTrue(DAppConfig.needUpgrade())
        } finally {
            flag.set(DAppConfig, false)
        }
    }

    @Test
    fun networkRefusesADuplicateGetAndTakesOnlyAnObjectBody() {
        val errors = ArrayList<String>()
        var completed = 0
        val callback = object : DNetwork.Callback {
            override fun onBeforeSend() {}
            override fun onSuccess(obj: JSONObject) {}
            override fun onError(msg: String) { errors.add(msg) }
            override fun onComplete() { completed++ }
        }
        val url = "http://radio-api.example/api/nodel_radiohunt/find?status=active&_limit=1"
        // Marking the URL as in flight makes a get with allowDuplicateRequest false return false
        // and report the wait message, without calling onComplete.
        DNetwork.isProcessingMap[url] = true
        try {
            assertFalse(DNetwork.get(url, callback, allowDuplicateRequest = false))
            assertEquals("Wait! We are processing the request", errors.last())
        } finally {
            DNetwork.isProcessingMap.remove(url)
        }
        // An array body and a null body are each rejected with an error, but both still complete:
        // three errors in total, two completions.
        DNetwork.process(url, "[1, 2]", callback)
        DNetwork.process(url, null, callback)
        assertEquals(3, errors.size)
        assertEquals(2, completed)

        // hasInternet is forced true so the get goes to the network; a path the backend doesn't
        // serve still ends in onComplete.
        DNetworkReceiver.hasInternet = true
        val missing = "http://api.example/api/no_such_path"
        DNetwork.get(missing, callback, returnCacheIfOffline = true)
        assertTrue(AppHost.waitUntil { completed == 3 })
        AppHost.waitUntil(300) { false }
        DStorage.onComponentPause(DApplication.appContext)
        AppHost.waitUntil(500) { false }
        // After the storage flush, nothing is stored under the "GET:" key for the failed URL's
        // hash, so failed replies are never cached.
        assertNull(DStorage.read("GET:" + missing.hashCode()))
    }

    @Test
    fun theLanguageChoosesTheFlavorsHashTagFilter() {
        // The default flavour is en, and with no language preference the tag filter is empty.
        assertEquals("en", BuildVariation.getLangForFlavor())
        assertEquals("", BuildVariation.getLangSupported())
        DPreferences.setString(DApplication.appContext, CONST.PREF_LANGUAGE, "bn")
        assertEquals("english,bengali,bangla,india", BuildVariation.getLangSupported())
        // The filter for the chosen language is appended to dateFetchUrl as the hash_tag query
        // with the in: prefix.
        assertTrue(NetworkManager.dateFetchUrl.endsWith("&hash_tag=in:english,bengali,bangla,india"))
        mapOf(DLanguageSelection.LANG.KANNADA to "kannada", DLanguageSelection.LANG.MALAYALAM to "malayalam").forEach { (lang, name) ->
            DPreferences.setString(DApplication.appContext, CONST.PREF_LANGUAGE, lang.code)
            assertEquals("english,$name,india", BuildVariation.getLangSupported())
        }
        assertEquals("", BuildVariation.getLangSupportedForString("unknown"))
    }

    @Test
    fun hoursSpentAndTimeAgoReadUtcTimes() {
        // Hours are floored, so 90 minutes gives 1. Future times, unparsable text and null all
        // give Integer.MAX_VALUE.
        assertEquals(1, DUtils.getHoursSpent(utc(90 * 60_000)))
        assertEquals(Integer.MAX_VALUE, DUtils.getHoursSpent(utc(-3_600_000)))
        assertEquals(Integer.MAX_VALUE, DUtils.getHoursSpent("yesterday"))
        assertEquals(Integer.MAX_VALUE, DUtils.getHoursSpent(null))
        val minutes = mapOf(0L to "now", 1L to "1m", 10L to "10m", 60L to "1h", 150L to "2h", 30 * 60L to "yesterday", 3 * 24 * 60L to "3d")
        // Each time is one second past whole minutes so that flooring lands on the expected
        // bucket: 150 minutes gives 2h, 30 hours gives yesterday, and three days gives 3d.
        minutes.forEach { (ago, text) -> assertEquals(text, DAndroidUtils.getTimeAgo(utc(ago * 60_000 + 1_000))) }
        // A future time yields null, while text that is not a date yields "0s".
        assertNull(DAndroidUtils.getTimeAgo(utc(-60_000)))
        assertEquals("0s", DAndroidUtils.getTimeAgo("not a date"))
    }

    @Test
    fun navigationStackGoesBackInOrderAndTheLastBackIsLast() {
        AppHost.firstRunDone()
        val activity = AppHost.start().get()
        val navigation = activity.navigation!!
        navigation.navigate(MainActivity.Page.SECTION.name, false, "news")
        navigation.navigate(MainActivity.Page.SEARCH.name)
        // An unknown pane name is ignored, so search stays on top of the stack.
        navigation.navigate("NO_SUCH_PANE")
        assertEquals("search", navigation.currentPane)
        navigation.onBackPressed()
        assertEquals("section", navigation.currentPane)
        navigation.onBackPressed()
        assertEquals("home", navigation.currentPane)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Back on home with nothing left to pop keeps home and shows a dialog instead; the earlier
        // check proves that no dialog existed before.
        navigation.onBackPressed()
        assertEquals("home", navigation.currentPane)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
