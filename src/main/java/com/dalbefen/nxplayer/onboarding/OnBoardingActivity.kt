/*
 * Builds the onboarding slides from four parallel resource arrays, making one card per title, then
 * hands the list to the onboarder base activity and closes when its finish button is pressed.
 * Descriptions, icons and paddings are read at each title's index, so the title array sets how
 * many slides there are.
 */
package com.dalbefen.nxplayer.onboarding

import android.content.res.TypedArray
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.codemybrainsout.onboarder.AhoyOnboarderActivity
import com.codemybrainsout.onboarder.AhoyOnboarderCard
import com.dalbefen.ffplayer.R

class OnBoardingActivity : AhoyOnboarderActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val slides = ArrayList<AhoyOnboarderCard>()
        val titles: Array<out String> = resources.getStringArray(R.array.quickguide_title)
        val descriptions: Array<out String> = resources.getStringArray(R.array.quickguide_description)
        val icons: TypedArray = resources.obtainTypedArray(R.array.quickguide_image)
        val iconPaddings: TypedArray = resources.obtainTypedArray(R.array.quickguide_imagepadding)
        // First add our slides data
        for (index in titles.indices) {
            // A missing icon entry at an index falls back to ic_jellyfish.
            val item = AhoyOnboarderCard(titles[index],
                descriptions[index], icons.getResourceId(index, R.drawable.ic_jellyfish))
            item.setBackgroundColor(R.color.black_transparent)
            // The padding array holds dimension resource ids, so the id is read first and then
            // turned into pixels; a missing entry falls back to imagepadding0dp.
            item.marginTop = resources.getDimensionPixelSize(iconPaddings.getResourceId(index, R.dimen.imagepadding0dp))
            slides.add(item)
        }
        // Both typed arrays are recycled only after the loop has read every index, since a
        // recycled TypedArray must not be read again.
        icons.recycle()
        iconPaddings.recycle()
        // Then change the colors
        for (item in slides) {
            item.setTitleColor(R.color.white)
            item.setDescriptionColor(R.color.grey_200)
        }
        setFinishButtonTitle(getString(R.string.start))
        showNavigationControls(true)
        setGradientBackground()
        setFinishButtonDrawableStyle(ContextCompat.getDrawable(this, R.drawable.rounded_button))
        setOnboardPages(slides)
    }

    override fun onFinishButtonPressed() {
        // Finishing only closes the onboarding screen and returns to whatever started it.
        finish()
    }
}
