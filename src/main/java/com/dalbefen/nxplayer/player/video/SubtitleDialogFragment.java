/*
 * Builds a two-tab dialog: the first tab lists the subtitle tracks from the TrackListInfo given to
 * newInstance as single-choice rows and reports a tap to the TrackSelectListener, and the second
 * edits subtitle text size, colors, background and edge style. onCreateDialog inflates the themed
 * layout and calls setupTabs, which adds both tabs and fills them through setupTrackTab and
 * setupStyleTab. Each style choice is written straight to preferences through PrefUtils as its
 * spinner or switch changes, so there is no apply step, and the close button only dismisses.
 */
package com.dalbefen.nxplayer.player.video;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.media.PrefUtils;
import app.media.ThemeHelper;
import app.media.ViewUtils;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.tracks.TrackListInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subtitle track and style settings dialog.
 */
public class SubtitleDialogFragment extends DialogFragment {

    /**
     * Receives the position of the tapped track row, counted from zero in the order of
     * TrackListInfo.labels.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    /**
     * Read at click time rather than captured, so it may be set before or after the dialog is
     * shown; when null, taps only move the check mark.
     */
    TrackSelectListener listener;
    private TabHost tabHost;

    /**
     * Create a new instance of SubtitleDialogFragment
     */
    public static SubtitleDialogFragment newInstance(TrackListInfo trackListInfo) {
        SubtitleDialogFragment f = new SubtitleDialogFragment();

        // Bundle this fragment's arguments
        Bundle args = new Bundle();
        // The key must match the one setupTrackTab reads back from the arguments.
        args.putParcelable("exotrackselector", trackListInfo);
        f.setArguments(args);
        return f;
    }

    private void setupStyleTab(View view) {
        final String[] sizeValues;
        final List<String> colorValues;

        final Spinner spinner_textsize       = view.findViewById(R.id.spinner_textsize);
        final Spinner spinner_textcolor      = view.findViewById(R.id.spinner_textcolor);
        final Switch  switch_showbackground  = view.findViewById(R.id.switch_showbackground);
        final Spinner spinner_backgroundcolor = view.findViewById(R.id.spinner_backgroundcolor);
        final Spinner spinner_edgetype       = view.findViewById(R.id.spinner_edgetype);
        final Spinner spinner_edgecolor      = view.findViewById(R.id.spinner_edgecolor);

        // Text size
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(), R.layout.wg_spinner_item,
                getResources().getStringArray(R.array.pref_subtitle_text_size_list_titles));
        // Titles and values are parallel arrays: one spinner position indexes both, so the two
        // resources must keep the same length and order.
        sizeValues = getResources().getStringArray(R.array.pref_subtitle_text_size_list_values);
        List<String> sizeList = Arrays.asList(sizeValues);
        String value = PrefUtils.getString2(getActivity(), getString(R.string.pref_key_subtitle_text_size), "0.0533");
        // indexOf compares the stored string exactly and gives -1 when the stored value is not one
        // of the listed values.
        int index = sizeList.indexOf(value);
        adapter.setDropDownViewResource(R.layout.wg_spinner_dropdown_item_dark);
        spinner_textsize.setAdapter(adapter);
        spinner_textsize.setSelection(index);
        spinner_textsize.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Persists the value string for the chosen position, not its title.
                PrefUtils.putString(getActivity(), getString(R.string.pref_key_subtitle_text_size), sizeValues[position]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        // load subtitle colors
        TypedArray colorList = getResources().obtainTypedArray(R.array.captioning_color_selector_ids);
        int count = colorList.length();
        String[] colorTexts = getResources().getStringArray(R.array.captioning_color_selector_titles);
        String[] texts = new String[count];
        String[] colors = new String[count];
        for (int i = 0; i < count; ++i) {
            // The mask drops the alpha byte and toHexString adds no zero padding, so opaque white
            // 0xFFFFFFFF is stored as "ffffff" and opaque black 0xFF000000 as "0"; the defaults
            // read below use this same unpadded form.
            int color = colorList.getColor(i, 0) & 0x00FFFFFF;
            colors[i] = Integer.toHexString(color);
            // A color beyond the titles array gets a label built from the color, for example
            // 0x00FF00 shown as "#00FF00", while its stored value stays "ff00".
            if (i < colorTexts.length)
                texts[i] = colorTexts[i];
            else
                texts[i] = String.format("#%06X", color);
        }
        colorValues = Arrays.asList(colors);
        colorList.recycle();

        // Text color
        adapter = new ArrayAdapter<>(getContext(), R.layout.wg_spinner_item, texts);
        value = PrefUtils.getString2(getActivity(), getString(R.string.pref_key_subtitle_text_color), "ffffff");
        index = colorValues.indexOf(value);
        adapter.setDropDownViewResource(R.layout.wg_spinner_dropdown_item_dark);
        spinner_textcolor.setAdapter(adapter);
        spinner_textcolor.setSelection(index);
        spinner_textcolor.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PrefUtils.putString(getActivity(), getString(R.string.pref_key_subtitle_text_color), colorValues.get(position));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        // Show background
        boolean show = PrefUtils.getBoolean2(getActivity(), getString(R.string.pref_key_subtitle_show_background), true);
        switch_showbackground.setChecked(show);
        // The background color spinner is usable only while the background switch is on, both at
        // load and on each toggle.
        spinner_backgroundcolor.setEnabled(show);
        switch_showbackground.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spinner_backgroundcolor.setEnabled(isChecked);
                PrefUtils.putBoolean(getActivity(), getString(R.string.pref_key_subtitle_show_background), isChecked);
            }
        });

        // Background color
        value = PrefUtils.getString2(getActivity(), getString(R.string.pref_key_subtitle_background_color), "0");
        index = colorValues.indexOf(value);
        spinner_backgroundcolor.setAdapter(adapter);
        spinner_backgroundcolor.setSelection(index);
        spinner_backgroundcolor.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PrefUtils.putString(getActivity(), getString(R.string.pref_key_subtitle_background_color), colorValues.get(position));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        // Edge type
        ArrayAdapter<CharSequence> edgeTypeAdapter = new ArrayAdapter<>(getContext(), R.layout.wg_spinner_item,
                getResources().getStringArray(R.array.pref_subtitle_edge_type_list_titles));
        value = PrefUtils.getString2(getActivity(), getString(R.string.pref_key_subtitle_edge_type), "0");
        // Edge type is stored as its spinner position instead of a value array, so the stored
        // string is parsed straight to an index; a parse failure throws out of this method into
        // the catch in setupTabs, so the edge color spinner below would not be set up.
        index = Integer.parseInt(value);
        edgeTypeAdapter.setDropDownViewResource(R.layout.wg_spinner_dropdown_item_dark);
        spinner_edgetype.setAdapter(edgeTypeAdapter);
        spinner_edgetype.setSelection(index);
        spinner_edgetype.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Writes the position back as a string, matching the parse on load.
                PrefUtils.putString(getActivity(), getString(R.string.pref_key_subtitle_edge_type), String.valueOf(position));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        // Edge color
        value = PrefUtils.getString2(getActivity(), getString(R.string.pref_key_subtitle_edge_color), "ffffff");
        index = colorValues.indexOf(value);
        spinner_edgecolor.setAdapter(adapter);
        spinner_edgecolor.setSelection(index);
        spinner_edgecolor.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PrefUtils.putString(getActivity(), getString(R.string.pref_key_subtitle_edge_color), colorValues.get(position));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });
    }

    private void setupTrackTab(View view) {
        TrackListInfo trackListInfo = null;

        ViewGroup tracklist = view.findViewById(R.id.tracklist);
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        // Looks up the theme's selectableItemBackground resource so each track row gets the usual
        // touch feedback; the styled array is recycled right after reading it.
        TypedArray arr = view.getContext().getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.selectableItemBackground});
        int selectableItemBackgroundResId = arr.getResourceId(0, 0);
        arr.recycle();

        // A missing TrackListInfo leaves the track list with no rows.
        Parcelable tl = getArguments().getParcelable("exotrackselector");
        if (tl != null)
            trackListInfo = (TrackListInfo)tl;

        // Copied into a final local so the click listeners can capture it.
        final TrackListInfo trackList = trackListInfo;
        // With no labels nothing is added, not even the divider.
        if (trackList != null && trackList.labels.size() > 0) {
            List<CheckedTextView> items = new ArrayList<>();
            for (int i = 0; i < trackList.labels.size(); ++i) {
                // A single divider goes above the first row only.
                if (i == 0) {
                    View horizonLine = inflater.inflate(R.layout.list_divider, tracklist, false);
                    tracklist.addView(horizonLine);
                }
                CheckedTextView item = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, tracklist, false);
                item.setBackgroundResource(selectableItemBackgroundResId);
                item.setText(trackList.labels.get(i));
                // A row's enabled state comes from the checked array at the same position; whether
                // it starts checked is decided separately from trackList.index below.
                item.setEnabled(trackList.checked[i]);
                // All listeners share the one items list, which holds every row by the time any
                // row can be tapped.
                final List<CheckedTextView> subItems = items;
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckedTextView ctv = (CheckedTextView) view;
                        // The position is found from the tapped row itself, which lines up with
                        // its label.
                        int new_index = subItems.indexOf(ctv);
                        // Rows are plain views rather than a radio group, so exclusivity is kept
                        // by hand: every row is unchecked except the tapped one.
                        for (int i = 0; i < trackList.labels.size(); ++i)
                            subItems.get(i).setChecked(i == new_index);
                        if (listener != null)
                            listener.onTrackSelected(new_index);
                    }
                });
                // Checks the currently active track; an index outside the label range checks no
                // row.
                if (i == trackList.index) {
                    item.setChecked(true);
                }
                tracklist.addView(item);
                items.add(item);
            }
        }
    }

    /* Attach tabs */
    private void setupTabs(View view) {
        // Any exception while building either tab is swallowed, so setup stops at the failing step
        // and the code after the catch still runs.
        try {
            tabHost = view.findViewById(R.id.tabhost);
            tabHost.setup();

            // Setup first tab
            TabHost.TabSpec tab = tabHost.newTabSpec(getString(R.string.caption_track));
            tab.setContent(R.id.tab1);
            tab.setIndicator(getString(R.string.caption_track));
            tabHost.addTab(tab);

            // Each tab's content is filled right after the tab is added; the track tab is added
            // first and so is the one shown at start.
            setupTrackTab(view);

            // Setup second tab
            tab = tabHost.newTabSpec(getString(R.string.caption_style));
            tab.setContent(R.id.tab2);
            tab.setIndicator(getString(R.string.caption_style));
            tabHost.addTab(tab);

            setupStyleTab(view);

        } catch (Exception ignored) {
        }

        final Button closeButton = view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SubtitleDialogFragment.this.dismiss();
            }
        });

        final TextView infoView = view.findViewById(R.id.textInfo);
        // Starts hidden because the track tab is shown first; it becomes visible on any other tab.
        infoView.setVisibility(View.INVISIBLE);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (getString(R.string.caption_track).equals(tabId))
                    infoView.setVisibility(View.INVISIBLE);
                else
                    infoView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // ThemeHelper picks the layout for the current theme, so each themed layout must contain
        // the ids looked up in setupTabs.
        View view = inflater.inflate(ThemeHelper.getThemedResource(getActivity(), ThemeHelper.subtitleStyleLayouts), null);

        // Setup tab pages
        setupTabs(view);

        builder.setTitle(R.string.subtitle);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        ViewUtils.dimDialog(dialog);
        return dialog;
    }

    /**
     * Stores the callback in the field that track row clicks read.
     */
    public void setOnTrackSelectListener(TrackSelectListener listener) {
        this.listener = listener;
    }
}
