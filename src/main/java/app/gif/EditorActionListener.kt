/*
 * Editor action listener that makes the keyword field consume any IME action except Done, which
 * falls through to the default handling.
 */
package app.gif

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

internal object EditorActionListener : TextView.OnEditorActionListener {

    // Consumes every editor action except Done
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return actionId != EditorInfo.IME_ACTION_DONE
    }
}
