/*
 * Plays a list of YouTube items passed in through the intent, one at a time, with on-screen
 * controls. startActivity packs the list and an optional starting id into a Bundle, and onCreate
 * unpacks them into playList and curIdx. Player initialization is asynchronous, so youTubePlayer
 * stays null until the success callback stores it, sets it up and loads the current item. The next
 * and previous buttons move curIdx around the list, wrapping at the ends, and call startVideo. The
 * player's playback events drive updateUI, which swaps the play button icon.
 */
package `in`.peerreview.belriren.google

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import `in`.belriren.d.DImageView
import `in`.belriren.d.SECOND_MILLIS
import kotlinx.android.parcel.Parcelize

open class DYouTubeBaseActivity : YouTubeBaseActivity() {
    companion object {
        /**
         * Stores the list and id under the keys "mylist" and "curId", which onCreate reads back; a
         * null curId means playback starts at index 0.
         */
        fun startActivity(context: Context, myList: ArrayList<PlayItem>, curId: String? = null) {
            val intent = Intent(context, DYouTubeBaseActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelableArrayList("mylist", myList)
            bundle.putString("curId", curId)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    /**
     * Must be set from the "mylist" extra; if that extra is missing, the first access to the
     * property throws.
     */
    lateinit var playList: ArrayList<PlayItem>
    /**
     * Index into playList of the item being shown; the button handlers keep it within 0 to size-1
     * for a non-empty list.
     */
    var curIdx: Int = 0
    /**
     * Null until initialization succeeds, which is why every use is guarded.
     */
    var youTubePlayer: YouTubePlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.d_youtube_player)

        var intent = getIntent()
        var bundle = intent.extras
        bundle?.getParcelableArrayList<PlayItem>("mylist")?.let { playList = it }
        // Needs playList already assigned by the previous line; an unknown id gives indexOfFirst
        // -1, which maxOf turns into 0.
        bundle?.getString("curId")?.let { id -> curIdx = maxOf(0, playList.indexOfFirst { it.id == id }) }

        val youTubePlayerView = findViewById<YouTubePlayerView>(R.id.player)
        val myKey = "FAKE"
        youTubePlayerView.initialize(myKey, object : YouTubePlayer.OnInitializedListener {
            override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, player: YouTubePlayer?, wasRestored: Boolean) {
                youTubePlayer = player
                // initPlayer must attach the listener before startVideo calls loadVideo, so the
                // events from the first load reach updateUI.
                initPlayer()
                startVideo()
            }

            override fun onInitializationFailure(provider: YouTubePlayer.Provider?, result: YouTubeInitializationResult?) {
            }
        })

        var nextBtn = findViewById<ImageButton>(R.id.next)
        nextBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Wraps forward: with 3 items, index 2 becomes 3, which resets to 0.
                curIdx++
                if (curIdx == playList.size) {
                    curIdx = 0
                }
                startVideo();
            }
        })
        var previousBtn = findViewById<ImageButton>(R.id.previous)
        previousBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Wraps backward: with 3 items, index 0 becomes -1, which resets to 2.
                curIdx--
                if (curIdx < 0) {
                    curIdx = playList.size - 1
                }
                startVideo();
            }
        })
        var playBtn = findViewById<ImageButton>(R.id.play)
        playBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A tap before the player exists does nothing; otherwise it toggles between pause
                // and play based on isPlaying.
                if (youTubePlayer != null) {
                    if (youTubePlayer!!.isPlaying()) {
                        youTubePlayer!!.pause()
                    } else {
                        youTubePlayer!!.play()
                    }
                }
            }
        })
        var nextBtn15 = findViewById<ImageButton>(R.id.next_15)
        nextBtn15.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (youTubePlayer != null) {
                    // A jump of 30 seconds forward.
                    youTubePlayer!!.seekRelativeMillis(30 * SECOND_MILLIS)
                }
            }
        })
        var previousBtn15 = findViewById<ImageButton>(R.id.previous_15)
        previousBtn15.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (youTubePlayer != null) {
                    // A jump of 30 seconds back.
                    youTubePlayer!!.seekRelativeMillis(-30 * SECOND_MILLIS)
                }
            }
        })
    }

    private fun initPlayer() {
        if (youTubePlayer != null) {
            youTubePlayer!!.setFullscreen(false)
        }
        if (youTubePlayer != null) {
            youTubePlayer!!.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL)
        }
        if (youTubePlayer != null) {
            youTubePlayer!!.setPlaybackEventListener(object : YouTubePlayer.PlaybackEventListener {
                // While a video plays, STOP shows the pause drawable; when it is paused or
                // stopped, PLAY shows the play drawable.
                override fun onPlaying() {
                    updateUI(UIState.STOP)
                }

                override fun onPaused() {
                    updateUI(UIState.PLAY)
                }

                override fun onStopped() {
                    updateUI(UIState.PLAY)
                }

                override fun onBuffering(b: Boolean) {
                    updateUI(UIState.LOADING)
                }

                override fun onSeekTo(i: Int) {
                    updateUI(UIState.LOADING)
                }

            })
        }
    }

    enum class UIState {
        STOP,
        PLAY,
        LOADING
    }

    /**
     * Always refreshes the background image, title and subtitle, but loads the video only once the
     * player exists, so the initialization callback calls it again to load the item chosen at
     * start.
     */
    fun startVideo() {
        if (playList.size <= 0)
            return
        var item = playList[curIdx]
        findViewById<DImageView>(R.id.backgroud_img).setURLImage(item.img)
        var youtube_title = findViewById<TextView>(R.id.youtube_title)
        youtube_title.setText(item.title)
        var youtube_subtitle = findViewById<TextView>(R.id.youtube_subtitle)
        youtube_subtitle.setText(item.subtitle)

        if (youTubePlayer != null) {
            youTubePlayer!!.loadVideo(item.youtubeId)
        }
    }

    /**
     * Before initialization succeeds the player is null and nothing happens.
     */
    override fun onResume() {
        super.onResume()
        if (youTubePlayer != null) {
            youTubePlayer!!.play()
        }
    }

    fun updateUI(state: UIState) {
        when (state) {
            UIState.STOP -> findViewById<ImageButton>(R.id.play).setImageResource(R.drawable.pause)
            UIState.PLAY -> findViewById<ImageButton>(R.id.play).setImageResource(R.drawable.play)
            // Loading leaves the button icon as it was.
            UIState.LOADING -> {
            }
        }
    }

    /**
     * Parcelize generates the Parcelable code that lets the list travel in the Bundle; id is
     * matched against curId, and youtubeId is what loadVideo receives.
     */
    @Parcelize
    data class PlayItem(
            val id: String,
            val title: String,
            val subtitle: String,
            val youtubeId: String? = null,
            val img: String,
            val star: Int? = 4,
            val view_count: Int? = 10
    ) : Parcelable
}
