package com.dalbefen.nxplayer.player.slider

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.daimajia.slider.library.SliderTypes.BaseSliderView
import com.dalbefen.ffplayer.R

class ImageSliderView(context: Context) : BaseSliderView(context) {
    private var rootView: View? = null

    override fun getView(): View {
        val view = LayoutInflater.from(getContext()).inflate(R.layout.render_type_default, null)
        val imageView = view.findViewById<ImageView>(R.id.daimajia_slider_image)
        rootView = view
        bindEventAndShow(view, imageView)
        return view
    }

    /**
     * super.setScaleType runs first, then bindEventAndShow is run again on the saved view; before
     * getView() has run there is no view and only super.setScaleType applies.
     */
    override fun setScaleType(scaleType: BaseSliderView.ScaleType?): BaseSliderView {
        super.setScaleType(scaleType)
        val root = rootView
        if (root != null) {
            val imageView = root.findViewById<ImageView>(R.id.daimajia_slider_image)
            bindEventAndShow(root, imageView)
        }
        return this
    }
}
