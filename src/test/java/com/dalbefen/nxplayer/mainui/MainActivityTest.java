/*
 * Exercises MainActivity's navigation. It checks that each bottom-bar and More-popup entry shows
 * its page, that the onboarding guide appears once after storage is granted, that UI settings
 * leave a sub-page in place, that two back presses exit, and that the open-media dialog starts the
 * video player. Pages are found by fragment tags equal to their title strings, and the visible one
 * must also be the activity's currentFragment.
 */
package com.dalbefen.nxplayer.mainui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.testing.TestSupport;

import com.dalbefen.ffplayer.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Idling the main looper after setup runs work the activity posted while starting, so the
     * first page is in place.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * A page passes only when it is added under its title tag, is not hidden, and is the very
     * object held in currentFragment.
     */
    private static void assertShown(MainActivity activity, int titleRes) {
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(titleRes));
        assertNotNull(activity.getString(titleRes), page);
        assertFalse(activity.getString(titleRes), page.isHidden());
        assertTrue(page == activity.currentFragment);
    }

    /** Clicks an entry of the More popup, the list that the popup window shows. */
    private static void clickMoreEntry(MainActivity activity, BottomNavigationView bar, int id) {
        // Selecting the More item opens a popup window instead of a page. Its entries are read
        // from the list that the popup shows.
        bar.setSelectedItemId(R.id.action_more);
        ShadowLooper.idleMainLooper();
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView list = TestSupport.findView(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The popup's adapter holds MenuItems, so entries are matched by their menu id.
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                // A null view is passed because only the position and id reach the click listener.
                list.performItemClick(null, i, id);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // The resource entry name in the message shows which id was missing.
        throw new AssertionError("not in the More popup: " + activity.getResources().getResourceEntryName(id));
    }

    @Test
    public void everyBottomBarAndMoreEntryShowsItsPage() {
        MainActivity activity = start();
        BottomNavigationView bar = activity.findViewById(R.id.bottom_navview);
        // Audio is the page shown after start.
        assertShown(activity, R.string.title_audio);

        int[][] bottom = {{R.id.action_video, R.string.title_videos}, {R.id.action_image, R.string.title_images},
                {R.id.action_gif, R.string.title_gif}, {R.id.action_audio, R.string.title_audio}};
        for (int[] entry : bottom) {
            bar.setSelectedItemId(entry[0]);
            ShadowLooper.idleMainLooper();
            assertShown(activity, entry[1]);
            // The activity title must follow each bottom-bar page. The More entries below are
            // checked only for the page they show.
            assertEquals(activity.getString(entry[1]), activity.getTitle().toString());
        }
        int[][] more = {{R.id.action_playlist, R.string.title_playlists}, {R.id.action_file, R.string.title_files},
                {R.id.action_recent, R.string.title_recent}, {R.id.action_remote, R.string.remote},
                {R.id.action_search, R.string.title_search}, {R.id.action_iptv, R.string.iptv}};
        for (int[] entry : more) {
            clickMoreEntry(activity, bar, entry[0]);
            assertShown(activity, entry[1]);
        }
        // A page is added once: going back to Audio reuses the first instance.
        Fragment audio = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.title_audio));
        bar.setSelectedItemId(R.id.action_audio);
        ShadowLooper.idleMainLooper();
        assertTrue(audio == activity.currentFragment);
    }

    @Test
    public void grantingStorageShowsTheGuideOnce() {
        MainActivity activity = start();
        String[] storage = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] granted = {android.content.pm.PackageManager.PERMISSION_GRANTED};
        // 1001 is the request code the activity handles for the storage permission. The first
        // grant must start the onboarding guide.
        activity.onRequestPermissionsResult(1001, storage, granted);
        Intent guide = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(com.dalbefen.nxplayer.onboarding.OnBoardingActivity.class.getName(), guide.getComponent().getClassName());
        // Runs the guide activity through create, start and resume before the second grant.
        Robolectric.buildActivity(com.dalbefen.nxplayer.onboarding.OnBoardingActivity.class, guide).setup();

        // Drains every other start the activity queued, so the check after the second grant sees
        // only new starts.
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) {
            // the permission request of the start
        }
        activity.onRequestPermissionsResult(1001, storage, granted);
        // A second grant starts nothing, so the guide is shown only once.
        assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void uiConfigFromASubPageKeepsTheSubPageShown() {
        MainActivity activity = start();
        // Opens a video folder group as a sub-page on top of the bottom-bar pages.
        activity.showCategory(new app.media.model.MediaItem("/sdcard/Clips", 0, app.media.MediaType.VIDEO,
                app.media.MediaType.VIDEO, app.sorting.CategoryType.FOLDER, "/sdcard/Clips", "/sdcard/Clips", null));
        ShadowLooper.idleMainLooper();
        Fragment subPage = activity.currentFragment;
        // The UI settings entry must leave that sub-page added, visible and current.
        clickMoreEntry(activity, activity.findViewById(R.id.bottom_navview), R.id.action_uiconfig);
        assertTrue(subPage == activity.currentFragment && subPage.isAdded() && !subPage.isHidden());
    }

    @Test
    public void backTwiceExits() {
        MainActivity activity = start();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The first back press does not finish the activity. Only the second one closes it.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openMediaUrlReachesTheVideoPlayer() {
        MainActivity activity = start();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Triggers the drawer's open-media entry without opening the drawer.
        drawer.getMenu().performIdentifierAction(R.id.action_openmedia, 0);
        ShadowLooper.idleMainLooper();
        // The dialog fragment is found under the tag equal to the openmedia string.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.openmedia));
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        String url = "http://127.0.0.1:8080/movie.mp4";
        ((EditText) alert.findViewById(R.id.text_url)).setText(url);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        // The player is started with the app's own VIEW action and the typed URL as its data.
        assertEquals("com.dalbefen.ffplayer.player.VIEW", started.getAction());
        assertEquals(url, started.getDataString());
        assertEquals(com.dalbefen.nxplayer.player.video.VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
    }
}
