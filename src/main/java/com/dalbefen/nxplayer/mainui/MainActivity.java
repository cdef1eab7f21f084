/*
 * Runs the app's main screen, where a drawer, a bottom navigation bar and a vertical toolbar all
 * feed page choices into selectMenuItem, which shows one fragment at a time inside
 * R.id.contentFrame. Top-level pages are found by a tag equal to their localized title, added
 * once, and afterwards only hidden and shown, so each keeps its state. Sub-pages opened through
 * the MainView callbacks are added on top and flagged by isSubFragment, so a back press or a new
 * page choice can take them off again. currentFragment, currentMenuId, currentTag and
 * isSubFragment are the state every navigation path reads and updates, and they are saved and
 * restored across recreation. The activity also asks for storage permission, starts onboarding on
 * first run, recreates itself when display preferences change, opens streams and playlists, and
 * makes exit take two back presses, with the second one able to stop the file sharing service.
 */
package com.dalbefen.nxplayer.mainui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.base.Host;
import app.category.ui.CategoryFragment;
import app.classification.ClassificationFragment;
import app.playlist2.PlaylistEditorFragment;
import app.gif.GifExplorerFragment;
import app.history.ui.HistoryFragment;
import app.iptv.playlist.PlaylistImporterFragment;
import app.media.model.MediaFilter;
import app.media.model.MediaItem;
import app.iptv.view.PlaylistManagerFragment;
import app.remote.RemoteExplorerFragment;
import app.playlist3.FileSearchFragment;
import app.media.HistoryStore;
import app.media.MediaType;
import app.media.PlaylistImporter;
import app.media.PrefUtils;
import app.media.ResumePoint;
import app.media.TimeUtils;
import app.media.ThemeHelper;
import app.media.ViewUtils;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.codecinfo.CodecInfoActivity;
import com.dalbefen.nxplayer.fileexplorer.FileExplorerFragment;
import com.dalbefen.nxplayer.network.httpserver.HttpFileService;
import com.dalbefen.nxplayer.network.httpserver.ServerConfig;
import com.dalbefen.nxplayer.onboarding.OnBoardingActivity;
import com.dalbefen.nxplayer.player.PlayerIntents;
import com.dalbefen.nxplayer.settings.SettingsActivity;
import com.dalbefen.nxplayer.widget.BottomNavMenu;
import com.dalbefen.nxplayer.widget.ExitDialog;
import com.dalbefen.nxplayer.widget.NetworkSharingDialog;
import com.dalbefen.nxplayer.widget.OpenMediaDialogFragment;
import com.dalbefen.nxplayer.widget.ProgressDialogHelper;
import com.dalbefen.nxplayer.widget.toolbar.VerticalToolBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;

/**
 * Implements the navigation, preference, URL and page callbacks itself, so every one of those
 * events lands in this object and works on the same navigation fields.
 */
public class MainActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener, OpenMediaDialogFragment.UrlSelectionListener, MainView, PageSelectionListener {
    /**
     * Null when the layout has no nav_view; the drawer listener is installed and the codec info
     * item is adjusted only when it is present.
     */
    private NavigationView navigationView = null;
    private DrawerLayout drawerLayout;
    /**
     * Null when the layout has no bottom_navview; onCreate then starts on R.id.action_audio, and
     * setBottomNavSelection and the More popup do nothing.
     */
    private BottomNavigationView bottomNavigationView = null;
    /**
     * Time in milliseconds of the back press that last showed the exit hint. Because it starts at
     * 0, the very first back press always shows the hint instead of exiting.
     */
    private long lastBackPressTime;

    /**
     * The fragment now on screen. It is null before the first page is shown and right after a
     * sub-page is removed, and each branch that hides it checks for null first.
     */
    Fragment currentFragment;
    /**
     * Id of the top-level page being shown. Sub-pages leave it unchanged, so removing a sub-page
     * can call selectMenuItem(currentMenuId) to return to the page underneath.
     */
    int currentMenuId = 0;
    /**
     * Tag of the fragment last shown, which is also used as the title. It is saved with the
     * instance state so the same fragment can be found again by tag after recreation.
     */
    String currentTag = "";
    /**
     * True while a sub-page sits above a top-level page. The back press and selectMenuItem then
     * remove that fragment instead of only hiding it.
     */
    boolean isSubFragment = false;
    /**
     * The code sent with the storage permission request and checked again in
     * onRequestPermissionsResult.
     */
    private static int REQUEST_CODE_STORAGE = 1001;
    /**
     * Cached theme style, thumbnail size and aspect ratio. onSharedPreferenceChanged compares
     * fresh values against these three so it only calls recreate when a value really differs.
     */
    private int themeStyle = 0;
    private int thumbnailStyle = 1;
    private int thumbnailAspectRatio = 1;
    /**
     * Created on the first goBack call and reused on later calls.
     */
    PlaylistImporter filePickerHelper = null;
    /**
     * Receives the item position, caption and image flag that showItem passes in.
     */
    private ProgressDialogHelper remoteControlHelper = new ProgressDialogHelper(this);
    /**
     * Non-null while the exit hint is showing. Its onDismiss callback clears it, and onDestroy
     * dismisses it if it is still set.
     */
    private ExitDialog exitHintPopup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three display values are read before setTheme so that onSharedPreferenceChanged has
        // a baseline to compare against.
        themeStyle = ThemeHelper.getThemeStyle(this);
        thumbnailStyle = ThemeHelper.getThumbnailSize(this);
        thumbnailAspectRatio = ThemeHelper.getThumbnailAspectRatio(this);
        // setTheme has to run before setContentView, because views inflated earlier would keep the
        // old theme.
        setTheme(ThemeHelper.getThemedResource(this, ThemeHelper.appThemes));
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_menu); // set a custom icon for the default home button
        ab.setDisplayHomeAsUpEnabled(true); // show or hide the default home button

        drawerLayout = (DrawerLayout) findViewById(R.id.main_content);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupNavigationDrawer(navigationView);
        }
        // On recreation, the saved page id, tag and sub-page flag come back here. The fragment
        // manager restores the fragments themselves, so the shown one is found again by tag
        // instead of being rebuilt.
        if (savedInstanceState != null) {
            currentMenuId = savedInstanceState.getInt("currentId");
            currentTag = savedInstanceState.getString("currentTag");
            isSubFragment = savedInstanceState.getBoolean("isSubFragment");
            currentFragment = findFragment(currentTag);
            // The tag doubles as the title because top-level tags are localized page titles. For
            // the remote page this gives the plain string instead of the remote's display name.
            setTitle(currentTag);
        }

        bottomNavigationView = (BottomNavigationView)findViewById(R.id.bottom_navview);
        if (bottomNavigationView != null) {
            BottomNavMenu.rebuildBottomNav(this, bottomNavigationView, -1);
            if (savedInstanceState != null) {
                // Both calls run before the listeners are attached two lines below, so restoring
                // the selection does not go through selectMenuItem and does not start new fragment
                // transactions.
                bottomNavigationView.setSelectedItemId(R.id.action_more);
                bottomNavigationView.setSelectedItemId(currentMenuId);
            }
            bottomNavigationView.setOnNavigationItemSelectedListener(this);
            bottomNavigationView.setOnNavigationItemReselectedListener(this);
        }

        VerticalToolBar vToolBar = (VerticalToolBar) findViewById(R.id.toolbar_menu);
        if (vToolBar != null) {
            vToolBar.setBackgroundColor(getResources().getColor(ThemeHelper.getThemedResource(this, ThemeHelper.neutralColors)));
            setupVerticalToolbar(vToolBar);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                vToolBar.setNestedScrollingEnabled(true);
            }
        }

        // Either asks for storage access or, if access is already granted, goes straight on to the
        // first-run onboarding check.
        requestStoragePermission();

        // Paired with unregisterListener in onDestroy. While registered, changes to the theme and
        // thumbnail preferences reach onSharedPreferenceChanged.
        PrefUtils.registerListener(this, this);
        // Only a fresh start picks an initial page. On recreation the restored fragment is already
        // in place.
        if (savedInstanceState == null) {
            if (bottomNavigationView != null) {
                // Looks for an item whose id is 0. If there is none, the first bottom item decides
                // the starting page.
                MenuItem mi = bottomNavigationView.getMenu().findItem(0);
                if (mi == null) {
                    // Fall back to the first bottom navigation item.
                    mi = bottomNavigationView.getMenu().getItem(0);
                }
                currentMenuId = mi.getItemId();
            } else {
                currentMenuId = R.id.action_audio;
            }
            // On a fresh start currentFragment is still null, so the chosen page is added and
            // shown with nothing to hide.
            selectMenuItem(currentMenuId);
        }
    }

    @Override
    public void onDestroy() {
        PrefUtils.unregisterListener(this, this);
        if (exitHintPopup != null) {
            exitHintPopup.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("currentId", currentMenuId);
        savedInstanceState.putString("currentTag", currentTag);
        savedInstanceState.putBoolean("isSubFragment", isSubFragment);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // For these three fragment types, an active Host swallows the home press, so the
            // drawer does not open while the fragment is in that state.
            if ((currentFragment instanceof CategoryFragment || currentFragment instanceof FileSearchFragment || currentFragment instanceof PlaylistImporterFragment)
                    && ((Host) currentFragment).isActive()) {
                // The fragment has handled the event.
                return true;
            } else {
                // Codec info is only available from Android 5.0 (API 21).
                if (navigationView != null) {
                    // Visibility is set again each time the drawer opens, right before it is
                    // shown.
                    navigationView.getMenu().findItem(R.id.action_codecinfo)
                            .setVisible(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
                }
                drawerLayout.openDrawer(Gravity.START);
                return true;
            }
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the store page for this app's package name. If no activity can handle the view intent,
     * the exception is swallowed and nothing happens.
     */
    private void openStoreListing() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        try {
            startActivity(intent);
        } catch (Exception ex) {
            // Ignore exception.
        }
    }

    /**
     * Routes each drawer item to its screen, dialog or web page. Whatever the item, the tapped
     * entry is then marked checked and the drawer is closed.
     */
    private void setupNavigationDrawer(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                        case R.id.action_updating:
                        case R.id.action_rating:
                            // Both the update entry and the rating entry lead to the same store
                            // page.
                            openStoreListing();
                            break;
                        case R.id.action_settings:
                            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                            startActivity(intent);
                            break;
                        case R.id.action_openmedia:
                            showOpenMediaDialog();
                            break;
                        case R.id.action_filesharing:
                            showFileSharing();
                            break;
                        case R.id.action_quickstartguide:
                            Intent i = new Intent(MainActivity.this, OnBoardingActivity.class);
                            startActivity(i);
                            break;
                        case R.id.action_help:
                            // The help and about pages come from string resources, and a failed
                            // launch is ignored the same way as for the store page.
                            Intent guide = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pageuserguide)));
                            try {
                                startActivity(guide);
                            } catch (Exception e) {
                                // Ignore exception.
                            }
                            break;
                        case R.id.action_about:
                            Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.mainpageplayer)));
                            try {
                                startActivity(page);
                            } catch (Exception e) {
                                // Ignore exception.
                            }
                            break;
                        case R.id.action_codecinfo:
                            // Codec info is only available from Android 5.0 (API 21).
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Intent ici = new Intent(MainActivity.this, CodecInfoActivity.class);
                                startActivity(ici);
                            }
                            break;
                        }
                        // Highlight the selected item.
                        menuItem.setChecked(true);
                        // Close the navigation drawer when an item is selected.
                        drawerLayout.closeDrawers();
                        return true;
                    }
                });
    }

    private void showFileSharing() {
        NetworkSharingDialog nsd = new NetworkSharingDialog(this, null);
        nsd.show();
    }

    /**
     * Adds the same page entries the bottom menu uses, each with a grey icon and an accent icon.
     */
    private void setupVerticalToolbar(VerticalToolBar vminbar) {
        vminbar.addItemByRes(R.id.action_audio, R.string.title_audio,
                R.drawable.ic_menu_audioplaylist_grey, R.drawable.ic_menu_audioplaylist_accent);
        vminbar.addItemByRes(R.id.action_video, R.string.title_videos,
                R.drawable.ic_menu_videoplaylist_grey, R.drawable.ic_menu_videoplaylist_accent);
        vminbar.addItemByRes(R.id.action_image, R.string.title_images,
                R.drawable.ic_menu_imageplaylist_grey, R.drawable.ic_menu_imageplaylist_accent);
        vminbar.addItemByRes(R.id.action_playlist, R.string.title_playlists,
                R.drawable.ic_menu_playlist_grey, R.drawable.ic_menu_playlist_accent);
        vminbar.addItemByRes(R.id.action_file, R.string.title_files,
                R.drawable.ic_openfolder_grey, R.drawable.ic_openfolder_accent);

        vminbar.addItemByRes(R.id.action_recent, R.string.title_recent,
                R.drawable.ic_menu_history_grey, R.drawable.ic_menu_history_accent);

        vminbar.addItemByRes(R.id.action_remote, R.string.remote,
                R.drawable.ic_menu_remote_grey, R.drawable.ic_menu_remote_accent);

        vminbar.addItemByRes(R.id.action_search, R.string.title_search,
                R.drawable.ic_menu_search_grey, R.drawable.ic_menu_search_accent);
        vminbar.addItemByRes(R.id.action_gif, R.string.title_gif,
                R.drawable.ic_menu_gif_grey, R.drawable.ic_menu_gif_accent);
        vminbar.addItemByRes(R.id.action_iptv, R.string.iptv,
                R.drawable.ic_menu_live_tv_grey, R.drawable.ic_menu_live_tv_accent);

        // Whatever the toolbar reports as the position is passed straight to selectMenuItem, which
        // compares it against the R.id.action_* ids given to addItemByRes.
        vminbar.setOnItemClickListener(new VerticalToolBar.OnItemClickListener(){
            @Override
            public void onItemClick(int position, String title) {
                selectMenuItem(position);
            }
        });
        // Called from onCreate before a fresh start picks its page, so this uses the restored id,
        // or 0 on a fresh start.
        vminbar.setSelectionById(currentMenuId);
    }

    /**
     * Returning true accepts the selection, so the bottom bar highlights the tapped item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        selectMenuItem(item.getItemId());
        return true;
    }

    /**
     * A reselected tab is handled like a new selection. selectMenuItem then finds the same
     * fragment by tag and shows it again, which also ends sub-page mode.
     */
    @Override
    public void onNavigationItemReselected(MenuItem item) {
        onNavigationItemSelected(item);
    }

    /**
     * Finds fragments by tag across the whole fragment manager, which is how top-level pages are
     * reused instead of being created again.
     */
    private Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The central page switch. Every top-level choice ends up here, whether it comes from the
     * bottom bar, the vertical toolbar, the More popup or the back press after a sub-page.
     */
    private void selectMenuItem(int menuId) {
        // Moving to any page other than the More popup or UI config ends sub-page mode. The sub-page gets the
        // same exit transition used by a back press, and currentFragment is cleared, so the switch
        // below does not treat it as the previous page.
        if (menuId != R.id.action_more && menuId != R.id.action_uiconfig && isSubFragment) {
            if (currentFragment != null) {
                // Sub-pages tagged as the IPTV or search page are not removed. They stay as
                // currentFragment, so the page case below hides them and keeps them for reuse like
                // a top-level page.
                if (!currentFragment.getTag().equals(getString(R.string.iptv)) && !currentFragment.getTag().equals(getString(R.string.title_search))) {
                    androidx.fragment.app.FragmentTransaction fragmenttran = getSupportFragmentManager().beginTransaction();
                    fragmenttran.setCustomAnimations(0, R.anim.slide_out_top);
                    fragmenttran.remove(currentFragment);
                    currentFragment = null;
                    fragmenttran.commit();
                }
            }
            // Cleared even when the fragment was kept, so a later back press will not remove it.
            isSubFragment = false;
        }
        switch (menuId) {
        // Only opens the bottom menu configuration dialog. The current page and all navigation
        // fields stay as they are.
        case R.id.action_uiconfig:
            BottomNavMenu.showConfigDialog(this, bottomNavigationView, currentMenuId);
            return;
        // More is a menu entry, not a page. It opens a popup of the remaining pages, and an item
        // picked there goes back through onNavigationItemSelected into this method.
        case R.id.action_more:
            if (bottomNavigationView != null) {
                //create popup menu
                PopupMenu popup = new PopupMenu(this, bottomNavigationView);
                popup.getMenuInflater().inflate(R.menu.mn_main_popup, popup.getMenu());
                popup.setGravity(Gravity.END);
                BottomNavMenu.updateMenu(this, popup.getMenu(), currentMenuId);
                // Force the popup to show item icons.
                try {
                    // Reaches the private mPopup field through reflection and calls
                    // setForceShowIcon on it. If any step throws, the popup still opens, only
                    // without icons.
                    Field mFieldPopup = PopupMenu.class.getDeclaredField("mPopup");
                    mFieldPopup.setAccessible(true);
                    Object mPopup = mFieldPopup.get(popup);
                    Class<?>[] paramTypes = {boolean.class};
                    mPopup.getClass().getDeclaredMethod("setForceShowIcon", paramTypes).invoke(mPopup, true);
                } catch (Exception e) {
                    // Ignore exception.
                }
                //then, handle menu clicks
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onNavigationItemSelected(item);
                    }
                });
                //then, handle menu dismiss
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        setBottomNavSelection(currentMenuId);
                    }
                });
                popup.show();
            }
            return;
        // Every page case follows the same steps: look up the fragment by tag (assigning
        // currentTag inline), create and add it only if missing, hide the previous fragment, show
        // this one, then record currentFragment and currentMenuId and set the title. For example,
        // going from audio to video the first time adds the video fragment and hides the audio
        // one, and a later return to audio shows the same audio instance.
        case R.id.action_iptv: {
            androidx.fragment.app.FragmentTransaction fragmenttran = getSupportFragmentManager().beginTransaction();
            Fragment fragment = findFragment(currentTag=getString(R.string.iptv));
            if (fragment == null) {
                fragment = PlaylistImporterFragment.newInstance();
                fragmenttran.add(R.id.contentFrame, fragment, currentTag);
            }
            if (currentFragment != null && currentFragment != fragment) {
                fragmenttran.hide(currentFragment);
            }
            // Set after the add and hide calls, so only the show that follows gets the
            // slide_in_show animation, and there is no exit animation.
            fragmenttran.setCustomAnimations(R.anim.slide_in_show, 0);
            fragmenttran.show(fragment);
            fragmenttran.commit();
            currentFragment = fragment;
            currentMenuId = R.id.action_iptv;
            setTitle(R.string.iptv);
        }
        break;
        case R.id.action_audio: {
            androidx.fragment.app.FragmentTransaction fragmenttran = getSupportFragmentManager().beginTransaction();
            Fragment fragment = findFragment(currentTag=getString(R.string.title_audio));
            if (fragment == null) {
                fragment = ClassificationFragment.newInstance(MediaType.AUDIO);
                fragmenttran.add(R.id.contentFrame, fragment, currentTag);
            }
            if (currentFragment != null && currentFragment != fragment) {
                fragmenttran.hide(currentFragment);
            }
            fragmenttran.setCustomAnimations(R.anim.slide_in_show, 0);
            fragmenttran.show(fragment);
            fragmenttran.commit();
            currentFragment = fragment;
            currentMenuId = R.id.action_audio;
            setTitle(R.string.title_audio);
        }
        break;
        case R.id.action_video: {
            androidx.fragment.app.FragmentTransaction fragmenttran = getSupportFragmentManager().beginTransaction();
            Fragment fragment = findFragment(currentTag=getString(R.string.title_videos));
            if (fragment == null) {
                fragment = ClassificationFragment.newInstance(MediaType.VIDEO);
                fragmenttran.add(R.id.contentFrame, fragment, currentTag);
            }
            if (currentFragment != null && currentFragment != fragment) {
                fragmenttran.hide(currentFragment);
            }
            fragmenttran.setCustomAnimations(R.anim.slide_in_show, 0);
            fragmenttran.show(fragment);
            fragmenttran.commit();
            currentFragment = fragment;
            currentMenuId = R.id.action_video;
            setTitle(R.string.title_videos);
        }
        break;
        case R.id.action_image: {
            androidx.fragment.app.FragmentTransaction fragmenttran = getSupportFragmentManager().beginTransaction();
            Fragment fragment = findFragment(currentTag=getString(R.string.title_images));
            if (fragment == null) {
                fragment = ClassificationFragment.newInstance(MediaType.IMAGE);
                fragmenttran.add(R.id.contentFrame, fragment, currentTag);
            }
            if (currentFragment != null && currentFragment != fragment) {
                fragmenttran.hide(currentFragment);
            }
            fragmenttran.setCustomAnimations(R.anim.slide_in_show, 0);
            fragmenttran.show(fragment);
            fragmenttran.commit();
            currentFragment = fragment;
            currentMenuId = R.id.action_image;
            setTitle(R.string.title_images);
        }
        break;
        case R.id.action_playlist: {
            androidx.fragment.app.FragmentTransaction fragmenttran = getSupportFragmentManager().beginTransaction();
            Fragment fragment = findFragment(currentTag=getString(R.string.title_playlists));
            if (fragment == null) {
                fragment = PlaylistManagerFragment.newInstance();
                fragmenttran.add(R.id.contentFrame, fragment, currentTag);
            }
            if (currentFragment != null && currentFragment != fragment) {
                fragmenttran.hide(currentFragment);
            }
            fragmenttran.setCustomAnimations(R.anim.slide_in_show, 0);
            fragmenttran.show(fragment);
            fragmenttran.commit();
            currentFragment = fragment;
            currentMenuId = R.id.action_playlist;
            setTitle(R.string.title_playlists);
        }
        break;
        case R.id.action_file: {
            androidx.fragment.app.FragmentTransaction fragmenttran = getSupportFragmentManager().beginTransaction();
            Fragment fragment = findFragment(currentTag=getString(R.string.title_files));
            if (fragment == null) {
                fragment = FileExplorerFragment.newInstance();
                fragmenttran.add(R.id.contentFrame, fragment, currentTag);
            }
            if (currentFragment != null && currentFragment != fragment) {
                fragmenttran.hide(currentFragment);
            }
            fragmenttran.setCustomAnimations(R.anim.slide_in_show, 0);
            fragmenttran.show(fragment);
            fragmenttran.commit();
            currentFragment = fragment;
            currentMenuId = R.id.action_file;
            setTitle(R.string.title_files);
        }
        break;
        case R.id.action_recent: {
            androidx.fragment.app.FragmentTransaction fragmenttran = getSupportFragmentManager().beginTransaction();
            Fragment fragment = findFragment(currentTag=getString(R.string.title_recent));
            if (fragment == null) {
                fragment = HistoryFragment.newInstance();
                fragmenttran.add(R.id.contentFrame, fragment, currentTag);
            }
            if (currentFragment != null && currentFragment != fragment) {
                fragmenttran.hide(currentFragment);
            }
            fragmenttran.setCustomAnimations(R.anim.slide_in_show, 0);
            fragmenttran.show(fragment);
            fragmenttran.commit();
            currentFragment = fragment;
            currentMenuId = R.id.action_recent;
            setTitle(R.string.title_recent);
        }
        break;
        // Same steps as the other pages, except for the title. An existing remote fragment
        // supplies its display name, while a newly created one gets no title here.
        case R.id.action_remote: {
            androidx.fragment.app.FragmentTransaction fragmenttran = getSupportFragmentManager().beginTransaction();
            Fragment fragment = findFragment(currentTag=getString(R.string.remote));
            if (fragment == null) {
                fragment = RemoteExplorerFragment.newInstance();
                fragmenttran.add(R.id.contentFrame, fragment, currentTag);
            } else {
                setTitle(((RemoteExplorerFragment)fragment).getRemoteDisplayName());
            }
            if (currentFragment != null && currentFragment != fragment) {
                fragmenttran.hide(currentFragment);
            }
            fragmenttran.setCustomAnimations(R.anim.slide_in_show, 0);
            fragmenttran.show(fragment);
            fragmenttran.commit();
            currentFragment = fragment;
            currentMenuId = R.id.action_remote;
        }
        break;
        case R.id.action_search: {
            androidx.fragment.app.FragmentTransaction fragmenttran = getSupportFragmentManager().beginTransaction();
            Fragment fragment = findFragment(currentTag=getString(R.string.title_search));
            if (fragment == null) {
                fragment = FileSearchFragment.newInstance();
                fragmenttran.add(R.id.contentFrame, fragment, currentTag);
            }
            if (currentFragment != null && currentFragment != fragment) {
                fragmenttran.hide(currentFragment);
            }
            fragmenttran.setCustomAnimations(R.anim.slide_in_show, 0);
            fragmenttran.show(fragment);
            fragmenttran.commit();
            currentFragment = fragment;
            currentMenuId = R.id.action_search;
            setTitle(R.string.title_search);
        }
        break;
        case R.id.action_gif: {
            androidx.fragment.app.FragmentTransaction fragmenttran = getSupportFragmentManager().beginTransaction();
            Fragment fragment = findFragment(currentTag=getString(R.string.title_gif));
            if (fragment == null) {
                fragment = GifExplorerFragment.Companion.newInstance();
                fragmenttran.add(R.id.contentFrame, fragment, currentTag);
            }
            if (currentFragment != null && currentFragment != fragment) {
                fragmenttran.hide(currentFragment);
            }
            fragmenttran.setCustomAnimations(R.anim.slide_in_show, 0);
            fragmenttran.show(fragment);
            fragmenttran.commit();
            currentFragment = fragment;
            currentMenuId = R.id.action_gif;
            setTitle(R.string.title_gif);
        }
        break;
        }
    }

    /**
     * Moves the highlighted bottom item to match the page without running selectMenuItem again.
     * The listeners are removed during the two programmatic selections and then put back.
     */
    private void setBottomNavSelection(int id) {
        if (bottomNavigationView != null) {
            bottomNavigationView.setOnNavigationItemSelectedListener(null);
            bottomNavigationView.setOnNavigationItemReselectedListener(null);
            // Selecting More first and then the target repeats the same pair of calls that
            // onCreate uses when restoring a selection.
            bottomNavigationView.setSelectedItemId(R.id.action_more);
            bottomNavigationView.setSelectedItemId(id);
            bottomNavigationView.setOnNavigationItemSelectedListener(this);
            bottomNavigationView.setOnNavigationItemReselectedListener(this);
        }
    }

    /**
     * Shows the IPTV importer for path, either reusing the tagged instance and calling openFile on
     * it, or creating a new one with the path. The flag does not create a fragment back stack
     * entry; it only decides whether the page counts as a sub-page or becomes the IPTV top-level
     * page.
     */
    private void showIptvFragment(String path, boolean addToBackStack) {
        currentTag = getString(R.string.iptv);
        Fragment fragment = findFragment(currentTag);
        if (fragment != null) {
            if (currentFragment != fragment) {
                androidx.fragment.app.FragmentTransaction fragmentTran = getSupportFragmentManager().beginTransaction();
                if (currentFragment != null) {
                    fragmentTran.hide(currentFragment);
                }
                fragmentTran.show(fragment);
                fragmentTran.commit();
            }
            ((PlaylistImporterFragment) fragment).openFile(path);
        } else {
            androidx.fragment.app.FragmentTransaction fragmentTran = getSupportFragmentManager().beginTransaction();
            PlaylistImporterFragment importer = PlaylistImporterFragment.newInstance(path);
            fragmentTran.add(R.id.contentFrame, importer, currentTag);

            if (currentFragment != null) {
                fragmentTran.hide(currentFragment);
            }
            fragmentTran.show(importer);
            fragmentTran.commit();
            fragment = importer;
        }
        // As a sub-page, currentMenuId keeps the previous top-level page, so a back press removes
        // the importer and returns there.
        if (addToBackStack) {
            isSubFragment = true;
        } else {
            isSubFragment = false;
            currentMenuId = R.id.action_iptv;
        }
        currentFragment = fragment;
        setTitle(R.string.iptv);
        // The bottom bar always shows IPTV as selected afterwards, even in sub-page mode.
        setBottomNavSelection(R.id.action_iptv);
    }

    @Override
    public void openFolder(MediaFilter id) {
        androidx.fragment.app.FragmentTransaction fragmentTran = getSupportFragmentManager().beginTransaction();
        currentTag = id.getName();
        PlaylistEditorFragment fragment = PlaylistEditorFragment.newInstance(id);
        // Set before add and hide, so the new page slides in from the bottom and the hidden page
        // uses slide_out_hide_hold.
        fragmentTran.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_hide_hold);
        fragmentTran.add(R.id.contentFrame, fragment, currentTag);
        if (currentFragment != null && currentFragment != fragment) {
            fragmentTran.hide(currentFragment);
        }
        fragmentTran.show(fragment);
        fragmentTran.commit();
        currentFragment = fragment;
        // currentMenuId is not changed, so the back press removes this page and shows the
        // top-level page underneath again.
        isSubFragment = true;
        setTitle(currentTag);
    }

    @Override
    public void showCategory(MediaItem id) {
        androidx.fragment.app.FragmentTransaction fragmentTran = getSupportFragmentManager().beginTransaction();
        currentTag = id.getLocalizedTitle(this);
        CategoryFragment fragment = CategoryFragment.newInstance(id);
        fragmentTran.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_hide_hold);
        fragmentTran.add(R.id.contentFrame, fragment, currentTag);
        if (currentFragment != null && currentFragment != fragment) {
            fragmentTran.hide(currentFragment);
        }
        fragmentTran.show(fragment);
        fragmentTran.commit();
        currentFragment = fragment;
        isSubFragment = true;
        setTitle(currentTag);
    }

    @Override
    public void showTitle(String title) {
        showIptvFragment(title, true);
    }

    @Override
    public void goBack() {
        if (filePickerHelper == null) {
            filePickerHelper = new PlaylistImporter(this);
        }
        filePickerHelper.importPlaylist();
    }

    @Override
    public void showClassification() {
        androidx.fragment.app.FragmentTransaction fragmenttran = getSupportFragmentManager().beginTransaction();
        Fragment fragment = findFragment(currentTag=getString(R.string.remote));
        if (fragment == null) {
            fragment = RemoteExplorerFragment.newInstance();
            fragmenttran.add(R.id.contentFrame, fragment, currentTag);
        } else {
            setTitle(((RemoteExplorerFragment)fragment).getRemoteDisplayName());
        }
        if (currentFragment != null && currentFragment != fragment) {
            if (isSubFragment) {
                fragmenttran.remove(currentFragment);
                isSubFragment = false;
            } else {
                fragmenttran.hide(currentFragment);
            }
        }
        fragmenttran.setCustomAnimations(0, 0);
        fragmenttran.show(fragment);
        fragmenttran.commit();
        currentFragment = fragment;
        currentMenuId = R.id.action_remote;
        // Keep the bottom navigation in sync with the shown page.
        setBottomNavSelection(R.id.action_remote);
    }

    @Override
    public void onPageSelected(int position) {
        if (position > 0) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_back);
        } else {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == PlaylistImporter.REQUEST_CODE_IMPORT) {
            PlaylistImporter.handleActivityResult(this, requestCode, resultCode, resultData, new PlaylistImporter.ImportCallback() {
                @Override
                public void onFileChosen(final String path) {
                    // The chosen path opens the importer as the IPTV top-level page. runOnUiThread
                    // makes sure the fragment transaction runs on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showIptvFragment(path, false);
                        }
                    });
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            if (currentFragment instanceof Host && ((Host) currentFragment).isActive()) {
                // The fragment has handled the back event.
            } else if (isSubFragment) {
                androidx.fragment.app.FragmentTransaction fragmentTran = getSupportFragmentManager().beginTransaction();
                // The sub-page slides out toward the top. currentFragment is cleared so that
                // selectMenuItem below has nothing to hide and simply shows the top-level page
                // again.
                fragmentTran.setCustomAnimations(R.anim.slide_in_show, R.anim.slide_out_top);
                fragmentTran.remove(currentFragment);
                currentFragment = null;
                fragmentTran.commit();
                isSubFragment = false;
                selectMenuItem(currentMenuId);
            } else {
                // A second press within two seconds exits.
                if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
                    // Example: a press at 10000 ms shows the hint; another at 11500 ms (1500 ms
                    // later, not above 2000) exits, while one at 12500 ms (2500 ms later) would
                    // show the hint again.
                    lastBackPressTime = System.currentTimeMillis();
                    exitHintPopup = new ExitDialog(this, new ExitDialog.ExitListener() {
                        @Override
                        public void onRateClicked() {
                            showRatingDialog();
                        }

                        @Override
                        public void onExit() {
                            // The dialog's exit action re-enters onBackPressed. Within two seconds
                            // of the hint, that call takes the exit branch.
                            onBackPressed();
                        }

                        @Override
                        public void onDismiss() {
                            exitHintPopup = null;
                        }
                    });
                    exitHintPopup.showWithAutoDismiss();
                } else {
                    // The HTTP file service is stopped only when sharing is enabled in the
                    // preferences and ServerConfig reports the server port busy.
                    if (PrefUtils.getBoolean2(this, getString(R.string.pref_key_networksharing_enableserver), false)
                            && ServerConfig.Companion.isServerPortBusy(this)) {
                        try {
                            Intent i = new Intent(this, HttpFileService.class);
                            i.setAction(HttpFileService.ACTION_STOP);
                            stopService(i);
                        } catch (Exception e) {
                            // Ignore exception.
                        }
                        // The preference is turned off even if stopService threw.
                        PrefUtils.putBoolean(this, getString(R.string.pref_key_networksharing_enableserver), false);
                    }
                    // The superclass back handling leaves the activity.
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Asks the user to rate the app. The positive button opens the store page, and the negative
     * button only closes the dialog.
     */
    private void showRatingDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.enjoyingapp);
        builder.setMessage(R.string.askforrating);
        builder.setPositiveButton(R.string.oksure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                try {
                    startActivity(i);
                    // Runs only when startActivity did not throw, so the rated flag is stored only
                    // after the store page was actually launched.
                    PrefUtils.putBoolean(MainActivity.this, "review.rated", true);
                } catch(Exception e) {
                    // Ignore exception.
                }
            }
        })
        .setNegativeButton(R.string.nothanks, null);
        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int code, String permissions[], int[] grantresults) {
        if (code == REQUEST_CODE_STORAGE) {
            // Counts as granted only with exactly one result that is PERMISSION_GRANTED, matching
            // the single permission that was requested.
            if (grantresults.length == 1 && grantresults[0] == PackageManager.PERMISSION_GRANTED) {
                // The shown Host fragment is told to release, after which the first-run onboarding
                // check runs.
                if (currentFragment != null && currentFragment instanceof Host) {
                    ((Host) currentFragment).release();
                }
                showOnBoardingIfFirstBoot();
            } else {
                // On denial, a caution dialog explains the situation. Its OK button has no action
                // beyond closing the dialog.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.caution);
                builder.setMessage(R.string.dialog_ma_msg);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                Dialog dialog = builder.create();
                ViewUtils.dimDialog(dialog);
                dialog.show();
            }
        } else {
            super.onRequestPermissionsResult(code, permissions, grantresults);
        }
    }

    /**
     * Requests one storage permission and, once access is already held, moves on to the onboarding
     * check. When permission has to be asked for, that check happens in onRequestPermissionsResult
     * instead.
     */
    private void requestStoragePermission() {
        // When TimeUtils.isScopedStorage returns true, only read access is requested; otherwise
        // write access is requested.
        if (TimeUtils.isScopedStorage()) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_CODE_STORAGE);
            } else {
                showOnBoardingIfFirstBoot();
            }
        } else {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CODE_STORAGE);
            } else {
                showOnBoardingIfFirstBoot();
            }
        }
    }

    /**
     * The firstboot flag defaults to true, so onboarding starts on the first run only.
     */
    private void showOnBoardingIfFirstBoot() {
        boolean firstboot = PrefUtils.getBoolean2(this, "firstboot", true);
        if (firstboot) {
            // The flag is cleared before the activity starts, so a recreation or a second
            // permission result will not launch onboarding again.
            PrefUtils.putBoolean(this, "firstboot", false);
            startActivity(new Intent(this, OnBoardingActivity.class));
        }
    }

    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences prefs, String key) {
        if (getString(R.string.pref_key_general_themestyle).equals(key)) {
            if (ThemeHelper.getThemeStyle(this) != themeStyle) {
                // The cache is updated before recreate, so a repeated notification with the same
                // value does not trigger another recreation.
                themeStyle = ThemeHelper.getThemeStyle(this);
                recreate();
            }
        } else if (getString(R.string.pref_key_general_thumbnailstyle).equals(key)) {
            if (ThemeHelper.getThumbnailSize(this) != thumbnailStyle) {
                thumbnailStyle = ThemeHelper.getThumbnailSize(this);
                recreate();
            }
        } else if (getString(R.string.pref_key_general_thumbnailaspectratio).equals(key)) {
            if (ThemeHelper.getThumbnailAspectRatio(this) != thumbnailAspectRatio) {
                thumbnailAspectRatio = ThemeHelper.getThumbnailAspectRatio(this);
                recreate();
            }
        }
    }

    private void showOpenMediaDialog() {
        OpenMediaDialogFragment fragment = new OpenMediaDialogFragment();
        // The dialog is shown under the openmedia string as its fragment tag. The chosen URL comes
        // back through onUrlSelected.
        fragment.show(getSupportFragmentManager(), getString(R.string.openmedia));
    }

    private void playStream(String url) {
        // Builds a player intent for a stream, sets the URL as its data and gives it the player's
        // custom view action.
        Intent i = PlayerIntents.createIntent(this, MediaType.STREAM);
        i.setData(Uri.parse(url));
        i.setAction("com.dalbefen.ffplayer.player.VIEW");
        startActivity(i);
    }

    @Override
    public void showItem(int pos, String itemcaption, boolean isImage) {
        remoteControlHelper.update(pos, itemcaption, isImage);
    }

    @Override
    public void onUrlSelected(String id, boolean iptv) {
        // Null or empty input is ignored, so nothing is recorded or opened for it.
        if (id != null && !id.isEmpty()) {
            // The URL is recorded in history as a stream resume point before it is opened either
            // way.
            HistoryStore.recordOpenMedia(getApplicationContext(), new ResumePoint(MediaType.STREAM, id));
            if (iptv) {
                // IPTV URLs open in the importer as the IPTV top-level page; any other URL goes
                // straight to the player.
                showIptvFragment(id, false);
            } else {
                playStream(id);
            }
        }
    }
}
