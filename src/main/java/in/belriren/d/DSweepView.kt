/*
 * A ViewPager that creates its own PagerAdapter in setup and is then filled through setData. Each
 * page is inflated from a per-position layout, or from the default layout, and is populated by the
 * render callback. A page-change listener passes the newly selected item and the previously
 * selected item to onPageSweep. setup must be called before setData, or setData only logs and
 * returns.
 */
package `in`.belriren.d

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

/**
 * Self-Contained view pager
 */
class DSweepView(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    var onViewEntered: ((view: View) -> Unit)? = null
    var onViewLeaved: ((view: View) -> Unit)? = null

    /**
     * Index of the last selected page, with -1 meaning none. It is used to look up the previous
     * item passed to onPageSweep.
     */
    private var prevPosition = -1
    var m_adapter: DSweepViewAdapter? = null

    fun setup(
        defaultLayoutId: Int,
        layoutIdMap: HashMap<Int, Int>? = null,
        onPageSweep: ((index: Int, leftItem: Any, rightItem: Any?, isLastView: Boolean) -> Unit)? = null,
        onViewEntered: ((currentView: View) -> Unit)? = null,
        render: ((
            currentIndex: Int,
            parentVIew: ViewGroup,
            item: Any
        ) -> Unit)?
    ) {
        // Every call builds a fresh adapter and attaches another page-change listener.
        m_adapter =
            DSweepViewAdapter(context, defaultLayoutId, layoutIdMap, render, onViewEntered)
        adapter = m_adapter

        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // Selections beyond the item count are ignored. Example: with 3 items, moving from
                // page 0 to page 2 calls onPageSweep(2, items[2], items[0], true), because 2 + 1
                // == 3.
                if (m_adapter != null && m_adapter!!.items.size > position) {
                    val prev =
                        if (prevPosition != -1 && m_adapter!!.items.size > prevPosition) {
                            m_adapter!!.items[prevPosition]
                        } else null
                    prevPosition = position
                    val cur = m_adapter!!.items[position]
                    if (onPageSweep != null) {
                        onPageSweep.invoke(
                            position,
                            cur,
                            prev,
                            position + 1 == m_adapter!!.items.size
                        )
                    }
                }
            }

        })
    }

    /**
     * @param initialIndex post set data navigation, reset positing will happen if null
     */
    fun setData(
        list: List<Any>,
        tabTitle: List<String>? = null,
        initialIndex: Int? = null
    ) {
        if (null == m_adapter) {
            DLog.d("Looks like you missed calling setup()")
            return
        }
        // The reset makes the first selection after new data report a null previous item. With
        // initialIndex set, any selection fired by the jump reports the item at initialIndex as
        // the previous one.
        prevPosition = -1
        m_adapter!!.setItem(list, tabTitle)
        if (null != initialIndex) {
            prevPosition = initialIndex
            setCurrentItem(initialIndex, false)
        }
    }

    /**
     * Returns null when there is no adapter, or when the current index is outside the items.
     */
    fun getCurItem(): Any? {
        return if (null != m_adapter) {
            m_adapter!!.items.getOrNull(getCurrentItem())
        } else {
            null
        }
    }

    fun refreshView() {
        m_adapter?.notifyDataSetChanged()
    }

    fun attachTabLayout(tab: TabLayout) = tab.setupWithViewPager(this)

    class DSweepViewAdapter(
        val context: Context,
        val defaultLayoutId: Int,
        val layoutIdMap: HashMap<Int, Int>?,
        val render: ((
            currentIndex: Int,
            parentView: ViewGroup,
            item: Any
        ) -> Unit)?,
        val onViewEntered: ((currentView: View) -> Unit)? = null
    ) : PagerAdapter() {

        var items = ArrayList<Any>()
        var mTabTitle: ArrayList<String>? = ArrayList()


        override fun instantiateItem(
            container: ViewGroup,
            position: Int
        ): Any {
            val inflater = LayoutInflater.from(context)
            // The map is keyed by page position. Example: with {0 -> A}, page 0 uses layout A and
            // every other page uses defaultLayoutId.
            val layout: Int = if (null != layoutIdMap && layoutIdMap.containsKey(position))
                layoutIdMap[position]!!
            else { defaultLayoutId }

            // Inflated without a parent, so the root's layout_ attributes are ignored. The layout
            // root must be a ViewGroup for the cast below.
            val view = inflater.inflate(
                layout,
                null
            )
            render?.invoke(
                position,
                view as ViewGroup,
                items[position]
            )
            (container as ViewPager).addView(view)
            // The page view itself is the key object, which isViewFromObject matches by equality.
            return view
        }

        override fun getCount() = items.size

        override fun isViewFromObject(view: View, `object`: Any) = view == `object`

        // POSITION_NONE makes every notifyDataSetChanged, from setItem or refreshView, destroy and
        // re-render all pages.
        override fun getItemPosition(`object`: Any) = POSITION_NONE

        fun setItem(list: List<Any>, tabTitle: List<String>?) {
            DLog.trace()
            items.clear()
            items.addAll(list)

            mTabTitle?.clear()
            if (tabTitle != null) {
                mTabTitle?.addAll(tabTitle)
            }

            notifyDataSetChanged()
        }

        override fun destroyItem(container: View, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }

        // PagerAdapter's ViewGroup overload forwards to the View overload above, which removes the
        // page.
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            super.destroyItem(container, position, `object`)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // When titles are present, there must be at least as many titles as items, or get
            // throws for the extra positions.
            return if (mTabTitle == null || mTabTitle!!.isEmpty()) {
                ""
            } else
                mTabTitle?.get(position) ?: ""
        }
    }

    /**
     * False for an empty list, since -1 never equals currentItem.
     */
    val isLast: Boolean
        get() = m_adapter?.let { it.items.size - 1 == currentItem } ?: false

    fun next() {
        // Moves one page right through ViewPager's arrow-key handling; prev moves one page left
        // the same way.
        arrowScroll(View.FOCUS_RIGHT)
    }

    fun prev() {
        arrowScroll(View.FOCUS_LEFT)
    }

}
