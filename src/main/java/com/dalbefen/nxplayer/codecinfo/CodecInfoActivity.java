/*
 * Hosts the codec listing screen. It applies the app theme, installs a toolbar with an up arrow
 * and the media-info title, and places one CodecInfoFragment into the content frame on first
 * creation.
 */
package com.dalbefen.nxplayer.codecinfo;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseActivity;
import app.media.ThemeHelper;

import com.dalbefen.ffplayer.R;

public class CodecInfoActivity extends BaseActivity {

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button; returning true marks the event as
        // handled.
        super.onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the inflated layout and toolbar pick
        // up its attributes.
        setTheme(ThemeHelper.getThemedResource(this, ThemeHelper.appThemes));
        setContentView(R.layout.activity_codecinfo);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.mediainfo));

        // Only on first creation: after a recreation the fragment manager restores the existing
        // fragment, and adding another here would stack a duplicate over it.
        if (savedInstanceState == null) {
            CodecInfoFragment fragment = CodecInfoFragment.newInstance();
            FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.contentFrame, fragment);
            transaction.commit();
        }
    }
}
