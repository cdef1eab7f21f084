package com.dalbefen.nxplayer.player.slider

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import c.d.a.a.h.a_2
import com.dalbefen.ffplayer.R

class ImageSliderView(context: Context) : a_2(context) {
    private var rootView: View? = null

    override fun i(): View {
        val view = LayoutInflater.from(d()).inflate(R.layout.render_type_default, null)
        val imageView = view.findViewById<ImageView>(R.id.daimajia_slider_image)
        rootView = view
        b(view, imageView)
        return view
    }

    /**
     * super.n runs first, then b is run again on the saved view; before i() has run there is no
     * view and only super.n applies.
     */
    override fun n(scaleType: a_2.f_2?): a_2 {
        super.n(scaleType)
        val root = rootView
        if (root != null) {
            val imageView = root.findViewById<ImageView>(R.id.daimajia_slider_image)
            b(root, imageView)
        }
        return this
    }
}
