/*
 * A Button whose click listener is wrapped so each click runs the caller's listener first, then
 * DCommonView's click handling.
 */
package `in`.belriren.d

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button

class DButton(context: Context, attrs: AttributeSet) : Button(context, attrs) {
    val mDCommonView: DCommonView = DCommonView(context, attrs)

    override fun setOnClickListener(listener: View.OnClickListener?) {
        super.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A null listener still installs the wrapper.
                listener?.onClick(v)
                mDCommonView.onClick()
            }
        })
    }
}
