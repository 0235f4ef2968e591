/*
 * Shows one category as a card: a title header, a "more" button that opens that category's section
 * page, and an inner list of its radio stations. loadItem binds the card to a category and hides
 * the card when the category has no entries. When the category is the recent-and-favorites one,
 * the card registers callback on NetworkManager.recentList.onListModified, so the inner list
 * reloads from NetworkManager.mCategoriesMap whenever that list changes. The registration is
 * removed at the start of each loadItem and in onDetachedFromWindow.
 */
package `in`.peerreview.fmradio.subview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import `in`.belriren.d.DAnimation
import `in`.belriren.d.DAppPaneView
import `in`.belriren.d.DGenericRecyclerView
import `in`.belriren.d.DLog
import `in`.belriren.d.SpacesItemDecoration
import `in`.peerreview.fmradio.MainActivity
import `in`.peerreview.fmradio.NetworkManager
import `in`.peerreview.fmradio.R

class AppPaneHomeCardView(context: Context, attrs: AttributeSet) : DAppPaneView(context, attrs) {
    private var mCategory: NetworkManager.CategoryHolder? = null
    /**
     * Localized name of the recent-and-favorites category, compared with the bound category's name
     * to choose the live-updating path.
     */
    private lateinit var recentkey: String

    /**
     * Kept as one lambda instance so the same reference can later be removed from onListModified;
     * a new lambda would not match on removal.
     */
    private val callback: () -> Unit

    init {
        View.inflate(getContext(),
                R.layout.app_pane_home_card,
                this)

        // Each inner row is drawn by RVItem2 from a NetworkManager.Radio and then faded in.
        findViewById<DGenericRecyclerView>(R.id.app_pane_home_card_rv)
                .setup(
                        R.layout.rv_item2_holder,
                        true,
                        itemDecoration = SpacesItemDecoration(30),
                        render = { itemView, _, any ->
                            itemView.findViewById<RVItem2>(R.id.rv_item2).render(any as NetworkManager.Radio)
                            DAnimation.doFadeInAnimation(itemView)
                        })

        // Does nothing until loadItem has set mCategory; after that it opens the SECTION page for
        // this category's name.
        findViewById<ImageButton>(R.id.app_pane_home_card_header_more).setOnClickListener {
            mCategory?.let {
                (context as MainActivity).navigation?.navigate(MainActivity.Page.SECTION.name, false, it.name)
            }
        }

        recentkey = context.resources.getString(R.string.recent_and_fevorites)
        // Reads the current entry for recentkey from the map rather than mCategory, so each
        // notification shows the list's latest contents.
        callback = {
            findViewById<DGenericRecyclerView>(R.id.app_pane_home_card_rv).setItems(
                    NetworkManager.mCategoriesMap[recentkey]?.entry
            )
        }
    }

    fun loadItem(tag: NetworkManager.CategoryHolder) {
        // A recycled card may have been bound to the recent category before.
        NetworkManager.recentList.onListModified.remove(callback)
        mCategory = tag
        // An empty category collapses the card and returns before any subscription is made.
        if(mCategory == null || tag.entry.isEmpty()){
            visibility = View.GONE
            return
        }

        findViewById<TextView>(R.id.app_pane_home_card_header_title).text = mCategory?.name?.capitalize()
        // Recent category: subscribe first, then call the callback once so the list fills right
        // away instead of waiting for the next change.
        if(tag.name == recentkey){
            NetworkManager.recentList.onListModified.add(callback)
            callback()
        } else {
            findViewById<DGenericRecyclerView>(R.id.app_pane_home_card_rv).setItems(
                    mCategory?.entry
            )
        }
    }

    override fun onDestroy() {

    }

    override fun onViewAboutToShow(firstTime: Boolean, onBackPressed: Boolean, anyArgs: Any?) {

    }

    override fun onDetachedFromWindow() {
        DLog.trace()
        // Unsubscribing on detach stops NetworkManager's list from keeping and updating a view
        // that is off screen.
        NetworkManager.recentList.onListModified.remove(callback)
        super.onDetachedFromWindow()
    }

    override fun onViewAboutToHide() {

    }

    override fun handleIntentTarget(targetId: String) {

    }
}
