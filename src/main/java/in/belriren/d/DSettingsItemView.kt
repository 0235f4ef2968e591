/*
 * Builds one settings row with a title, a subtitle and at most one trailing control, an image
 * button or a switch, chosen by the XML dType attribute. After construction, callers either attach
 * a click listener, which reaches only the button, or call a bindSwitch overload to tie the switch
 * to a stored "1"/"0" flag.
 */
package `in`.belriren.d

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

class DSettingsItemView(context: Context?, attrs: AttributeSet?) : ConstraintLayout(context, attrs){

    init {
        DLog.trace()
        // The layout is inflated into this view itself, so the lookups below search the row's own
        // children.
        View.inflate(context, R.layout.app_snippet_settings_item,this)
        attrs?.let {
            val typedArray = context?.obtainStyledAttributes(it, R.styleable.DSettingsItemView, 0, 0)
            typedArray?.let {

                // A missing dTitle or dSubTitle falls back to the unknown string; with no
                // attributes at all, both texts keep what the layout declares.
                this.findViewById<TextView>(R.id.app_snippet_settings_item_title).text = resources.getText(it.getResourceId(R.styleable.DSettingsItemView_dTitle, R.string.unknown))
                this.findViewById<TextView>(R.id.app_snippet_settings_item_subtitle).text = resources.getText(it.getResourceId(R.styleable.DSettingsItemView_dSubTitle, R.string.unknown))
                // dType: 0 = no action, 1 = button, 2 = switch
                when(it.getInteger(R.styleable.DSettingsItemView_dType, 0)) {
                    // Values other than 0, 1 and 2 match no branch, so both controls keep their
                    // layout visibility.
                    0 -> {
                        this.findViewById<ImageButton>(R.id.app_snippet_settings_item_btn).visibility = View.GONE
                        this.findViewById<Switch>(R.id.app_snippet_settings_item_switch).visibility = View.GONE
                    }
                    1 -> {
                        this.findViewById<ImageButton>(R.id.app_snippet_settings_item_btn).visibility = View.VISIBLE
                        this.findViewById<Switch>(R.id.app_snippet_settings_item_switch).visibility = View.GONE
                    }
                    2 -> {
                        this.findViewById<ImageButton>(R.id.app_snippet_settings_item_btn).visibility = View.GONE
                        this.findViewById<Switch>(R.id.app_snippet_settings_item_switch).visibility = View.VISIBLE
                    }
                }


            }
            typedArray?.recycle()
        }
    }
    /**
     * The listener is attached to the trailing button only, not to the row.
     */
    override fun setOnClickListener(btnClick: OnClickListener) {
        findViewById<ImageButton>(R.id.app_snippet_settings_item_btn).setOnClickListener(btnClick)
    }
    fun bindSwitch(gk: DGK, cb: ((Boolean) -> Unit)? = null) {
        // Any stored value other than "1", including the empty default, shows the switch off, and
        // cb receives this initial state once.
        findViewById<Switch>(R.id.app_snippet_settings_item_switch).isChecked = DAppConfig.getGKString(gk, "") == "1"
        cb?.invoke(findViewById<Switch>(R.id.app_snippet_settings_item_switch).isChecked)
        // The isPressed check keeps programmatic changes, such as setting isChecked on a later
        // bind, from writing to the config or firing cb.
        findViewById<Switch>(R.id.app_snippet_settings_item_switch).setOnCheckedChangeListener { buttonView, isChecked ->
            if (findViewById<Switch>(R.id.app_snippet_settings_item_switch).isPressed) {
                DAppConfig.setGkString(context, gk, if(isChecked) "1" else "0")
                cb?.invoke(isChecked)
            }
        }
    }
    /**
     * Same flow as above, but the flag is kept in DPreferences under prefKey, with "0" as the
     * default.
     */
    fun bindSwitch(context: Context, prefKey: String, cb: ((Boolean) -> Unit)? = null) {
        findViewById<Switch>(R.id.app_snippet_settings_item_switch).isChecked = DPreferences.getString(context, prefKey, "0") == "1"
        cb?.invoke(findViewById<Switch>(R.id.app_snippet_settings_item_switch).isChecked)
        findViewById<Switch>(R.id.app_snippet_settings_item_switch).setOnCheckedChangeListener { buttonView, isChecked ->
            if (findViewById<Switch>(R.id.app_snippet_settings_item_switch).isPressed) {
                DPreferences.setString(context, prefKey, if(isChecked) "1" else "0")
                cb?.invoke(isChecked)
            }
        }
    }
    fun setSubtitle(string: String) {
        findViewById<TextView>(R.id.app_snippet_settings_item_subtitle).text = string
    }
}
