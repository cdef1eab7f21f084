/*
 * Drives the page transitions of an image slider. When a page appears, it either runs a randomized
 * zoom or zoom-and-pan animation on the page's image view or, when no image animation runs, plays
 * the page's GifView. computeFactors picks a fresh pivot, scale and horizontal shift before each
 * animation, and the builder methods read those fields, so factors must be computed before any
 * animation is created. animatedView remembers the view started last, so stop and resume can
 * cancel or replay it. The setters only change fields read by later callbacks, so a new mode,
 * factor or duration applies from the next page onward.
 */
package com.dalbefen.nxplayer.player.slider

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.widget.GifView
import com.daimajia.slider.library.Animations.BaseAnimationInterface
import java.util.Random

class SliderAnimator : BaseAnimationInterface {
    // Horizontal translation as a fraction of the view width, and the last view found
    private var translationX = 0.0f
    /**
     * Set only in onNextItemAppear, either to the image view being animated or to the GifView
     * played instead. stop and resume act on this view alone.
     */
    private var animatedView: View? = null

    // Random ranges for the pivot and the scale factor
    private val smallScaleMin = 0.3f
    private val smallScaleMax = 0.7f
    /**
     * Despite their names, the Scale ranges feed the pivot: the small pair gives pivotX and the
     * normal pair gives pivotY, each as a fraction of the view size.
     */
    private val normalScaleMin = 0.2f
    private val normalScaleMax = 0.5f
    private val smallFactorMin = 1.2f
    private val smallFactorMax = 1.5f
    private val normalFactorMin = 1.4f
    private val normalFactorMax = 2.0f
    private val largeFactorMin = 1.5f
    private val largeFactorMax = 2.5f

    // Internal state
    private var durationMs: Long = 4000
    /**
     * NONE turns image animation off, so onNextItemAppear falls through to GIF playback.
     */
    private var mode: AnimationMode = AnimationMode.ZOOMONLY
    private var factor: ScaleFactor = ScaleFactor.SMALL
    private var pivotX = 0.5f
    private var pivotY = 0.5f
    /**
     * 2.0 is used only until the first computeFactors call replaces it.
     */
    private var scale = 2.0f
    /**
     * Cleared by stop and set again by resume. While it is false, onNextItemAppear plays the GIF
     * instead of animating.
     */
    private var animationEnabled: Boolean = true
    private var gifEnabled: Boolean = true

    // --- Lifecycle callbacks ---

    override fun onPrepareNextItemShowInScreen(view: View?) {
        // Starts the incoming page's GIF before it settles, but only when GIF playback is enabled.
        if (gifEnabled) {
            val gifView = view?.findViewById<GifView>(R.id.slider_gif)
            gifView?.play()
        }
    }

    override fun onPrepareCurrentItemLeaveScreen(view: View?) {
        // This and onCurrentItemDisappear split closing by the flag: this closes the GIF only when
        // GIF playback is disabled, and onCurrentItemDisappear only when it is enabled.
        if (!gifEnabled && view != null) {
            val gifView = view.findViewById<GifView>(R.id.slider_gif)
            gifView?.close()
        }
    }

    override fun onCurrentItemDisappear(view: View?) {
        if (gifEnabled && view != null) {
            val gifView = view.findViewById<GifView>(R.id.slider_gif)
            gifView?.close()
        }
    }

    override fun onNextItemAppear(view: View?) {
        // Reset first so that a page whose image is not animated reaches the GIF fallback below.
        animatedView = null
        if (animationEnabled && view != null && mode !== AnimationMode.NONE) {
            val imageView = view.findViewById<ImageView>(R.id.daimajia_slider_image)
            animatedView = imageView
            if (imageView != null) {
                // Draws new random factors for this page. The builders below read pivotX, pivotY,
                // scale and translationX, so this must run first.
                computeFactors()
                when (mode) {
                    AnimationMode.ZOOMONLY -> {
                        val zoomInAnim = createZoomInAnimation(imageView, durationMs, false)
                        imageView.startAnimation(zoomInAnim)
                    }

                    AnimationMode.ZOOMANDMOV -> {
                        // Example with 4000 ms: the zoom runs 2000 ms and the slide runs 4000 ms,
                        // both starting together, and fillAfter holds the zoomed state after the
                        // zoom ends. Integer division drops 1 ms for odd durations.
                        val halfDuration = durationMs / 2
                        val composite = AnimationSet(false)
                        composite.addAnimation(createZoomInAnimation(imageView, halfDuration, false))
                        composite.addAnimation(
                            createSlideAnimation(
                                imageView,
                                halfDuration * 2,
                                false
                            )
                        )
                        composite.setFillAfter(true)
                        composite.setFillEnabled(true)
                        imageView.startAnimation(composite)
                    }

                    AnimationMode.ZOOMMOVEANDBACK -> {
                        // Example with 4000 ms: the segment is 1333 ms, so the zoom takes 1333 ms
                        // and the slide 2666 ms. When the slide's end listener runs, it starts the
                        // 1333 ms zoom-out and return shift.
                        val segmentDuration = durationMs / 3
                        val chainAnim = AnimationSet(false)
                        chainAnim.addAnimation(
                            createZoomInAnimation(
                                imageView,
                                segmentDuration,
                                false
                            )
                        )
                        chainAnim.addAnimation(
                            createChainedSlide(
                                imageView,
                                segmentDuration * 2,
                                segmentDuration
                            )
                        )
                        imageView.startAnimation(chainAnim)
                    }

                    else -> {}
                }
            }
        }
        // Reached when animation is disabled, the mode is NONE, the view is null or it has no
        // image view. The GifView is then played even if gifEnabled is false.
        if (animatedView == null) {
            val gifView = view?.findViewById<GifView>(R.id.slider_gif)
            animatedView = gifView
            gifView?.play()
        }
    }

    // --- Animation builders ---

    private fun createSlideAnimation(
        imageView: View,
        duration: Long,
        selfChain: Boolean
    ): Animation {
        // The pixel distance comes from the current width, so a view with width 0 does not move.
        val animation = TranslateAnimation(
            0f, imageView.width * translationX,
            0f, 0f
        )
        // With selfChain, the slide is 200 ms shorter and its end listener starts a 100 ms
        // zoom-out and return.
        animation.duration = if (selfChain) duration - 200 else duration
        animation.fillAfter = true
        animation.isFillEnabled = true

        if (selfChain) {
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    startScaleAndSlide(imageView, 200L / 2)
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
        return animation
    }

    /**
     * Reverses zoom and shift together over the given duration. The zoom-out builder clears the
     * view's current animation first, and both parts start from scale and the slid offset, the
     * values where the previous animation ended.
     */
    private fun startScaleAndSlide(imageView: View, duration: Long) {
        val composite = AnimationSet(false)
        composite.addAnimation(createZoomOutAnimation(imageView, duration))

        val slideAnim: Animation = TranslateAnimation(
            imageView.width * translationX, 0f,
            0f, 0f
        )
        slideAnim.duration = duration
        slideAnim.fillAfter = true
        slideAnim.isFillEnabled = true
        composite.addAnimation(slideAnim)
        imageView.startAnimation(composite)
    }

    /**
     * Unlike createSlideAnimation, the return pass that follows uses continuationDelay as its
     * duration rather than a fixed 100 ms.
     */
    private fun createChainedSlide(
        imageView: View,
        duration: Long,
        continuationDelay: Long
    ): Animation {
        val slideAnim = TranslateAnimation(
            0f, imageView.width * translationX,
            0f, 0f
        )
        slideAnim.duration = duration
        slideAnim.fillAfter = true
        slideAnim.isFillEnabled = true
        slideAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                startScaleAndSlide(imageView, continuationDelay)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        return slideAnim
    }

    fun createZoomInAnimation(
        imageView: View,
        duration: Long,
        selfChain: Boolean
    ): Animation {
        // The pivot is in pixels. For a 1000 px wide view with pivotX 0.4, the zoom is centred at
        // x = 400.
        val zoomInAnim = ScaleAnimation(
            1.0f, scale, 1.0f, scale,
            imageView.width * pivotX,
            imageView.height * pivotY
        )
        zoomInAnim.duration = if (selfChain) duration - 200 else duration
        zoomInAnim.fillAfter = true
        zoomInAnim.isFillEnabled = true
        return zoomInAnim
    }

    fun createZoomOutAnimation(imageView: View, duration: Long): Animation {
        // Clearing here cancels whatever the view is running, including an enclosing set, before
        // the zoom-out starts.
        imageView.clearAnimation()
        val zoomOutAnim = ScaleAnimation(
            scale, 1.0f, scale, 1.0f,
            imageView.width * pivotX,
            imageView.height * pivotY
        )
        zoomOutAnim.duration = duration
        zoomOutAnim.fillAfter = true
        zoomOutAnim.isFillEnabled = true
        return zoomOutAnim
    }

    // --- Randomized factor computation ---

    private fun computeFactors() {
        pivotX = randomInRange(smallScaleMin, smallScaleMax)
        pivotY = randomInRange(normalScaleMin, normalScaleMax)
        when (factor) {
            ScaleFactor.SMALL -> scale = randomInRange(smallFactorMin, smallFactorMax)
            ScaleFactor.NORAML -> scale = randomInRange(normalFactorMin, normalFactorMax)
            ScaleFactor.LARGE -> scale = randomInRange(largeFactorMin, largeFactorMax)
        }

        // 2 * pivotX - 1 maps pivotX 0.3 to 0.7 onto a shift of -0.4 to 0.4 widths, toward the
        // same side as the pivot. ZOOMONLY gets 0, which neither clamp below changes.
        translationX = when (mode) {
            AnimationMode.ZOOMANDMOV, AnimationMode.ZOOMMOVEANDBACK -> 2 * pivotX - 1
            else -> 0f
        }

        // Clamp translation to the extra width gained by scaling
        if (pivotX <= 0.5f) {
            // Example: pivotX 0.3 and scale 1.2 give a shift of -0.4, but maxLeft is 0.2 * 0.7 =
            // 0.14, so the shift becomes -0.14.
            val maxLeft = (scale - 1) * (1 - pivotX)
            if (-translationX > maxLeft) {
                translationX = -maxLeft
            }
        } else {
            // Example: pivotX 0.6 and scale 1.3 give a shift of 0.2 and maxRight 0.3 * 0.6 = 0.18,
            // so the shift becomes 0.18.
            val maxRight = (scale - 1) * pivotX
            if (translationX > maxRight) {
                translationX = maxRight
            }
        }
    }

    private fun randomInRange(min: Float, max: Float): Float {
        // The result lies in [min, max) because nextFloat stays below 1. A new Random is created
        // on each call.
        return min + Random().nextFloat() * (max - min)
    }

    // --- Playback control ---

    fun stop() {
        // Cancels only the view started last. A GIF is paused only when GIF playback is disabled;
        // otherwise it keeps playing.
        animationEnabled = false
        val view = animatedView
        if (view != null) {
            if (view.getAnimation() != null) {
                view.getAnimation()!!.cancel()
                view.clearAnimation()
            }
        }
        if (!gifEnabled && animatedView is GifView) {
            (animatedView as GifView).pause()
        }
    }

    fun resume() {
        animationEnabled = true
        // Only a GIF view restarts here. Image animations restart on the next onNextItemAppear() call.
        if (animatedView is GifView) {
            (animatedView as GifView).play()
        }
    }

    // --- Configuration ---

    fun setDuration(duration: Long) {
        // onNextItemAppear() splits this value into halves or thirds depending on the mode.
        durationMs = duration
    }

    /**
     * Decides which of onPrepareCurrentItemLeaveScreen and onCurrentItemDisappear closes the
     * leaving GIF, and whether the incoming GIF starts early.
     */
    fun setGifEnabled(enabled: Boolean) {
        gifEnabled = enabled
    }

    fun setMode(animationMode: AnimationMode) {
        mode = animationMode
    }

    /**
     * Read only by computeFactors, so the new factor applies from the next page.
     */
    fun setFactor(scaleFactor: ScaleFactor) {
        factor = scaleFactor
    }

    enum class AnimationMode {
        NONE, ZOOMONLY, ZOOMANDMOV, ZOOMMOVEANDBACK
    }

    enum class ScaleFactor {
        SMALL, NORAML, LARGE
    }
}
