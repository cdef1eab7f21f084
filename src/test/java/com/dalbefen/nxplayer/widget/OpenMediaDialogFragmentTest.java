/*
 * Shows OpenMediaDialogFragment over a Host activity that implements its listener, fills in the
 * dialog's fields and presses its positive button through play(). The host only records the URL
 * and the playlist flag it is handed, so each test reads the result from there.
 */
package com.dalbefen.nxplayer.widget;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalbefen.ffplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The open-media dialog hands its host the typed URL, with the chosen stream type, DRM scheme and
 * licence URL appended while "more options" is on.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenMediaDialogFragmentTest {

    public static class Host extends AppCompatActivity implements OpenMediaDialogFragment.UrlSelectionListener {
        String url;
        /**
         * Boxed, so it stays null until the listener runs and a call that never happened can be
         * told apart from false.
         */
        Boolean isPlaylist;

        @Override
        public void onUrlSelected(String url, boolean isPlaylist) {
            this.url = url;
            this.isPlaylist = isPlaylist;
        }
    }

    private Host host;
    private AlertDialog dialog;

    @Before
    public void showDialog() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        OpenMediaDialogFragment fragment = new OpenMediaDialogFragment();
        // show commits asynchronously, so the looper must idle before getDialog returns the built
        // dialog.
        fragment.show(host.getSupportFragmentManager(), "openmedia");
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) fragment.getDialog();
    }

    private void play() {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playHandsTheUrlWithStreamTypeAndDrmToTheHost() {
        ((AutoCompleteTextView) dialog.findViewById(R.id.text_url)).setText("http://127.0.0.1/a.mpd");
        ((Switch) dialog.findViewById(R.id.switch_showmoreoptions)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.spinner_streamtype)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.spinner_drmscheme)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.text_licenseurl)).setText("http://127.0.0.1/lic");
        play();
        // The options follow "?nxext=1" as query parameters; position 1 of the two spinners gives
        // mpd and widevine.
        assertEquals("http://127.0.0.1/a.mpd?nxext=1&type=mpd&drm_scheme=widevine&drm_license_url=http://127.0.0.1/lic", host.url);
        assertEquals(Boolean.FALSE, host.isPlaylist);
    }

    @Test
    public void optionsApplyOnlyWhileSwitchedOnAndRemoteM3uGoesAsPlaylist() {
        // The sample button is pressed, but with the switch left off, the URL still comes through
        // bare.
        dialog.findViewById(R.id.button_sampleplayready).performClick();
        ((AutoCompleteTextView) dialog.findViewById(R.id.text_url)).setText("http://127.0.0.1/b.ism");
        play();
        assertEquals("http://127.0.0.1/b.ism", host.url);

        // A new host and a new dialog, so the second result cannot be left over from the first.
        showDialog();
        ((AutoCompleteTextView) dialog.findViewById(R.id.text_url)).setText("http://127.0.0.1/list.m3u");
        ((Switch) dialog.findViewById(R.id.switch_showmoreoptions)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.spinner_streamtype)).setSelection(2);
        play();
        // With stream type position 2, a remote .m3u still arrives bare and is flagged as a
        // playlist.
        assertEquals("http://127.0.0.1/list.m3u", host.url);
        assertEquals(Boolean.TRUE, host.isPlaylist);
    }
}
