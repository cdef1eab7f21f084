/*
 * Activity that lets the user browse media by classification and category and hands a chosen path
 * back to its caller. The intent's MIME type prefix picks the media type given to the
 * classification fragment. showCategory lays a category fragment over it and onBackPressed removes
 * it again, with currentFragment and inCategory tracking what is visible. A picked path is
 * returned as a Uri with RESULT_OK; storage permission is requested at creation, and MainView
 * calls are forwarded to MainViewActions.
 */
package com.dalbefen.nxplayer.picker;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseActivity;
import app.base.Host;
import app.category.ui.CategoryFragment;
import app.classification.ClassificationFragment;
import app.media.model.MediaFilter;
import app.media.model.MediaItem;
import app.media.MediaType;
import app.media.ThemeHelper;
import app.media.ViewUtils;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.mainui.MainView;
import com.dalbefen.nxplayer.mainui.MainViewActions;

public class PickActivity extends BaseActivity implements MainView, CategoryFragment.PathPickListener {

    /**
     * Matched in onRequestPermissionsResult to tell this request from others, which go to super.
     */
    private static int permissionRequestCode = 3001;

    /**
     * Fragment last shown, hidden by the next transition; it is not restored after recreation.
     */
    Fragment currentFragment;
    /**
     * True while a category fragment sits over the classification fragment.
     */
    boolean inCategory = false;
    /**
     * Stays ANY unless onCreate finds a MIME type containing a slash.
     */
    MediaType mediaType = MediaType.ANY;

    private void requestStoragePermission() {

        // Only asks when not yet granted, so no result callback arrives otherwise.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);

        }

    }

    private Fragment findFragment(String tag) {

        return getSupportFragmentManager().findFragmentByTag(tag);

    }

    /**
     * Shows the classification fragment, adding it if it is not there yet,
     * and hides the current fragment.
     */
    private void showClassificationFragment() {

        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();

        Fragment fragment = findFragment("classification");

        // Looked up by tag so the classification fragment is added once and reused afterwards.
        if (fragment == null) {

            fragment = ClassificationFragment.newPickerInstance(mediaType, true);

            tr.add(R.id.contentFrame, fragment, "classification");

        }

        // Skips hiding when the current fragment is the one about to be shown.
        if (currentFragment != null && currentFragment != fragment) {
            tr.hide(currentFragment);
        }

        // Custom animations apply only to operations added after this call, so here they affect
        // the show, not the add or hide.
        tr.setCustomAnimations(R.anim.slide_in_show, 0);

        tr.show(fragment);

        tr.commit();

        inCategory = false;

        currentFragment = fragment;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Calls the base back handling directly, so the toolbar button skips the
        // category-to-classification step in onBackPressed.
        super.onBackPressed();
        return true;
    }

    @Override
    public void onPathPicked(String path) {

        Intent i = new Intent();
        // The picked path is set as the path of a Uri and returned as the result data; the picker
        // then closes.
        i.setData(new Uri.Builder().path(path).build());
        setResult(RESULT_OK, i);
        finish();

    }

    @Override
    public void showCategory(MediaItem item) {

        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();

        String title = item.getLocalizedTitle(this);
        // A new category fragment is added on each call under the tag "category", which
        // onBackPressed looks up to remove.
        CategoryFragment fragment = CategoryFragment.newInstance(item, true);

        // Set before the add, so these animations cover the add, hide and show.
        tr.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_hide);
        tr.add(R.id.contentFrame, fragment, "category");

        if (currentFragment != null && currentFragment != fragment) {
            tr.hide(currentFragment);
        }

        tr.show(fragment);
        tr.commit();

        currentFragment = fragment;
        inCategory = true;

        setTitle(title);

    }

    @Override
    public void onBackPressed() {

        // out of category go back to classification
        if (inCategory) {

            FragmentTransaction tr = getSupportFragmentManager().beginTransaction();

            tr.setCustomAnimations(R.anim.slide_in_show, R.anim.slide_out_top);

            Fragment fragment = findFragment("category");
            tr.remove(fragment);

            tr.commit();

            // Cleared so showClassificationFragment does not try to hide the fragment just
            // removed.
            if (currentFragment == fragment) currentFragment = null;

            inCategory = false;

            // Runs as a second transaction after the removal commit, showing the existing
            // classification fragment again.
            showClassificationFragment();

            setTitle(getString(R.string.openafile));

        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(ThemeHelper.getThemedResource(this, ThemeHelper.appThemes));

        setContentView(R.layout.activity_picker);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();

        ab.setHomeAsUpIndicator(R.drawable.ic_menu_openfile);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.openafile));

        Intent intent = getIntent();

        if (intent != null) {

            String type = intent.getType() == null ? "audio/*" : intent.getType();

            if (type.contains("/")) {
                int p = type.indexOf("/");
                String mType = type.substring(0, p);
                mediaType = MediaType.Companion.fromName(mType);
            }

        }

        // Only on first creation; after recreation the fragment manager restores fragments itself.
        if (savedInstanceState == null) {

            ClassificationFragment f = ClassificationFragment.newPickerInstance(mediaType, true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.contentFrame, f, "classification");
            transaction.commit();
            currentFragment = f;
        }

        // Asked on every creation; does nothing once granted.
        requestStoragePermission();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == permissionRequestCode) {

            // One permission was requested, so one granted result is expected; an empty result
            // array takes the dialog path.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (currentFragment != null) {

                    // Only a visible fragment that is a Host is told to release.
                    if (currentFragment instanceof Host) {
                        Host host = (Host) currentFragment;
                        host.release();

                    }

                }

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.caution);
                builder.setMessage(R.string.dialog_ma_msg);
                // The OK button only closes the dialog.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                Dialog dialog = builder.create();

                ViewUtils.dimDialog(dialog);

                dialog.show();

            }

            // Consumes this request code so super sees only other codes.
            return;

        } else

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public void openFolder(MediaFilter filter) {
        MainViewActions.openFolder(this, filter);
    }

    @Override
    public void showClassification() {
        MainViewActions.showClassification(this);
    }

    @Override
    public void showItem(int position, String itemType, boolean refreshCache) {
        // Passes this activity so the progress dialog helper uses it as its Context.
        MainViewActions.showItem(this, position, itemType, refreshCache);
    }

    @Override
    public void goBack() {
        MainViewActions.goBack(this);
    }

    @Override
    public void showTitle(String title) {
        MainViewActions.showTitle(this, title);
    }
}
