package com.dalbefen.nxplayer.player.slider

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import c.d.a.a.h.a_2
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.widget.GifView

class GifSliderView(
    context: Context,
    private val viewReadyListener: ViewReadyListener?
) : a_2(context) {

    private var gifView: GifView? = null

    override fun i(): View {
        val view = LayoutInflater.from(d()).inflate(R.layout.render_type_gif, null)
        val gif = view.findViewById<GifView>(R.id.slider_gif)
        bindGifView(view, gif)
        return view
    }

    private fun bindGifView(view: View, gif: GifView) {
        gifView = gif

        view.setOnClickListener {
            // The click is forwarded only when g_4 is set.
            if (g_4 != null) {
                g_4.J(this)
            }
        }

        val bar = view.findViewById<ProgressBar>(R.id.loading_bar)
        // The bar stays visible until the prepared listener hides it. The listener is attached
        // before the source so an early prepare still hides it.
        if (bar != null) bar.visibility = View.VISIBLE

        gif.setOnPreparedListener(HideLoadingListener(view))
        gif.setSourceUri(Uri.parse(h()))
        gif.setLooping(true)

        // Fill→FILL, CenterInside→FIT, Center→CENTER, anything else including null→FIT; n()
        // repeats this mapping.
        when (g()) {
            a_2.f_2.Fill -> gif.setScaleMode(GifView.ScaleMode.FILL)
            a_2.f_2.CenterInside -> gif.setScaleMode(GifView.ScaleMode.FIT)
            a_2.f_2.Center -> gif.setScaleMode(GifView.ScaleMode.CENTER)
            else -> gif.setScaleMode(GifView.ScaleMode.FIT)
        }

        // The listener is called only after the view is fully bound.
        viewReadyListener?.onViewReady(this)
    }

    /**
     * Before i() has run gifView is null and only super.n records the value.
     */
    override fun n(scaleType: a_2.f_2?): a_2 {
        if (gifView != null) {
            when (scaleType) {
                a_2.f_2.Fill -> gifView?.setScaleMode(GifView.ScaleMode.FILL)
                a_2.f_2.CenterInside -> gifView?.setScaleMode(GifView.ScaleMode.FIT)
                a_2.f_2.Center -> gifView?.setScaleMode(GifView.ScaleMode.CENTER)
                else -> gifView?.setScaleMode(GifView.ScaleMode.FIT)
            }
        }
        super.n(scaleType)
        return this
    }

    interface ViewReadyListener {
        fun onViewReady(slider: a_2)
    }

    private class HideLoadingListener(private val view: View) : GifView.OnPreparedListener {
        override fun onPrepared(gif: GifView) {
            val bar = view.findViewById<ProgressBar>(R.id.loading_bar)
            // INVISIBLE keeps the bar's layout space, unlike GONE.
            if (bar != null) bar.visibility = View.INVISIBLE
        }
    }
}
