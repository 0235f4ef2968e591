/*
 * Shows a paged first-run walkthrough of title, subtitle and image pages, either embedded as a
 * pane or inside a dialog. Both paths inflate the same layout and pass it to render, which binds
 * the close button and the dismiss area to an end callback, sets up the pager with its page binder
 * and tab strip, and then loads the items. The embedded view starts with no pages and a no-op end
 * callback, so closing it does nothing and pages arrive later through setData. The dialog path's
 * end callback dismisses the dialog and stores the first-boot flag that shouldShow reads.
 */
package `in`.belriren.d

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.tabs.TabLayout

open class DFTUXView(context:Context, attrs:AttributeSet) : DAppPaneView(context,attrs) {
    /**
     * The pane lifecycle hooks are left empty because this view keeps no state of its own to set
     * up or release.
     */
    override fun onViewAboutToShow(firstTime: Boolean,onBackPressed: Boolean,anyArgs: Any?) {

    }

    override fun onViewAboutToHide() {

    }

    override fun onDestroy() {

    }

    override fun handleIntentTarget(targetId: String) {

    }
    /**
     * One walkthrough page, where img is a drawable resource id that is passed to
     * ImageView.setImageResource.
     */
    data class Item(val title:String, val subtitle:String, val img:Int)
    init {
        /**
         * The layout is attached to this view, then wired with an empty page list and an end
         * callback that does nothing.
         */
        val view = View.inflate(context, R.layout.app_snipper_ftux, this)
        render(view, ArrayList<Item>()){}
    }

    fun setData(items:ArrayList<Item>) {
        val vp = findViewById<DSweepView>(R.id.app_snippper_ftux_vp)
        vp.setData(items)
    }

    companion object {
        /**
         * Returns true until the dialog's end callback has stored the first-boot flag.
         */
        fun shouldShow(context:Context) : Boolean {
            return DFirstBoot.isFirstBoot(context)
        }

        fun showFTUXAsDialog(context: FragmentActivity, items:ArrayList<Item>, onComplete:(()->Unit)?=null) {
            DDialog.showCustomDialog(context, "FTUX", R.layout.app_snipper_ftux, {view,dlg->
                dlg.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dlg.window!!.requestFeature(Window.FEATURE_NO_TITLE)
               // Either close control dismisses the dialog, marks first boot complete and then
               // calls onComplete, in that order.
               render(view, items){
                   dlg.dismiss()
                   DFirstBoot.markFirstBootComplete(context)
                   onComplete?.invoke()
               }
        }, true) {}}



        /**
         * The items are loaded last, after the page binder and the tab strip are in place.
         */
        fun render(view: View, items:ArrayList<Item>, onEnd:()->Unit) {
            view.findViewById<ImageButton>(R.id.ftux_close).setOnClickListener {
                onEnd()
            }
            view.findViewById<View>(R.id.click_on_dismiss).setOnClickListener {
                DLog.trace()
                onEnd()
            }
            val vp = view.findViewById<DSweepView>(R.id.app_snippper_ftux_vp)
            vp.setup(
                R.layout.app_snipper_ftux_item,
                null,
                onPageSweep = { index, itemview, data, isLast ->
                    if(isLast) {
                        view.findViewById<ImageButton>(R.id.ftux_close).visibility = View.VISIBLE
                    }
                },
                onViewEntered= { itemView ->
                    DAnimation.doFadeInAnimation(itemView.findViewById<View>(R.id.img))
                }
            ) { index: Int, itemView: ViewGroup, d: Any ->
                val data = d as Item
                val title = itemView.findViewById<TextView>(R.id.title)
                title.text = data.title
                val subtitle = itemView.findViewById<TextView>(R.id.subtitle)
                subtitle.text = data.subtitle
                val img = itemView.findViewById<ImageView>(R.id.img)
                img.setImageResource(data.img)
            }
            val vp_tab = view.findViewById<DSweepView>(R.id.app_snippper_ftux_vp)
            val vp_r = view.findViewById<TabLayout>(R.id.app_snippper_ftux_tab)
            vp_tab.attachTabLayout(vp_r)
            view.findViewById<DSweepView>(R.id.app_snippper_ftux_vp)
                .setData(items)
        }
    }
}
