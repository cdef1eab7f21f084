/*
 * Shows an animated GIF from the slider's URL in a GifView in place of a static image page.
 * getView inflates the layout, then bindGifView keeps the GifView, forwards clicks, shows a
 * loading bar until the GIF is prepared, turns on looping, applies the scale mode and finally
 * notifies the optional ViewReadyListener. setScaleType applies the same scale mapping to the kept
 * GifView, so a change made after the page is built still takes effect.
 */
package com.dalbefen.nxplayer.player.slider

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import com.daimajia.slider.library.SliderTypes.BaseSliderView
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.widget.GifView

class GifSliderView(
    context: Context,
    private val viewReadyListener: ViewReadyListener?
) : BaseSliderView(context) {

    /**
     * Set by bindGifView and null until getView has run, which setScaleType checks before touching
     * it.
     */
    private var gifView: GifView? = null

    override fun getView(): View {
        val view = LayoutInflater.from(getContext()).inflate(R.layout.render_type_gif, null)
        val gif = view.findViewById<GifView>(R.id.slider_gif)
        bindGifView(view, gif)
        return view
    }

    private fun bindGifView(view: View, gif: GifView) {
        gifView = gif

        view.setOnClickListener {
            // The click is forwarded only when mOnSliderClickListener is set.
            if (mOnSliderClickListener != null) {
                mOnSliderClickListener.onSliderClick(this)
            }
        }

        val bar = view.findViewById<ProgressBar>(R.id.loading_bar)
        if (bar != null) bar.visibility = View.VISIBLE

        // The listener is attached before the source is set, and it hides the bar that was just
        // made visible.
        gif.setOnPreparedListener(HideLoadingListener(view))
        gif.setSourceUri(Uri.parse(getUrl()))
        gif.setLooping(true)

        // Fit→FILL, CenterInside→FIT, FitCenterCrop→CENTER, anything else including null→FIT;
        // setScaleType() repeats this mapping.
        when (getScaleType()) {
            BaseSliderView.ScaleType.Fit -> gif.setScaleMode(GifView.ScaleMode.FILL)
            BaseSliderView.ScaleType.CenterInside -> gif.setScaleMode(GifView.ScaleMode.FIT)
            BaseSliderView.ScaleType.FitCenterCrop -> gif.setScaleMode(GifView.ScaleMode.CENTER)
            else -> gif.setScaleMode(GifView.ScaleMode.FIT)
        }

        // Called last, after source, looping and scale mode are set, so the listener receives a
        // fully configured page.
        viewReadyListener?.onViewReady(this)
    }

    /**
     * Before getView() has run gifView is null and only super.setScaleType records the value.
     */
    override fun setScaleType(scaleType: BaseSliderView.ScaleType?): BaseSliderView {
        if (gifView != null) {
            when (scaleType) {
                BaseSliderView.ScaleType.Fit -> gifView?.setScaleMode(GifView.ScaleMode.FILL)
                BaseSliderView.ScaleType.CenterInside -> gifView?.setScaleMode(GifView.ScaleMode.FIT)
                BaseSliderView.ScaleType.FitCenterCrop -> gifView?.setScaleMode(GifView.ScaleMode.CENTER)
                else -> gifView?.setScaleMode(GifView.ScaleMode.FIT)
            }
        }
        super.setScaleType(scaleType)
        return this
    }

    /**
     * Lets the owner learn when a page's view has been built; the slider passed in is this view.
     */
    interface ViewReadyListener {
        fun onViewReady(slider: BaseSliderView)
    }

    private class HideLoadingListener(private val view: View) : GifView.OnPreparedListener {
        override fun onPrepared(gif: GifView) {
            val bar = view.findViewById<ProgressBar>(R.id.loading_bar)
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            if (bar != null) bar.visibility = View.INVISIBLE
        }
    }
}
