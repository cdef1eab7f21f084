/*
 * Small view helpers for display size, dialog window transparency and vertical slide animations.
 */
package app.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;

public class ViewUtils {
    public static Point getDisplaySize(Activity activity) {
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * At 0.85 the dialog stays mostly opaque. setDialogAlpha silently ignores any failure, such as
     * a dialog without a window.
     */
    public static void dimDialog(Dialog dialog) {
        setDialogAlpha(dialog, 0.85f);
    }
    public static void setDialogAlpha(Dialog dialog, float a) {
        try {
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.alpha = a;
            dialog.getWindow().setAttributes(layoutParams);
            dialog.getWindow().getAttributes();
        }
        catch (Exception ex) {

        }
    }

    /**
     * Moves the view's drawing down from one view height above into place over 500 ms, and
     * fillAfter keeps the end state. View animations move only the drawing, not the layout bounds
     * or visibility.
     */
    public static void slideIn(View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Reverse of slideIn: shifts the drawing up by its own height and keeps it there. A view of
     * height 0, such as one not yet laid out, does not visibly move.
     */
    public static void slideOut(View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -view.getHeight());
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }
}
