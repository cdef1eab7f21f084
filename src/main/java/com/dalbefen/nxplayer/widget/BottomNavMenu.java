/*
 * Builds a bottom navigation bar from four user-chosen item types stored under the keys
 * "menu.type.item0" to "menu.type.item3", followed by a fixed "more" item. showConfigDialog offers
 * one spinner per slot and writes each choice straight to preferences. It rebuilds a preview bar
 * from them and swaps values when two slots collide. DialogShowListener and ConfirmClickListener
 * then validate the result and apply it to the real bar. updateMenu hides options-menu entries
 * already present in the bar and gives the selected entry its accent icon. Type codes 0 to 9 map
 * to menu ids in two parallel switches that must stay in step.
 */
package com.dalbefen.nxplayer.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.media.PrefUtils;
import app.media.ThemeHelper;
import app.media.ViewUtils;

import com.dalbefen.ffplayer.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Arrays;
import java.util.List;

public class BottomNavMenu {
    /**
     * Entry i is the default type code for slot i; the loops here read only indices 0 to 3.
     */
    static int[] defaultMenuTypes = { 0, 1, 2, 8, 9 };

    private static void addMenuItem(Menu menu, int itemType) {
        // An out-of-range stored type adds nothing, so a bad preference yields a shorter bar
        // rather than an exception.
        if (itemType < 0 || itemType > 9)
            return;

        // The spinner position is saved directly as the type code, so this case order must match
        // the order of pref_mainui_buttomnav_menu_type_list_titles.
        switch (itemType) {
            case 0:
                menu.add(0, R.id.action_audio, 0, R.string.title_audio)
                    .setIcon(R.drawable.ic_menu_audioplaylist_grey);
                break;
            case 1:
                menu.add(0, R.id.action_video, 0, R.string.title_videos)
                    .setIcon(R.drawable.ic_menu_videoplaylist_grey);
                break;
            case 2:
                menu.add(0, R.id.action_image, 0, R.string.title_images)
                    .setIcon(R.drawable.ic_menu_imageplaylist_grey);
                break;
            case 3:
                menu.add(0, R.id.action_playlist, 0, R.string.title_playlists)
                    .setIcon(R.drawable.ic_menu_playlist_grey);
                break;
            case 4:
                menu.add(0, R.id.action_file, 0, R.string.title_files)
                    .setIcon(R.drawable.ic_openfolder_grey);
                break;
            case 5:
                menu.add(0, R.id.action_recent, 0, R.string.title_recent)
                    .setIcon(R.drawable.ic_menu_history_grey);
                break;
            case 6:
                menu.add(0, R.id.action_remote, 0, R.string.remote)
                    .setIcon(R.drawable.ic_menu_remote_grey);
                break;
            case 7:
                menu.add(0, R.id.action_iptv, 0, R.string.iptv)
                    .setIcon(R.drawable.ic_menu_live_tv_grey);
                break;
            case 8:
                menu.add(0, R.id.action_gif, 0, R.string.title_gif)
                    .setIcon(R.drawable.ic_menu_gif_grey);
                break;
            case 9:
                menu.add(0, R.id.action_more, 0, R.string.more)
                    .setIcon(R.drawable.ic_more_horiz_grey);
                break;
            }
    }

    /**
     * Returns -1 for codes outside 0 to 9; updateMenu skips those.
     */
    private static int getMenuIdForType(int itemType) {
        int menuId = -1;
        switch (itemType) {
            case 0:
                menuId = R.id.action_audio;
                break;
            case 1:
                menuId = R.id.action_video;
                break;
            case 2:
                menuId = R.id.action_image;
                break;
            case 3:
                menuId = R.id.action_playlist;
                break;
            case 4:
                menuId = R.id.action_file;
                break;
            case 5:
                menuId = R.id.action_recent;
                break;
            case 6:
                menuId = R.id.action_remote;
                break;
            case 7:
                menuId = R.id.action_iptv;
                break;
            case 8:
                menuId = R.id.action_gif;
                break;
            case 9:
                menuId = R.id.action_more;
                break;
            }
        return menuId;
    }

    /**
     * Takes a menu id, not a type code. Ids without an accent drawable, such as action_more,
     * return -1, which updateMenu ignores.
     */
    private static int getAccentIcon(int menuId) {
        int iconIdRes = -1;
        switch (menuId) {
            case R.id.action_audio:
                iconIdRes = R.drawable.ic_menu_audioplaylist_accent;
                break;
            case R.id.action_video:
                iconIdRes = R.drawable.ic_menu_videoplaylist_accent;
                break;
            case R.id.action_image:
                iconIdRes = R.drawable.ic_menu_imageplaylist_accent;
                break;
            case R.id.action_playlist:
                iconIdRes = R.drawable.ic_menu_playlist_accent;
                break;
            case R.id.action_file:
                iconIdRes = R.drawable.ic_openfolder_accent;
                break;
            case R.id.action_recent:
                iconIdRes = R.drawable.ic_menu_history_accent;
                break;
            case R.id.action_iptv:
                iconIdRes = R.drawable.ic_menu_live_tv_accent;
                break;
            case R.id.action_remote:
                iconIdRes = R.drawable.ic_menu_remote_accent;
                break;
            case R.id.action_gif:
                iconIdRes = R.drawable.ic_menu_gif_accent;
                break;
            case R.id.action_search:
                iconIdRes = R.drawable.ic_menu_search_accent;
                break;
            }
        return iconIdRes;
    }


    public static void showConfigDialog(Activity activity, final BottomNavigationView bottomNavView, int selectedMenuItem) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_config_mainui, null);

        /* load the hided menu buttons, there not set NavigationItemSelectedListener */
        final BottomNavigationView confNavView = (BottomNavigationView)layout.findViewById(R.id.bottom_navview);
        // With -1, rebuildBottomNav selects nothing, so the preview only reflects the saved slot
        // types.
        BottomNavMenu.rebuildBottomNav(activity, confNavView, -1);

        final List<CharSequence> menuTitles =
            Arrays.asList(activity.getResources().getStringArray(R.array.pref_mainui_buttomnav_menu_type_list_titles));

        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity, R.layout.wg_spinner_item, menuTitles);
        final ThemeHelper th = null;
        adapter.setDropDownViewResource(th.getThemedResource(activity, th.spinnerItemLayouts));

        // One spinner per slot. The tag carries that slot's preference key, so the listener knows
        // which slot fired.
        for (int i = 0; i < 4; i++) {
            Spinner spinner = (Spinner)layout.findViewById(getSpinnerId(i));
            spinner.setAdapter(adapter);
            String key = "menu.type.item" + i;
            spinner.setTag(key);
            final PrefUtils pref = null;
            spinner.setSelection(pref.getInt2(activity, key, defaultMenuTypes[i]));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected (AdapterView<?> parent, View  v, int position, long id) {
                    String key = parent.getTag().toString();
                    // curIndex is the slot's previous value, read before the new position is
                    // saved; the duplicate loop hands it to the colliding slot.
                    int curIndex = pref.getInt2(activity, key, -1);
                    if (curIndex != position) {
                        /* save the new selection */
                        pref.putInt(activity, key, position);
                        /* update preview bottom navigation view */
                        BottomNavMenu.rebuildBottomNav(activity, confNavView, -1);
                    }

                    /* check any duplicate */
                    for (int j = 0; j < 4; j++) {
                        String sj = "menu.type.item" + j;
                        if (sj.equals(key))
                            continue;

                        int index = pref.getInt2(activity, sj, defaultMenuTypes[j]);
                        // This is a swap. Example: slot0=0 and slot1=1, and the user picks 1 in
                        // slot0. Then curIndex is 0, slot0 is saved as 1, slot1 matches 1 and is
                        // set to 0, and spinner 2 shows 0.
                        if (index == position) {
                            pref.putInt(activity, sj, curIndex);
                            BottomNavMenu.rebuildBottomNav(activity, confNavView, -1);
                            int spinnerId = getSpinnerId(j);
                            Spinner sp = (Spinner)layout.findViewById(spinnerId);
                            sp.setSelection(curIndex);
                        }
                    }
               }

                @Override
                public void onNothingSelected (AdapterView<?> parent) {
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.custombottomnav);
        builder.setView(layout);
        builder.setPositiveButton(R.string.ok, null);

        final Dialog dialog = builder.create();
        // Not cancelable, so the dialog closes only through the confirm handler, which refuses
        // duplicate slots.
        dialog.setCancelable(false);

        ViewUtils.dimDialog(dialog);
        /* set click listener here, so that dismiss dialog after positive button clicked */
        dialog.setOnShowListener(new DialogShowListener(activity, bottomNavView, selectedMenuItem));
        dialog.show();
    }

    public static void updateMenu(Context context, Menu menu, int selectedMenuItem) {
        // The whole group is made visible first, so an item removed from the bar reappears in the
        // menu on the next call.
        menu.setGroupVisible(R.id.menu_fragments, true);
        for (int i = 0; i < 4; i++) {
            /* hide the menu items that are already shown in the bottom navigation */
            int menuType = PrefUtils.getInt2(context, "menu.type.item" + i, defaultMenuTypes[i]);
            int menuId = getMenuIdForType(menuType);
            if (menuId != -1) {
                MenuItem menuItem = menu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setVisible(false);
            }
        }

        // selectedMenuItem is a menu id; its accent icon replaces the grey one only when
        // getAccentIcon finds a drawable.
        MenuItem item = menu.findItem(selectedMenuItem);
        if (item == null)
            return;

        int iconIdRes = getAccentIcon(selectedMenuItem);
        if (iconIdRes > 0)
            item.setIcon(iconIdRes);
    }

    /**
     * Clears and re-adds all items on each call: four slots plus "more" gives up to five, within
     * BottomNavigationView's five-item limit. Duplicates are not checked here.
     */
    public static void rebuildBottomNav(Context context, BottomNavigationView navView, int selectedMenuItem) {
        Menu menu = navView.getMenu();
        menu.clear();
        for (int i = 0; i < 4; i++) {
            int menuType = PrefUtils.getInt2(context, "menu.type.item" + i, defaultMenuTypes[i]);
            addMenuItem(menu, menuType);
        }
        addMenuItem(menu, 9);

        // Only positive ids are selected, so -1 from the preview leaves the selection untouched.
        if (selectedMenuItem > 0)
            navView.setSelectedItemId(selectedMenuItem);
    }

    /**
     * Any index outside 0 to 3 falls back to the first spinner.
     */
    private static int getSpinnerId(int index) {
        int id = R.id.spinner_item1;
        switch (index) {
            case 0:
                id = R.id.spinner_item1;
                break;
            case 1:
                id = R.id.spinner_item2;
                break;
            case 2:
                id = R.id.spinner_item3;
                break;
            case 3:
                id = R.id.spinner_item4;
                break;
        }
        return id;
    }
}
