/*
 * Wraps a RecyclerView and a DLoadingView, both inflated from app_snipper_rv, in one widget whose
 * rows are drawn by a render lambda the caller supplies. setup must run first. It installs the
 * layout manager, the private Adapter, the end-of-list scroll listener, decorations and the layout
 * animation, and most later methods cast the RecyclerView's adapter to Adapter. setItems stores
 * the full list in mItems and passes it to the adapter, while setFilter sends a filtered copy of
 * mItems to the adapter without changing mItems. markState chooses between the list and the
 * loading view.
 */
package `in`.belriren.d

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AbsListView
import android.widget.EditText
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

class DGenericRecyclerView(context: Context, attrs: AttributeSet? = null): ConstraintLayout(context, attrs) {

    init {
        // Inflating with this as root attaches the layout's children directly to this view, so
        // every findViewById below depends on this having run.
        View.inflate(context,R.layout.app_snipper_rv, this)
    }

    /**
     * Set only when setup chooses a linear layout and left null for grids, which turns off the
     * end-of-list callback.
     */
    var linearLayoutManager: LinearLayoutManager? = null
    /**
     * The unfiltered list from the last non-empty setItems; filtering always starts from this
     * list, not from what the adapter currently shows.
     */
    var mItems: List<Any> = CopyOnWriteArrayList<Any>()
    /**
     * Set when a touch drag begins and cleared when onLastItemShown fires, so the callback runs at
     * most once per drag that reaches the end.
     */
    var isScrolling: Boolean = false
    var currentItems: Int = 0
    var totalItems: Int = 0
    var scrollOutItems: Int = 0

    /**
     * Meant to be called once; a second call adds another scroll listener and decoration, because
     * earlier ones are never removed.
     */
    fun setup(@LayoutRes layoutId: Int,
              isHorizantal: Boolean = false,
              gridCount: Int = -1,
              nestedScrollingEnabled: Boolean = true,
              onLastItemShown: (() -> Unit)? = null,
              separatorDrawable:Int? = null,
              itemDecoration: RecyclerView.ItemDecoration? = null,
              itemAnimationType: ItemAnimationType? = null,
              render: ((view: View, pos: Int, item: Any) -> Unit)?){


        // gridCount -1 selects a linear list in the chosen orientation. Any other value is the
        // span count of a vertical GridLayoutManager, so 3 gives three columns and isHorizantal is
        // ignored.
        if(gridCount == -1){
            linearLayoutManager = LinearLayoutManager(context,if(!isHorizantal) LinearLayoutManager.VERTICAL else LinearLayoutManager.HORIZONTAL,false)

            findViewById<RecyclerView>(R.id.app_snippet_rv_rv).layoutManager = linearLayoutManager
        }else{
            findViewById<RecyclerView>(R.id.app_snippet_rv_rv).layoutManager = GridLayoutManager(context,gridCount)
        }

        findViewById<RecyclerView>(R.id.app_snippet_rv_rv).adapter = Adapter(context,layoutId,render)

        findViewById<RecyclerView>(R.id.app_snippet_rv_rv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only linear layouts report reaching the end of the list
                linearLayoutManager?.let {
                    currentItems = linearLayoutManager!!.childCount
                    totalItems = linearLayoutManager!!.itemCount
                    scrollOutItems = linearLayoutManager!!.findFirstVisibleItemPosition()
                    // The end is on screen when the visible children plus the first visible
                    // position reach the total. For example, 5 children starting at position 15 of
                    // 20 items gives 5 + 15 = 20.
                    if (isScrolling && (currentItems + scrollOutItems == totalItems)) {
                        isScrolling = false
                        onLastItemShown?.invoke()
                    }
                }
            }
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only the start of a touch drag arms isScrolling, so a programmatic scroll such
                // as smoothScrollToPosition does not arm it.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    isScrolling = true
                }
            }
        })
        findViewById<RecyclerView>(R.id.app_snippet_rv_rv).isNestedScrollingEnabled = nestedScrollingEnabled

        // separatorDrawable takes priority over itemDecoration, and its divider uses vertical
        // orientation whatever the layout manager is.
        if(separatorDrawable != null){
            val mDividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            mDividerItemDecoration.setDrawable(context.resources.getDrawable(separatorDrawable))
            findViewById<RecyclerView>(R.id.app_snippet_rv_rv).addItemDecoration(mDividerItemDecoration)
        }else if(itemDecoration != null){
            findViewById<RecyclerView>(R.id.app_snippet_rv_rv).addItemDecoration(itemDecoration)
        }

        if(itemAnimationType != null){
            // The when covers all four enum values; this initial value only satisfies the
            // compiler.
            var animation_id = R.anim.layout_animation_fall_down

            when (itemAnimationType) {
                ItemAnimationType.ANIMATION_FALL_DOWN -> animation_id = R.anim.layout_animation_fall_down
                ItemAnimationType.SLIDE_FROM_RIGHT -> animation_id = R.anim.layout_item_animation_slide_from_right
                ItemAnimationType.SLIDE_FROM_BOTTOM -> animation_id = R.anim.layout_item_animation_slide_from_bottom
                ItemAnimationType.ZOOM_IN -> animation_id = R.anim.layout_item_animation_zoom
            }

            // The controller plays when the list lays out its children, and notifyDataSetChanged
            // below schedules it again.
            val controller = AnimationUtils.loadLayoutAnimation(context, animation_id)
            findViewById<RecyclerView>(R.id.app_snippet_rv_rv).layoutAnimation = controller
        }

    }

    /**
     * Null or empty input leaves mItems and the adapter unchanged and shows the no_item_found
     * error in place of the list.
     */
    fun setItems(items: List<Any>?,scrollToTop:Boolean = false){
        if(!items.isNullOrEmpty()) {
            markState(DLoadingView.LOADING_TYPE.HIDE)
            mItems = items
            (findViewById<RecyclerView>(R.id.app_snippet_rv_rv).adapter as Adapter).setItem(items)
            if(scrollToTop)
                findViewById<RecyclerView>(R.id.app_snippet_rv_rv).smoothScrollToPosition(0)
        } else {
            markState(DLoadingView.LOADING_TYPE.SHOW_ERROR,R.string.no_item_found)
        }

    }

    /**
     * Also replays the layout animation set in setup, unlike refreshList, which only notifies the
     * adapter.
     */
    fun notifyDataSetChanged(){
        (findViewById<RecyclerView>(R.id.app_snippet_rv_rv).adapter as Adapter).notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.app_snippet_rv_rv).scheduleLayoutAnimation()
    }

    /**
     * Each text change filters mItems with predicate(text, item), and an empty field restores all
     * of mItems. A later setItems shows its whole list whatever the field currently holds.
     */
    fun setFilter(editText:EditText, predicate:(kw:String,obj:Any)->Boolean){
        editText.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if(charSequence.isEmpty()) {
                    (findViewById<RecyclerView>(R.id.app_snippet_rv_rv).adapter as Adapter).setItem(mItems)
                    return
                }
                val mKw = charSequence.toString()
                (findViewById<RecyclerView>(R.id.app_snippet_rv_rv).adapter as Adapter).setItem(
                    mItems.filter {
                        predicate(mKw,it)
                    }
                )

            }
        })
    }

    /**
     * The error ids are string resources passed on to the loading view. The RecyclerView is
     * VISIBLE only for HIDE and GONE for every other type.
     */
    fun markState(type:DLoadingView.LOADING_TYPE, error_title:Int? = null,error_subtitle:Int? = null){
        findViewById<DLoadingView>(R.id.app_snippet_rv_loading).setType(type,error_title,error_subtitle)
        if(type == DLoadingView.LOADING_TYPE.HIDE){
            findViewById<RecyclerView>(R.id.app_snippet_rv_rv).visibility = View.VISIBLE
        } else{
            findViewById<RecyclerView>(R.id.app_snippet_rv_rv).visibility = View.GONE
        }
    }

    /**
     * Only scrolls smoothly to position and does not change how any row looks.
     */
    fun markHighlight(position:Int){
        findViewById<RecyclerView>(R.id.app_snippet_rv_rv).smoothScrollToPosition(position)
    }

    /**
     * Keeps the inflated row root so onBindViewHolder can pass it to render.
     */
    class BaseViewHolder<Any>(view: View) : RecyclerView.ViewHolder(view) {
        val rootView: View = view
    }

    /**
     * Every row inflates the same layoutId. Binding is left to render, which receives the row
     * view, its position and the item, and a null render leaves rows as inflated.
     */
    private class Adapter(val context: Context,
                          @LayoutRes val layoutId: Int,
                          val render: ((view:View,pos:Int,item: Any) -> Unit)?) : RecyclerView.Adapter<BaseViewHolder<Any>>() {
        var items: List<Any> = ArrayList<Any>()

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
            DLog.markPerf()
            return BaseViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false))
        }

        override fun onBindViewHolder(holder: BaseViewHolder<Any>, position: Int) {
            DLog.trace()
            render?.invoke(holder.rootView,position,items[position])
        }

        /**
         * Replaces the whole list and rebinds every row, without any diffing.
         */
        fun setItem(list:List<Any>){
            items = list
            notifyDataSetChanged()
        }

    }

    /**
     * Does nothing while no adapter is set, whereas notifyDataSetChanged needs setup to have run.
     */
    fun refreshList(){
        findViewById<RecyclerView>(R.id.app_snippet_rv_rv).adapter?.notifyDataSetChanged()
    }

    enum class ItemAnimationType{
        ANIMATION_FALL_DOWN,
        SLIDE_FROM_RIGHT,
        SLIDE_FROM_BOTTOM,
        ZOOM_IN
    }


}
