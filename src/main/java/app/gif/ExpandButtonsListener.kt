/*
 * Click listener that shows the given button group and hides the button that opened it.
 */
package app.gif

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

internal class ExpandButtonsListener(
        private val layout: LinearLayout,
        private val button: ImageButton
) : View.OnClickListener {

    override fun onClick(v: View) {
        layout.visibility = View.VISIBLE
        button.visibility = View.GONE
    }
}
