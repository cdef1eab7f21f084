/*
 * Shows a dialog where the user enters or picks a media URL and, if wanted, a stream type, DRM
 * scheme and license URL, then reports the choice to the host activity. onAttach keeps the host as
 * the listener, and onCreateDialog inflates the layout. It lets setupViews bind and fill the
 * widgets, then wraps them in a framework or AndroidX alert dialog depending on the app type
 * string. Pressing Play runs onPlayRequested, which reads the widget fields set by setupViews.
 * Remote M3U playlists go out flagged as playlists, and other URLs may get media parameters
 * appended first.
 */
package com.dalbefen.nxplayer.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;

import androidx.fragment.app.DialogFragment;

import com.dalbefen.ffplayer.R;

import app.media.HistoryStore;
import app.media.MediaUtils;
import app.media.ResumePoint;
import app.media.ThemeHelper;
import app.media.UrlParams;
import app.media.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OpenMediaDialogFragment extends DialogFragment {

    private AutoCompleteTextView urlInput;
    private Switch moreOptionsSwitch;
    private TableLayout extensionLayout;
    private Spinner streamTypeSpinner, drmSchemeSpinner;
    private EditText licenseUrlInput;

    public interface UrlSelectionListener {
        void onUrlSelected(String url, boolean isPlaylist);
    }

    UrlSelectionListener listener;

    /**
     * Builds the URL from the current widget state and hands it to the listener; with no listener
     * the selection is dropped.
     */
    private void onPlayRequested() {
        String url = urlInput.getText().toString();
        // A remote M3U playlist is passed on unchanged with the playlist flag set, and the extra
        // options are ignored even when they are shown.
        if (MediaUtils.isRemoteM3uPlaylist(url)) {
            if(listener!=null) {
                listener.onUrlSelected(url, true);
            }
        } else {
            // The extra options apply only while the switch is on; when it is off the typed URL is
            // sent as is, even if the spinners still hold selections.
            if (moreOptionsSwitch.isChecked()) {
                int stypeIdx = streamTypeSpinner.getSelectedItemPosition();
                int dscheme = drmSchemeSpinner.getSelectedItemPosition();
                String licenseUrl = licenseUrlInput.getText().toString();
                // Position 0 in either spinner means no choice, so with both at 0 a typed license
                // URL alone adds nothing. For example, stream type 2 with DRM 0 gives stype "m3u8"
                // and dname null.
                if (stypeIdx > 0 || dscheme > 0) {
                    String stype = null, dname = null;
                    // A position above 3 leaves the value null, the same as position 0.
                    switch (stypeIdx) {
                        case 0: break;
                        case 1: stype = "mpd"; break;
                        case 2: stype = "m3u8"; break;
                        case 3: stype = "ism"; break;
                    }
                    switch (dscheme) {
                        case 0: break;
                        case 1: dname = "widevine"; break;
                        case 2: dname = "playready"; break;
                        case 3: dname = "cenc"; break;
                    }
                    // The license URL can be an empty string here, for example after the second
                    // sample button clears it.
                    url = UrlParams.appendMediaParams(url, stype, dname, licenseUrl, null);
                }
            }
            if(listener!=null) {
                listener.onUrlSelected(url, false);
            }
        }
    }

    /**
     * Binds the widgets that onPlayRequested later reads, and fills the URL suggestions and both
     * spinners.
     */
    private void setupViews(View dlg) {

        urlInput = dlg.findViewById(R.id.text_url);
        List<ResumePoint> urls = HistoryStore.loadOpenHistory(getActivity());
        
        // Include pre-defined samples as well (if they are not alraedy added)
        List<String> urlList = new ArrayList<>();
        // History entries come first in their stored order, each contributing its name as a
        // suggestion; a null or empty history leaves only the sample URLs.
        if (urls!=null && urls.size()>0) {
            for (ResumePoint url : urls) {
                urlList.add(url.getName());
            }
        }
        // Each sample URL is appended only when it is absent, so a sample already in the history
        // is not listed twice.
        if (!urlList.contains("https://storage.googleapis.com/wvmedia/clear/h264/tears/tears.mpd")) {
            urlList.add("https://storage.googleapis.com/wvmedia/clear/h264/tears/tears.mpd");
        }
        if (!urlList.contains("https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8")) {
            urlList.add("https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8");
        }
        if (!urlList.contains("http://playready.directtaps.net/smoothstreaming/SSWSS720H264/SuperSpeedway_720.ism")) {
            urlList.add("http://playready.directtaps.net/smoothstreaming/SSWSS720H264/SuperSpeedway_720.ism");
        }

        ArrayAdapter<String> urlAdapter = new ArrayAdapter<>(getActivity(), ThemeHelper.getThemedResource(getContext(), ThemeHelper.spinnerItemLayouts), urlList);
        // A TV build is detected by the app_type string containing "tv", and onCreateDialog
        // repeats the same check.
        boolean tvapp = getString(R.string.app_type).contains("tv");
        if (tvapp) {
            urlInput.setDropDownBackgroundResource(R.color.colorPrimary);
        }
        urlInput.setAdapter(urlAdapter);
        urlInput.setFocusable(true);

        moreOptionsSwitch = dlg.findViewById(R.id.switch_showmoreoptions);
        extensionLayout = dlg.findViewById(R.id.layout_extension);
        // Toggling the switch shows or hides the extra-options table; its starting visibility
        // comes from the layout.
        moreOptionsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    extensionLayout.setVisibility(View.VISIBLE);
                } else {
                    extensionLayout.setVisibility(View.GONE);
                }
            }
        });

        streamTypeSpinner = dlg.findViewById(R.id.spinner_streamtype);
        List<String> streamtypes = Arrays.asList(getResources().getStringArray(R.array.streamtypearray));
        ArrayAdapter<String> streamAdapter =
                new ArrayAdapter<>(getActivity(), R.layout.wg_spinner_item, streamtypes);
        streamAdapter.setDropDownViewResource(ThemeHelper.getThemedResource(getContext(), ThemeHelper.spinnerItemLayouts));
        streamTypeSpinner.setAdapter(streamAdapter);
        // Selection 0 is the no-choice entry that onPlayRequested skips.
        streamTypeSpinner.setSelection(0);

        drmSchemeSpinner = dlg.findViewById(R.id.spinner_drmscheme);
        List<String> drmschemes = Arrays.asList(getResources().getStringArray(R.array.drmschemearray));
        ArrayAdapter<String> drmAdapter =
                new ArrayAdapter<>(getActivity(), R.layout.wg_spinner_item, drmschemes);
        drmAdapter.setDropDownViewResource(ThemeHelper.getThemedResource(getContext(), ThemeHelper.spinnerItemLayouts));
        drmSchemeSpinner.setAdapter(drmAdapter);
        drmSchemeSpinner.setSelection(0);

        licenseUrlInput = dlg.findViewById(R.id.text_licenseurl);

        // Fills every field with a sample protected DASH stream: positions 1 and 1 become the
        // "mpd" type and the first scheme name in onPlayRequested. They take effect only if the
        // switch is on, and this button does not change the switch.
        Button wvButton = dlg.findViewById(R.id.button_samplewidevine);
        wvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlInput.setText("https://storage.googleapis.com/wvmedia/cenc/vp9/tears/tears.mpd");
                streamTypeSpinner.setSelection(1);
                drmSchemeSpinner.setSelection(1);
                licenseUrlInput.setText("https://proxy.uat.widevine.com/proxy?provider=widevine_test");
            }
        });

        // Positions 3 and 2 map to the "ism" type and the second scheme name, and the license URL
        // is cleared.
        Button prButton = dlg.findViewById(R.id.button_sampleplayready);
        prButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlInput.setText("http://test.playready.microsoft.com/smoothstreaming/SSWSS720H264PR/SuperSpeedway_720.ism");
                streamTypeSpinner.setSelection(3);
                drmSchemeSpinner.setSelection(2);
                licenseUrlInput.setText("");
            }
        });
    }

    /**
     * setupViews runs before the builder, so the adapters and listeners are in place when the
     * dialog first shows.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View dlgView = getActivity().getLayoutInflater().inflate(R.layout.fm_dialog_openmedia, null);

        setupViews(dlgView);
        boolean tvapp = getString(R.string.app_type).contains("tv");
        Dialog dialog;
        // TV builds use the framework AlertDialog and others the AndroidX one; both get the same
        // title, view and buttons, and Cancel has no handler, so it only closes the dialog.
        if (tvapp) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.openmedia)
                    .setView(dlgView)
                    .setPositiveButton(R.string.play, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            onPlayRequested();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.openmedia);
            builder.setView(dlgView)
                    .setPositiveButton(R.string.play, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            onPlayRequested();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
        }
        ViewUtils.dimDialog(dialog);
        return dialog;
    }

    /**
     * Keeps the host activity as the listener; a host that does not implement UrlSelectionListener
     * fails here with a ClassCastException rather than later on Play.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as UrlSelectionListener so we can send events to it
            listener = (UrlSelectionListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    /**
     * Only defers to the superclass, so dismissing sends nothing to the listener.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
