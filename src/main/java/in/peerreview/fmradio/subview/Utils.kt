/*
 * Connects station data from NetworkManager to playback and views. Playback resolves a station id
 * to its category play list and hands that list, with the station's index, to MediaPlayerClient.
 * Rendering fills only the views a layout has and wires the click listeners. Similar stations are
 * drawn through renderRadioItem, which calls renderItem again.
 */
package `in`.peerreview.fmradio.subview

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import `in`.belriren.android.utils.new_.MediaPlayerClient
import `in`.belriren.d.DDialog
import `in`.belriren.d.DExtendedImageView
import `in`.belriren.d.DGenericRecyclerView
import `in`.belriren.d.DImageButton
import `in`.belriren.d.DTextView
import `in`.belriren.d.PLAYER_TYPE
import `in`.belriren.d.SpacesItemDecoration
import `in`.peerreview.fmradio.MainActivity
import `in`.peerreview.fmradio.NetworkManager
import `in`.peerreview.fmradio.R
import java.lang.ref.WeakReference

/**
 * Playing a station and drawing it: a station plays within its category's play list, on the
 * player its kind needs (EXO for live TV, AUDIO otherwise).
 */
object Utils {

    /**
     * Plays the station once the list is loaded; with showPlayer the player pane opens for it.
     */
    fun tryLoadListAndPlayId(context: Context, id: String, showPlayer: Boolean = true, showError: Boolean = true) {
        // The station list may not be loaded yet; NetworkManager runs the callback once it can
        // answer for this id.
        NetworkManager.ensureExecuteAfterLoad(id, object : NetworkManager.PendingExecution {
            override fun onSuccess(radio: NetworkManager.Radio) {
                // The id goes to the music pane as its navigation args. A context that is not
                // MainActivity shows nothing.
                if (showPlayer)
                    (context as? MainActivity)?.navigation?.navigate(MainActivity.Page.MUSIC.name, false, id)
                else
                    loadPlayListAndPlayWithoutUI(id)
            }

            override fun onError(msg: String) {
                // Errors show as toasts only from an activity context. Otherwise they are dropped.
                if (showError && context is Activity)
                    DDialog.showToast(WeakReference(context), msg)
            }
        })
    }

    fun loadPlayListAndPlayWithoutUI(id: String) {
        val radio = NetworkManager.radioList[id] ?: return
        // The first hash tag, lower-cased, names the play list. For example, ["News","Hindi"]
        // gives "news". Any missing step returns without playing.
        val key = radio.hash_tag?.firstOrNull()?.toLowerCase() ?: return
        val playList = NetworkManager.mPlayListMap[key] ?: return
        val index = playList.indexOfFirst { it.id == id }
        // The station must be in its own category's list, or nothing plays.
        if (index < 0) return
        val type = if (radio.is_livetv) PLAYER_TYPE.EXO else PLAYER_TYPE.AUDIO
        // Hands over a copy of the list, the start index and the player type name.
        MediaPlayerClient.loadList(ArrayList(playList), index, true, type.name)
    }

    /**
     * The transport buttons of the player views.
     */
    fun attachActionOnPlayer(view: View, radio: NetworkManager.Radio?) {
        // Missing buttons are skipped, so layouts without transport controls are fine.
        view.findViewById<DImageButton>(R.id.radio_entry_toggle_play)?.setOnClickListener { MediaPlayerClient.playOrPause() }
        view.findViewById<DImageButton>(R.id.radio_entry_next)?.setOnClickListener { MediaPlayerClient.playNext() }
        view.findViewById<DImageButton>(R.id.radio_entry_prev)?.setOnClickListener { MediaPlayerClient.playPrev() }
    }

    /**
     * Fills whichever station views the layout has: title, subtitle, image, favourite, share, its
     * tag and similar stations.
     */
    fun renderItem(context: Context, view: View, radio: NetworkManager.Radio) {
        // Each lookup may return null, so one function serves every layout that has any of these
        // views.
        view.findViewById<TextView>(R.id.radio_entry_title)?.text = radio.name
        view.findViewById<TextView>(R.id.radio_entry_subtitle)?.text = radio.subtitle
        // The first letter of the name is the placeholder text until the image loads.
        view.findViewById<DExtendedImageView>(R.id.radio_entry_img)?.setURLImage(radio.img, radio.name.take(1))
        view.findViewById<DTextView>(R.id.radio_entry_tag_more)?.text = radio.subtitle
        view.findViewById<DTextView>(R.id.radio_entry_fav_btn)?.apply {
            setIsActive(radio.is_fev)
            setOnClickListener(FavoriteClickListener(radio, context, view))
        }
        view.findViewById<DTextView>(R.id.radio_entry_share_btn)?.setOnClickListener(ShareClickListener(view, radio))
        view.findViewById<DGenericRecyclerView>(R.id.radio_entry_similar)?.apply {
            // Each similar item is drawn by renderRadioItem, so an item layout that also has a
            // similar list would nest another list.
            setup(R.layout.rv_item_similar_video, true, itemDecoration = SpacesItemDecoration(10)) { itemView, position, obj ->
                renderRadioItem(itemView, obj as NetworkManager.Radio, position)
            }
            // The station itself is removed from its own similar list, and a missing list is
            // passed on as null.
            setItems(NetworkManager.getSimilarItem(radio._id)?.filter { it._id != radio._id })
        }
    }

    /**
     * A row of a station list: tapping it plays the station.
     */
    fun renderRadioItem(view: View, radio: NetworkManager.Radio, position: Int) {
        renderItem(view.context, view, radio)
        // Set after renderItem, so this listener is what runs when the row is tapped.
        view.setOnClickListener(PlayRadioClickListener(view, radio))
    }

    fun playOrPause(context: Context?) = MediaPlayerClient.playOrPause()
}
