/*
 * A pane that filters the radio list by name. The list renders each row with Utils.renderRadioItem
 * and fades it in. Typing non-empty text replaces the rows with the stations from
 * NetworkManager.radioList whose names match. The clear button empties the field, shows a prompt
 * instead of results and hides the keyboard. Every show resets the rows to the full list.
 */
package `in`.peerreview.fmradio.subview

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import `in`.belriren.d.DAnimation
import `in`.belriren.d.DAppPaneView
import `in`.belriren.d.DLoadingView
import `in`.belriren.d.DUtils
import `in`.belriren.d.SpacesItemDecoration
import `in`.peerreview.fmradio.MainActivity
import `in`.peerreview.fmradio.NetworkManager
import `in`.peerreview.fmradio.R
import kotlinx.android.synthetic.main.app_pane_search.view.*

class AppPaneSearchView(context: Context?, attrs: AttributeSet?) : DAppPaneView(context, attrs) {

    init {
        inflate(this.context, R.layout.app_pane_search, this)
        // Rows are cast to NetworkManager.Radio, so every item passed to setItems must be a Radio.
        app_pane_search_rv.setup(
            R.layout.rv_item_full,
            false,
            itemDecoration = SpacesItemDecoration(10)
        ) { view, position, obj ->
            Utils.renderRadioItem(view, obj as NetworkManager.Radio, position)
            DAnimation.doFadeInAnimation(view)
        }

        app_pane_search_back.setOnClickListener {
            (this.context as MainActivity).navigation?.onBackPressed()
        }

        // Setting the text to "" fires onTextChanged with an empty sequence, which that handler
        // ignores. The prompt state set here therefore stays in place of the results.
        app_pane_search_clear.setOnClickListener {
            app_pane_search_edittext.setText("")
            app_pane_search_clear.visibility = View.INVISIBLE
            app_pane_search_rv.markState(
                DLoadingView.LOADING_TYPE.SHOW_ERROR,
                R.string.type_to_serach,
                R.string.type_to_serach_sub
            )
            DUtils.hideKeyboard(this)
        }

        app_pane_search_edittext.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Deleting the text down to nothing leaves the last filtered rows and the clear
                // button as they were. Only the clear button resets them.
                if (charSequence.isNotEmpty()) {

                    // The match is case-insensitive, because both the name and the query are
                    // lowercased. For example, the query "FM" matches a station named "City fm
                    // 91".
                    app_pane_search_rv.setItems(NetworkManager.radioList.list.filter { item ->
                        item.name.toLowerCase().contains(
                            charSequence.toString().toLowerCase()
                        )
                    }, true)
                    app_pane_search_clear.visibility = View.VISIBLE
                }
            }
        })

    }

    override fun onViewAboutToShow(firstTime: Boolean, onBackPressed: Boolean, anyArgs: Any?) {
        // This runs on every show, including a return through back. It replaces any filtered rows
        // with the whole list but leaves the typed text in the field.
        loadItems()
        if (firstTime) {
            app_pane_search_rv.markState(
                DLoadingView.LOADING_TYPE.SHOW_ERROR,
                R.string.type_to_serach
            )
        }
    }

    override fun handleIntentTarget(targetId: String) {
    }

    override fun onViewAboutToHide() {
        DUtils.hideKeyboard(this)
    }

    fun loadItems() {
        app_pane_search_rv.setItems(NetworkManager.radioList.list)
    }

    override fun onDestroy() {

    }
}
