/*
 * Click listener that hides the given button group and shows the button that reopens it.
 */
package app.gif

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

internal class CollapseButtonsListener(
        private val layout: LinearLayout,
        private val button: ImageButton
) : View.OnClickListener {

    override fun onClick(v: View) {
        layout.visibility = View.GONE
        button.visibility = View.VISIBLE
    }
}
