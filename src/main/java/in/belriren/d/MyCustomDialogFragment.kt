/*
 * Shows a dialog built from a caller-supplied layout and hooks. STATIC.newInstance fills the
 * public fields. show replaces any fragment with the same tag and commits. onCreate picks a
 * frameless full-screen style when asked. onCreateView inflates the layout and passes it, with the
 * dialog, to render. onDismiss calls onClose. The settings are plain properties on the instance,
 * not fragment arguments.
 */
package `in`.belriren.d

import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresApi
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class MyCustomDialogFragment: DialogFragment() {

    /**
     * Layout resource inflated in onCreateView; newInstance sets it.
     */
    var layoutId: Int = 0
    var onClose: (()->Unit)? = null
    var render: ((view: View, it: Dialog)->Unit)? = null
    var isFullScreen: Boolean = false
    var isLightDismiss: Boolean = false

    object STATIC{

        fun newInstance(
            layoutId: Int,
            render: ((view: View, it: Dialog)->Unit)? = null,
            isFullScreen: Boolean,
            isLightDismiss: Boolean,
            onClose: (()->Unit)?
        ): DialogFragment {
            val fragment = MyCustomDialogFragment()
            fragment.layoutId = layoutId
            fragment.render = render
            fragment.onClose = onClose
            fragment.isFullScreen = isFullScreen
            fragment.isLightDismiss = isLightDismiss
            return fragment
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    override fun show(manager: FragmentManager, tag: String?) {
        DLog.trace()
        try {
            val transaction = manager.beginTransaction();
            //Remove a previous fragment with the same tag
            val prev = manager.findFragmentByTag(tag);
            if (prev != null) {
                transaction.remove(prev);
            }
            transaction.add(this, tag).addToBackStack(null)
            // Commits even after state is saved; an IllegalStateException from the transaction is
            // reported instead of thrown.
            transaction.commitAllowingStateLoss()
        }catch (e: IllegalStateException){
            DTelemetry.exception(e)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        DLog.trace()
        super.onCreate(savedInstanceState)
        // Only full-screen dialogs change style; others keep the default.
        if (isFullScreen) {
            setStyle(
                STYLE_NO_FRAME,
                android.R.style.Theme_Holo_Light
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        DLog.trace()
        val view = inflater.inflate(layoutId, container, true)
        // When isLightDismiss is true, neither the back press nor an outside tap can cancel the
        // dialog.
        if (isLightDismiss){
            dialog!!.setCancelable(false)
            dialog!!.setCanceledOnTouchOutside(false)
        }
        render?.invoke(view, dialog!!)
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // onClose runs on every dismissal, after the base handling.
        onClose?.invoke()
    }

    override fun onDestroy() {
        DLog.trace()
        super.onDestroy()
    }
}
