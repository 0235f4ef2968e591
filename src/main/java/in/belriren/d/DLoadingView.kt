/*
 * Custom ConstraintLayout that inflates a loading snippet into itself and switches it between
 * hidden, loading and error states through setType. Each visible state shows the snippet root and
 * exactly one of its loading or error sections. Error text comes from caller resources or, failing
 * that, from the network state.
 */
package `in`.belriren.d

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

class DLoadingView(
        context: Context,
    attrs: AttributeSet
) : ConstraintLayout (
        context, attrs
){
    enum class LOADING_TYPE {HIDE, SHOW_LOADING, SHOW_ERROR}

    /**
     * Hidden right after inflation, so the view stays gone until a caller asks for loading or
     * error.
     */
    init {
        inflate(context, R.layout.app_snippet_loading, this)
        setType(LOADING_TYPE.HIDE)
    }

    /**
     * Both ids are string resources, read only for SHOW_ERROR.
     */
    fun setType(type: LOADING_TYPE, error_title: Int? = null, error_subtitle: Int? = null){
        DLog.d("handleLoadingScreen $type")
        when (type){
            // HIDE leaves texts and inner sections untouched; the next show call resets them.
            LOADING_TYPE.HIDE -> {
                visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.app_snippet_loading).visibility = View.GONE
            }
            LOADING_TYPE.SHOW_LOADING -> {
                visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.app_snippet_loading).visibility = View.VISIBLE

                findViewById<LinearLayout>(R.id.app_snippet_loading_start).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.app_snippet_loading_error).visibility = View.GONE
            }
            LOADING_TYPE.SHOW_ERROR -> {
                // The subtitle is applied only inside the title branch, so a subtitle without a
                // title is ignored, and a title without a subtitle keeps whatever subtitle text
                // was last set.
                error_title?.let {
                    findViewById<TextView>(R.id.app_snippet_loading_error_title).setText(context.resources.getString(it))
                    error_subtitle?.let { subtitle -> findViewById<TextView>(R.id.app_snippet_loading_error_subtitle).setText(context.resources.getString(subtitle)) }
                }

                // Without a title the text depends on DNetworkReceiver.hasInternet: online gives
                // the empty-result messages, offline the no-internet ones.
                if(error_title == null){
                    if(DNetworkReceiver.hasInternet) {
                        findViewById<TextView>(R.id.app_snippet_loading_error_title).setText(resources.getString(R.string.empty))
                        findViewById<TextView>(R.id.app_snippet_loading_error_subtitle).setText(resources.getString(R.string.empty_subtitle))
                    }
                    else{
                        findViewById<TextView>(R.id.app_snippet_loading_error_title).setText(resources.getString(R.string.nointernet))
                        findViewById<TextView>(R.id.app_snippet_loading_error_subtitle).setText(resources.getString(R.string.nointernet_subtitle))
                    }
                }


                visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.app_snippet_loading).visibility = View.VISIBLE

                findViewById<LinearLayout>(R.id.app_snippet_loading_start).visibility = View.GONE
                findViewById<LinearLayout>(R.id.app_snippet_loading_error).visibility = View.VISIBLE
            }
        }
    }


}
