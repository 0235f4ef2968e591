/*
 * Shows a dialog listing the given languages as a two-column grid of buttons, each labelled from
 * its string resource. A tap passes that language to the callback and dismisses the dialog.
 */
package `in`.belriren.d

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.Button
import androidx.fragment.app.FragmentActivity

object DLanguageSelection {
    /**
     * Each entry pairs a two-letter ISO 639-1 language code with the string resource shown as its
     * button label.
     */
    enum class LANG(val code: String, val textRes: Int){
        BENGALI("bn", R.string.bangla),
        HINDI("hi", R.string.hindi),
        MARATHI("mr", R.string.marathi) ,
        PUNJABI("pa", R.string.punjabi) ,
        ENGLISH("en", R.string.english) ,
        TAMIL("ta", R.string.tamil) ,
        TELUGU("te", R.string.telugu) ,
        KANNADA("kn", R.string.kannada) ,
        MALAYALAM("ml", R.string.malayalam)
    }


    /**
     * The shown code invokes onEnd only from a button tap, always with a non-null language, and
     * fills the grid from allowedLang.
     */
    fun showLanguageSelectionDialog(context: FragmentActivity, allowedLang: List<LANG>, onEnd: ((LANG?)->Unit)? = null){

        DDialog.showCustomDialog(context, "LANG_SELECTION", R.layout.app_snippet_lang_selection, {
            view, dialog ->
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
            dialog.window.requestFeature(Window.FEATURE_NO_TITLE);

            val recyclerView = view.findViewById<DGenericRecyclerView>(R.id.dgrv)
            recyclerView.setup(R.layout.item_lang_tag, gridCount = 2) { v,i,item ->
                var button = v as Button
                var item = item as DLanguageSelection.LANG
                button.setText(item.textRes)

                button.setOnClickListener {
                    onEnd?.invoke(item)
                    dialog.dismiss()

                }

            }

            recyclerView.setItems(allowedLang)
        }, true) {

        }

    }
}
