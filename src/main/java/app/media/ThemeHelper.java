/*
 * Reads theme and thumbnail settings, stored as numeric strings in the default preferences, and
 * turns them into resource ids and grid column counts. The theme style number indexes the parallel
 * arrays such as appThemes and primaryColors through getThemedResource, so each array holds one
 * entry per style in the same order.
 */
package app.media;

import android.content.Context;
import android.view.View;

import com.dalbefen.ffplayer.R;

public class ThemeHelper {
    /**
     * The stored value must be a decimal string, or Integer.parseInt throws NumberFormatException.
     * "0" is used when the key is unset.
     */
    public static int getThemeStyle(Context context){
        int value = Integer.parseInt(PrefUtils.getString2(context, context.getString(R.string.pref_key_general_themestyle), defaultThemeStyle));
        return value;
    }

    public static int getThumbnailSize(Context context){
        int value = Integer.parseInt(PrefUtils.getString2(context, context.getString(R.string.pref_key_general_thumbnailstyle), context.getString(R.string.pref_thumbnail_size_default_value)));
        return value;
    }

    public static int getThumbnailAspectRatio(Context context){
        int value = Integer.parseInt(PrefUtils.getString2(context, context.getString(R.string.pref_key_general_thumbnailaspectratio), context.getString(R.string.pref_thumbnail_aspect_ratio_default_value)));
        return value;
    }

    /**
     * Reads the aspect-ratio setting, not a padding setting of its own: 0 gives padding_xlarge, 1
     * gives padding_normalplus, and any other value gives padding_normal.
     */
    public static int getThumbnailPaddingRes(Context context){
        int value = Integer.parseInt(PrefUtils.getString2(context, context.getString(R.string.pref_key_general_thumbnailaspectratio), context.getString(R.string.pref_thumbnail_aspect_ratio_default_value)));
        switch (value) {
            case 0: return R.dimen.padding_xlarge;
            case 1: return R.dimen.padding_normalplus;
            default: return R.dimen.padding_normal;
        }
    }

    /**
     * A style past the end of resIds falls back to index 0; for example, style 2 with two entries
     * returns resIds[0]. style must not be negative, or the array access throws.
     */
    public static int getThemedResource(Context context, int []   resIds){
        int style = getThemeStyle(context);
        if (resIds.length > style) {
            return resIds[style];
        } else {
            return resIds[0];
        }
    }






    public static int getThemedPrimaryColor(Context context){
        return getThemedResource(context, primaryColors);
    }

    private static String defaultThemeStyle = "0";

    // index 0 is default when given index is out of range
    public static int [] appThemes = {R.style.AppTheme_NoActionBar, R.style.AppTheme_Dark_NoActionBar};
    public static int [] neutralColors = {R.color.light_gray, R.color.gray_black};
    public static int [] primaryColors = {R.color.colorPrimary, R.color.light_black};
    public static int [] spinnerItemLayouts = {R.layout.wg_spinner_dropdown_item, R.layout.wg_spinner_dropdown_item_dark};
    public static int [] subtitleStyleLayouts = {R.layout.fm_dialog_subtitlestyle, R.layout.fm_dialog_subtitlestyle_dark};
    public static int [] gridItemLayouts = {R.layout.fm_gridview_item, R.layout.fm_gridview_item_dark};
    public static int [] gridItem2Layouts = {R.layout.fm_gridview_item2, R.layout.fm_gridview_item2_dark};
    /**
     * density is fixed at 1.0, so the scaling steps and the final rounding leave values unchanged.
     * Each column needs grid_width plus twice grid_item_space, and the width left after left and
     * right padding is divided by that and rounded down. The result is then raised to a minimum
     * that depends on thumbnail size and orientation. Example: width 1080, no padding, grid_width
     * 300 and spacing 8 give 1080 / 316 = 3, the portrait minimum is 3, so 3 columns. Before
     * layout the width is 0, so the minimum wins.
     */
    public static int calculateGridColumns(View grid) {
		float density = 1.0f;
        int columnWidth = (int)(density * (float)grid.getResources().getDimensionPixelSize(R.dimen.grid_width));

        int gridItemSpacing = grid.getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        gridItemSpacing = (int) (density * (float) (gridItemSpacing * 2));

        int verticalPadding = (int) (density * (float) (grid.getPaddingLeft() + grid.getPaddingRight()));
        int minColumns = 2;
        int thumbnailSize = ThemeHelper.getThumbnailSize(grid.getContext());
        // Sizes 0 and 1 need 4 columns in landscape and 3 in portrait. Other sizes need 3 in
        // landscape and keep 2 in portrait. Landscape here means the root view is wider than it is
        // tall.
        switch (thumbnailSize) {
            case 0:
                if (grid.getRootView().getWidth() > grid.getRootView().getHeight()) {
                    minColumns = 4;
                } else {
                    minColumns = 3;
                }
                break;
            case 1:
                if (grid.getRootView().getWidth() > grid.getRootView().getHeight()) {
                    minColumns = 4;
                } else {
                    minColumns = 3;
                }
                break;
            default:
                if (grid.getRootView().getWidth() > grid.getRootView().getHeight()) {
                    minColumns = 3;
                }
                break;
        }
        int n = Math.max(minColumns, ((grid.getWidth() - verticalPadding) / (columnWidth + gridItemSpacing)));
        int columns = (int) Math.max(1, Math.round(n / density));
        return columns;
    }
}
