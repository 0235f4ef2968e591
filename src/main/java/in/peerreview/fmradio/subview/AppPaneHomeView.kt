/*
 * Builds the home pane: top buttons for search, the drawer and exit, pull-to-refresh, a vertical
 * feed with one card per category, a horizontal strip of category tags, and a banner ad. Content
 * arrives through rebuild callbacks registered in init. A main-list rebuild calls loadItems, which
 * fills the feed with only non-empty categories. A tag-list rebuild fills the strip with every
 * category. The ad is resumed and reloaded each time the pane is about to show, and paused when it
 * is about to hide.
 */
package `in`.peerreview.fmradio.subview

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.ads.AdView

import `in`.belriren.d.DAppPaneView
import `in`.belriren.d.DDialog
import `in`.belriren.d.DGenericRecyclerView
import `in`.belriren.d.SpacesItemDecoration
import `in`.peerreview.belriren.google.GoogleHelper
import `in`.peerreview.fmradio.MainActivity
import `in`.peerreview.fmradio.NetworkManager
import `in`.peerreview.fmradio.R

import java.lang.ref.WeakReference

class AppPaneHomeView(context: Context, attrs: AttributeSet) : DAppPaneView(context, attrs) {

    init {
        View.inflate(getContext(),
                R.layout.app_pane_home_v2,
                this)

        // Each click handler here casts context to MainActivity, so the pane only works when it is
        // inflated inside that activity.
        findViewById<TextView>(R.id.app_pane_home_search_btn).setOnClickListener {
            (context as MainActivity).navigation?.navigate(MainActivity.Page.SEARCH.name)
        }

        findViewById<ImageButton>(R.id.app_pane_home_nav_btn).setOnClickListener {
            (context as MainActivity).toggleDrawer()
        }

        findViewById<ImageButton>(R.id.app_pane_home_power).setOnClickListener {
            (context as MainActivity).doSafeFinish()
        }

        // Pull-to-refresh starts NetworkManager.fetchData and clears the spinner on both success
        // and failure, so it never stays spinning after the request ends.
        findViewById<SwipeRefreshLayout>(R.id.app_pane_home_swipe_refresh).setOnRefreshListener {
            findViewById<SwipeRefreshLayout>(R.id.app_pane_home_swipe_refresh).isRefreshing = true
            NetworkManager.fetchData(
                onSuccess = {
                    findViewById<SwipeRefreshLayout>(R.id.app_pane_home_swipe_refresh).isRefreshing = false
                },
                onFail = {
                    findViewById<SwipeRefreshLayout>(R.id.app_pane_home_swipe_refresh).isRefreshing = false
                }
            )
        }

        // A vertical feed of cards, one card per category
        findViewById<DGenericRecyclerView>(R.id.app_pane_home_rv).setup(
                R.layout.app_pane_home_card_view_holder,
                itemDecoration = SpacesItemDecoration(20,40),
                itemAnimationType = DGenericRecyclerView.ItemAnimationType.ANIMATION_FALL_DOWN,
                render = { itemView, _, any ->
                    itemView.findViewById<AppPaneHomeCardView>(R.id.app_pane_home_card_view_holder).loadItem(any as NetworkManager.CategoryHolder)
                }
        )

        // Tags read "name(count)"; for example, a category "jazz" with 12 entries shows
        // "jazz(12)". Tapping a tag opens that category's SECTION page, just as the card's "more"
        // button does.
        findViewById<DGenericRecyclerView>(R.id.app_pane_home_tag_list).setup(
                R.layout.item_tag_round,
                isHorizantal = true,
                render = { itemView, _, any ->
                    val item = any as NetworkManager.CategoryHolder
                    (itemView as TextView).text = "${item.name}(${item.entry.size})"
                    itemView.setOnClickListener {
                        (context as MainActivity).navigation?.navigate(MainActivity.Page.SECTION.name, false, item.name)
                    }
                }
        )

        // The ad view is registered once here, and onViewAboutToShow loads a new banner each time
        // the pane appears.
        GoogleHelper.registerAdView(findViewById(R.id.app_pane_home_ads))

        // Whenever NetworkManager rebuilds its main list, the card feed is filled again from
        // categoriesList.
        NetworkManager.mOnMainListRebuildCB.add {
            loadItems()
        }

        // The tag strip gets the full, unfiltered categoriesList, so categories with no entries
        // still show as tags, with a count of 0.
        NetworkManager.mOnTagListRebuildCB.add {
            findViewById<DGenericRecyclerView>(R.id.app_pane_home_tag_list).setItems(
                    NetworkManager.categoriesList
            )
        }
    }

    override fun onDestroy() {

    }

    override fun onViewAboutToShow(firstTime: Boolean, onBackPressed: Boolean, anyArgs: Any?) {
        // Resume is called before the load so the ad view is active again when a new banner
        // request starts.
        findViewById<AdView>(R.id.app_pane_home_ads).resume()
        GoogleHelper.loadBannerAd(findViewById(R.id.app_pane_home_ads))
    }

    override fun onViewAboutToHide() {
        // The ad is paused while the pane is hidden and resumed in onViewAboutToShow.
        findViewById<AdView>(R.id.app_pane_home_ads).pause()
    }

    override fun handleIntentTarget(targetId: String) {

    }

    fun loadItems(){
        // Toasts the total station count, for example "120 stations loaded!", using a
        // WeakReference so the toast does not hold on to the activity.
        DDialog.showToast(WeakReference(context as Activity), """${NetworkManager.radioList.size} stations loaded!""")
        findViewById<DGenericRecyclerView>(R.id.app_pane_home_rv).setItems(
                NetworkManager.categoriesList.filter {
                    // Empty categories are dropped before they reach the feed; for example,
                    // categories with 5, 0 and 3 entries produce two cards.
                    it.entry.isNotEmpty()
                }
        )
    }
}
