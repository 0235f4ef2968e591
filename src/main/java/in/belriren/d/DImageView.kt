/*
 * ImageView that loads remote images with Picasso and falls back to a drawable resource id. The
 * companion holds settings shared by every instance: use_default_img, which is shown on creation
 * and used when no default is given, and disableNetworkLoad, which replaces every load with the
 * fallback. The instance's setURLImage picks the fallback and forwards to the companion method,
 * which performs the load.
 */
package `in`.belriren.d

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class DImageView : ImageView {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }


    private fun init(){
        use_default_img?.let { setImageResource(it) }
    }

    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(object : OnClickListener{
            override fun onClick(v: View?) {
                // Builds a new DCommonView on each click only to run its onClick before the
                // caller's listener.
                v?.let { DCommonView(it.context,null).onClick() }
                l?.onClick(v)
            }

        })
    }

    /**
     * An explicit default_id takes priority over use_default_img. A null url shows the fallback
     * directly, without calling Picasso.
     */
    fun setURLImage(url:String?, default_id:Int? = null)
    {
        if(default_id != null) {
            if(url!=null)
                setURLImage(this,url, default_id)
            else
                setImageResource(default_id)
        }
        else {
            if(url!=null)
                setURLImage(this,url, use_default_img)
            else
                use_default_img?.let { setImageResource(it) }
        }
    }

    companion object{
        var use_default_img:Int? = null
        var disableNetworkLoad = false
        fun setURLImage(imageView : ImageView,
                        url : String,
                        default_id : Int? = null,
                        onSuccess : (() -> Unit)? = null,
                        onError: (() -> Unit)? = null){

            // When loading is disabled, only the fallback is shown and neither onSuccess nor
            // onError is called.
            if(disableNetworkLoad){
                DLog.d("DNetwork call has disabled for ImageView")
                default_id?.let {
                    imageView.setImageResource(default_id)
                }
                return
            }

            // An empty url returns without touching the view, so the previous image stays.
            if(url.isEmpty())
                return

            // Both callbacks only forward to the optional lambdas; a failure is also logged with
            // its url.
            Picasso.get().load(url).into(imageView, object: Callback{
                override fun onSuccess() {
                    onSuccess?.invoke()
                }

                override fun onError(e: Exception?) {
                    DLog.e("IMG","Cannot fetch image $url")
                    onError?.invoke()
                }
            })
        }
    }


}
