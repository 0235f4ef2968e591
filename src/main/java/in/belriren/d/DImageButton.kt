/*
 * Image button that switches between an active and a passive image on each click, using the state
 * and drawable ids kept in a DCommonView built from the same attributes. On every click it calls
 * DCommonView.onClick, then toggles the state, then runs the caller's listener if there is one.
 */
package `in`.belriren.d

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton

class DImageButton(context: Context, attrs: AttributeSet?) : ImageButton(context, attrs){

    private val mDCommonView = DCommonView(context,attrs)

    init {
        renderDrawable()
        super.setOnClickListener(object :OnClickListener{
            override fun onClick(v : View) {
                mDCommonView.onClick()
                toggleActive()
            }

        })
    }

    /**
     * Wraps the caller's listener so the toggle set up in init still runs after this replaces that
     * listener.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(object :OnClickListener{
            override fun onClick(v : View) {
                mDCommonView.onClick()
                toggleActive()
                l?.onClick(v)
            }
        })
    }

    fun toggleActive() {
        mDCommonView.mActive = !mDCommonView.mActive
        renderDrawable()
    }

    /**
     * A drawable id of 0 means none, so the current image stays as it is.
     */
    fun renderDrawable() {
        if(mDCommonView.mActive){
            if(mDCommonView.mActiveDrawable!=0) {
                setImageResource(mDCommonView.mActiveDrawable)
            }
        } else {
            if(mDCommonView.mPassiveDrawable!=0)
                setImageResource(mDCommonView.mPassiveDrawable)
        }
    }

    fun setIsActive(isActive:Boolean){
        mDCommonView.mActive = isActive
        renderDrawable()
    }

}
