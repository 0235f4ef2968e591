/*
 * Helpers that start view animations: fades and a scale built in code with a shared 500 ms
 * duration, and pulse and rotate loaded from animation resources. The fades also switch
 * visibility, so the view ends up shown or removed from layout.
 */
package `in`.belriren.d

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.ScaleAnimation

object DAnimation {
    fun doFadeInAnimation(view:View) {
        val fadeIn: AlphaAnimation = AlphaAnimation(0f, 1f).apply {
            duration = DURATION
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(p0: Animation?) {
                }

                override fun onAnimationEnd(p0: Animation?) {
                }

                override fun onAnimationStart(p0: Animation?) {
                    // Made visible at the start, so a hidden view is drawn while its alpha rises
                    // from 0.
                    view.visibility = View.VISIBLE
                }
            })
        }
        view.startAnimation(fadeIn)
    }

    fun doFadeOutAnimation(view:View) {
        val fadeOut: AlphaAnimation = AlphaAnimation(1f, 0f).apply {
            duration = DURATION
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(p0: Animation?) {

                }

                override fun onAnimationEnd(p0: Animation?) {
                    // Set to GONE at the end because a view animation does not change the view's
                    // own alpha; without this the view would reappear fully opaque.
                    view.visibility = View.GONE
                }

                override fun onAnimationStart(p0: Animation?) {

                }
            })
        }
        view.startAnimation(fadeOut)
    }

    fun doScaleAnimation(view: View) {
        // Grows both axes from 0 to 1 around the view's center, with pivots at half its own width
        // and height.
        val scaleAnimation = ScaleAnimation(
            0f,
            1f,
            0f,
            1f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ).apply {
            duration = DURATION
        }
        view.startAnimation(scaleAnimation)
    }

    fun doPulseAnimation(view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(view.context, R.anim.d_pulse));
    }

    fun doRotateAnimation(view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(view.context, R.anim.d_rotate_infi));
    }

    fun stopAnimation(view:View) {
        view.clearAnimation();
    }

    private const val DURATION = 500L
}
