/*
 * A pane for browsing radios by category tag. The tag list shows each category as "name(count)",
 * and tapping one loads its stations into the main list through loadItemForSection. The tag list
 * is filled only when NetworkManager runs its mOnTagListRebuildCB callbacks. A category can also
 * be opened by name, passed either as the show argument or as an intent target.
 */
package `in`.peerreview.fmradio.subview

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import `in`.belriren.d.DAnimation
import `in`.belriren.d.DAppPaneView
import `in`.belriren.d.DLoadingView
import `in`.belriren.d.SpacesItemDecoration
import `in`.peerreview.belriren.google.GoogleHelper
import `in`.peerreview.fmradio.MainActivity
import `in`.peerreview.fmradio.NetworkManager
import `in`.peerreview.fmradio.R
import kotlinx.android.synthetic.main.app_pane_section.view.*

class AppPaneSectionView(context: Context?, attrs: AttributeSet?) : DAppPaneView(context, attrs) {
    init {
        inflate(this.context, R.layout.app_pane_section, this)
        app_pane_section_toolbar.setOnBack {
            (this.context as MainActivity).navigation?.onBackPressed()
        }

        app_pane_section_rv.setup(
            R.layout.rv_item_full,
            false,
            itemDecoration = SpacesItemDecoration(10)
        ) { view, position, obj ->
            Utils.renderRadioItem(view, obj as NetworkManager.Radio, position)
            DAnimation.doFadeInAnimation(view)
        }

        // A holder named "News" with 12 entries shows as "News(12)". The click listener is set
        // again on each bind, so it always refers to the holder bound last.
        app_pane_section_tag_list.setup(R.layout.item_tag_round, true) { view, _, obj ->
            (view as TextView).apply {
                val holder = obj as NetworkManager.CategoryHolder
                text = holder.name + "(${holder.entry.size})"
                setOnClickListener {
                    loadItemForSection(holder)
                }
            }
        }

        // This callback is added once per instance, from init. The tag list stays empty until
        // NetworkManager runs it.
        NetworkManager.mOnTagListRebuildCB.add {
            app_pane_section_tag_list.setItems(NetworkManager.categoriesList)
        }
        GoogleHelper.registerAdView(app_pane_section_ads)

    }

    override fun handleIntentTarget(targetId: String) {
        // The target is lowercased before the lookup, so keys in mCategoriesMap must be lowercase
        // to match. A name with no match is ignored.
        val tag = NetworkManager.mCategoriesMap[targetId.toLowerCase()]
        if (null != tag) {
            loadItemForSection(tag)
        }
    }

    override fun onViewAboutToShow(firstTime: Boolean, onBackPressed: Boolean, anyArgs: Any?) {
        GoogleHelper.loadBannerAd(app_pane_section_ads)
        if (firstTime)
            app_pane_section_rv.markState(
                DLoadingView.LOADING_TYPE.SHOW_ERROR,
                R.string.tap_on_tag,
                R.string.tap_on_tag_sub
            )

        app_pane_section_ads.resume()
        // When the pane returns through back, it keeps the section it already showed and ignores
        // the argument.
        if (onBackPressed) {
            return
        }

        if (anyArgs != null) {
            // A non-null argument must be a String; any other type throws a ClassCastException.
            val tag = anyArgs as String
            handleIntentTarget(tag)
        }
    }

    override fun onViewAboutToHide() {
        app_pane_section_ads.pause()
    }

    override fun onDestroy() {

    }

    internal fun loadItemForSection(tag: NetworkManager.CategoryHolder) {
        app_pane_section_toolbar.setTitle("${tag.name} (${tag.entry.size})")
        // indexOf returns -1 when the tag is not in mTagList.
        app_pane_section_tag_list.markHighlight(NetworkManager.mTagList.indexOf(tag))
        app_pane_section_rv.setItems(tag.entry, true)

        // An empty category shows its own error title and subtitle; otherwise the overlay is
        // hidden so the rows can be seen.
        if (tag.entry.size == 0) {
            app_pane_section_rv.markState(
                DLoadingView.LOADING_TYPE.SHOW_ERROR,
                tag.errorTitle,
                tag.errorSubtitle
            )
        } else {
            app_pane_section_rv.markState(DLoadingView.LOADING_TYPE.HIDE)
        }
    }
}
