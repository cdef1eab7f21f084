/*
 * Focus listener that hides the button group and shows the expand button. It ignores hasFocus, so
 * it does this on both gaining and losing focus.
 */
package app.gif

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

internal class FocusCollapseListener(
        private val layout: LinearLayout,
        private val button: ImageButton
) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        layout.visibility = View.GONE
        button.visibility = View.VISIBLE
    }
}
