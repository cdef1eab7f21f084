/*
 * Builds a dialog listing the tracks that one renderer of an ExoPlayer DefaultTrackSelector can
 * play, and turns taps on its rows into a renderer-disabled flag and a selection override. show()
 * reads the renderer's track groups and current parameters, works out which groups may hold
 * several tracks at once, then builds one "disabled" row plus one row per track. Every tap goes
 * through onClick, which edits the isDisabled and override fields, redraws the check marks from
 * them and writes them straight back to the selector, so the OK button only closes the dialog.
 * Static helpers turn a Format into a short comma-joined label.
 */
package com.dalbefen.nxplayer.player.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AlertDialog;

import app.media.ViewUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.util.MimeTypes;

import com.dalbefen.ffplayer.R;

import java.util.Arrays;
import java.util.Locale;

public class TrackSelectionDialog implements View.OnClickListener {

	private final DefaultTrackSelector trackSelector;
	/**
	 * Only checked for null: without it no group counts as adaptive, so every row is
	 * single-choice.
	 */
	private final com.google.android.exoplayer2.trackselection.ExoTrackSelection.Factory adaptiveListener;

	/**
	 * Per-dialog state filled in by show() and changed by onClick; isDisabled and override mirror
	 * what updateOverride writes to the selector.
	 */
	private boolean isDisabled;
	private int rendererIndex;
	private TrackGroupArray trackGroups;
	/**
	 * One flag per group in trackGroups: true lets the group hold several selected tracks and
	 * gives its rows check boxes instead of radio buttons.
	 */
	private boolean[] trackGroupsAdjustable;
	private DefaultTrackSelector.SelectionOverride override;
	private MappedTrackInfo mappedTrackInfo;

	private CheckedTextView disabledView;
	/**
	 * Rows indexed [groupIndex][trackIndex] to match trackGroups, so updateViewStates can compare
	 * each one with the override.
	 */
	private CheckedTextView[][] trackViews;

	public TrackSelectionDialog(DefaultTrackSelector trackSelector, com.google.android.exoplayer2.trackselection.ExoTrackSelection.Factory adaptiveListener) {
		this.trackSelector = trackSelector;
		this.adaptiveListener = adaptiveListener;
	}

	/**
	 * Gives "2ch, 44.1kHz" for 2 channels at 44100 Hz, or an empty string when either value is -1
	 * (unset), which joinNonEmpty then drops.
	 */
	private static String describeChannels(Format format) {
		if (format.channelCount != -1 && format.sampleRate != -1) {
			return format.channelCount + "ch, " + ((float) format.sampleRate / 1000) + "kHz";
		}

		return "";
	}

	/**
	 * A bitrate of 128000 gives "128.00kbps"; Locale.US keeps the decimal separator a dot whatever
	 * the device locale.
	 */
	private static String describeBitrate(Format format) {
		int bitrate = format.bitrate;
		return bitrate == -1 ? "" : String.format(Locale.US, "%.2fkbps", (float) bitrate / 1000);
	}

	private static String describeFrameRate(Format format) {
		float frameRate = format.frameRate;
		return frameRate == -1.0F ? "" : String.format(Locale.US, "%.2ffps", frameRate);
	}

	private static String describeLanguage(Format format) {
		return TextUtils.isEmpty(format.language) || "und".equals(format.language) ? "" : format.language;
	}

	private static String describeResolution(Format format) {
		if (format.width != -1 && format.height != -1) {
			return format.width + "x" + format.height;
		}

		return "";
	}

	/**
	 * Video gets size, bitrate and frame rate, audio gets channels and bitrate, anything else gets
	 * language and bitrate; a null format gives the "none" string, and a label with no known parts
	 * gives "unknown".
	 */
	public static String buildTrackName(Context context, Format format) {
		String trackName;
		if (format != null) {
			if (MimeTypes.isVideo(format.sampleMimeType)) {
				trackName = joinNonEmpty(joinNonEmpty(describeResolution(format), describeBitrate(format)), describeFrameRate(format));
			} else if (MimeTypes.isAudio(format.sampleMimeType)) {
				trackName = joinNonEmpty(describeChannels(format), describeBitrate(format));
			} else {
				trackName = joinNonEmpty(describeLanguage(format), describeBitrate(format));
			}
		} else {
			trackName = context.getString(R.string.none);
		}

		if (trackName.length() == 0) {
			trackName = context.getString(R.string.unknown);
		}

		return trackName;
	}

	private static String describeId(Format format) {
		return format.id == null ? "" : "id:" + format.id;
	}

	/**
	 * Same scheme as buildTrackName, but each label also carries the format id, audio also gets
	 * its language, and video leaves out the frame rate.
	 */
	private static String buildTrackNameWithId(Context context, Format format) {
		String trackName;
		if (format != null) {
			if (MimeTypes.isVideo(format.sampleMimeType)) {
				trackName = joinNonEmpty(joinNonEmpty(describeResolution(format), describeBitrate(format)), describeId(format));
			} else if (MimeTypes.isAudio(format.sampleMimeType)) {
				trackName = joinNonEmpty(joinNonEmpty(joinNonEmpty(describeLanguage(format), describeChannels(format)), describeBitrate(format)), describeId(format));
			} else {
				trackName = joinNonEmpty(joinNonEmpty(describeLanguage(format), describeBitrate(format)), describeId(format));
			}
		} else {
			trackName = context.getString(R.string.none);
		}

		if (trackName.length() == 0) {
			trackName = context.getString(R.string.unknown);
		}

		return trackName;
	}

	@SuppressLint("InflateParams")
	private View buildTrackView(Context context, int selectedTrack) {
		// selectedTrack counts from 0 across the tracks of all groups, with -1 meaning disabled;
		// adding one lines it up with trackNumber, which starts at 1. With groups of 2 and 3
		// tracks, selectedTrack 2 gives 3, which checks the first track of the second group.
		int enabledTrack = selectedTrack + 1;
		LayoutInflater inflater = LayoutInflater.from(context);
		View rootView = inflater.inflate(R.layout.track_selection_dialog, null);
		ViewGroup root = rootView.findViewById(R.id.root);

		// Resolves the theme's selectableItemBackground so inflated rows show touch feedback; the
		// TypedArray must be recycled once read.
		TypedArray attributeArray = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
		int selectableItemBackground = attributeArray.getResourceId(0, 0);
		attributeArray.recycle();

		disabledView = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, root, false);
		disabledView.setBackgroundResource(selectableItemBackground);
		disabledView.setText(R.string.disabled);
		disabledView.setFocusable(true);
		disabledView.setOnClickListener(this);

		if (enabledTrack == 0) disabledView.setChecked(true);

		root.addView(disabledView);

		trackViews = new CheckedTextView[trackGroups.length][];

		int trackNumber = 1;

		for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
			TrackGroup group = trackGroups.get(groupIndex);
			boolean groupIsAdaptive = trackGroupsAdjustable[groupIndex];

			trackViews[groupIndex] = new CheckedTextView[group.length];

			for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
				// A divider goes before the first row of each group.
				if (trackIndex == 0) root.addView(inflater.inflate(R.layout.list_divider, root, false));

				int trackViewLayoutId = groupIsAdaptive ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice;
				CheckedTextView trackView = (CheckedTextView) inflater.inflate(trackViewLayoutId, root, false);
				trackView.setBackgroundResource(selectableItemBackground);
				trackView.setText(buildTrackNameWithId(context, group.getFormat(trackIndex)));

				// Rows for tracks the renderer cannot fully handle get no tag and no listener, so
				// onClick only ever receives rows carrying a (group, track) Pair.
				int trackSupport = mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex);
				// The format is fully handled by the renderer
				if (trackSupport == C.FORMAT_HANDLED) {
					trackView.setFocusable(true);
					trackView.setTag(Pair.create(groupIndex, trackIndex));
					trackView.setOnClickListener(this);
				} else {
					trackView.setFocusable(false);
					trackView.setEnabled(false);
				}

				trackViews[groupIndex][trackIndex] = trackView;
				// The first check marks come from selectedTrack, not from the override;
				// updateViewStates brings them in line with the override on the first tap.
				if (trackNumber == enabledTrack) trackView.setChecked(true);
				root.addView(trackView);

				trackNumber++;
			}
		}

		return rootView;
	}

	/**
	 * Returns a copy one element longer, e.g. [0, 2] plus 1 gives [0, 2, 1].
	 */
	private static int[] appendTrack(DefaultTrackSelector.SelectionOverride override, int trackIndex) {
		int[] tracks = override.tracks;
		int[] newTracks = Arrays.copyOf(tracks, tracks.length + 1);
		newTracks[newTracks.length - 1] = trackIndex;

		return newTracks;
	}

	/**
	 * Copies every entry except trackIndex, e.g. [0, 2, 1] minus 2 gives [0, 1]. onClick calls
	 * this only after containsTrack is true, so one entry is skipped and the shorter array fills
	 * exactly.
	 */
	private static int[] removeTrack(DefaultTrackSelector.SelectionOverride override, int trackIndex) {
		int[] newTracks = new int[override.length - 1];
		int trackCount = 0;

		for (int i = 0; i < newTracks.length + 1; i++) {
			int overrideTrack = override.tracks[i];

			if (overrideTrack != trackIndex) {
				newTracks[trackCount++] = overrideTrack;
			}
		}

		return newTracks;
	}

	/**
	 * Joins with ", " and drops an empty side: ("", "x") gives "x", while ("a", "b") gives "a, b".
	 */
	private static String joinNonEmpty(String a, String b) {
		return a.length() == 0 ? b : (b.length() == 0 ? a : (a + ", " + b));
	}

	private void setOverride(int groupIndex, int[] tracks) {
		override = new DefaultTrackSelector.SelectionOverride(groupIndex, tracks);
	}

	/**
	 * Builds on the selector's current parameters so settings for other renderers are kept, sets
	 * this renderer's disabled flag, and then either pins the override to these trackGroups or
	 * clears every override for the renderer.
	 */
	private void updateOverride() {
		DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
		builder.setRendererDisabled(rendererIndex, isDisabled);

		if (override != null) {
			builder.setSelectionOverride(rendererIndex, trackGroups, override);
		} else {
			builder.clearSelectionOverrides(rendererIndex);
		}

		trackSelector.setParameters(builder);
	}

	/**
	 * A row is checked only when its group is the override's group and the override lists its
	 * track, so every row is unchecked while override is null.
	 */
	private void updateViewStates() {
		disabledView.setChecked(isDisabled);

		for (int groupIndex = 0; groupIndex < trackViews.length; groupIndex++) {
			for (int trackIndex = 0; trackIndex < trackViews[groupIndex].length; trackIndex++) {
				trackViews[groupIndex][trackIndex].setChecked(
						override != null &&
								override.groupIndex == groupIndex &&
								override.containsTrack(trackIndex));
			}
		}
	}

	/**
	 * The fields must be set before buildTrackView runs, because it reads trackGroups,
	 * trackGroupsAdjustable, mappedTrackInfo and rendererIndex.
	 */
	public void show(Activity activity, CharSequence title, MappedTrackInfo mappedTrackInfo, int rendererIndex, int selectedTrack) {
		this.mappedTrackInfo = mappedTrackInfo;
		this.rendererIndex = rendererIndex;

		trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
		trackGroupsAdjustable = new boolean[trackGroups.length];

		for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
			// 0: adaptation is not supported
			trackGroupsAdjustable[groupIndex] = adaptiveListener != null &&
					mappedTrackInfo.getAdaptiveSupport(rendererIndex, groupIndex, false) != 0 &&
					trackGroups.get(groupIndex).length > 1;
		}

		// isDisabled and override start from the selector's current state, so a tap edits the
		// existing selection rather than starting from nothing.
		DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
		isDisabled = parameters.getRendererDisabled(rendererIndex);
		override = parameters.getSelectionOverride(rendererIndex, trackGroups);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		// The OK button has no listener: each tap has already been applied, so OK only dismisses
		// the dialog.
		Dialog dialog = builder.setTitle(title)
				.setView(buildTrackView(builder.getContext(), selectedTrack))
				.setPositiveButton(android.R.string.ok, null)
				.create();
		ViewUtils.dimDialog(dialog);
		dialog.show();
	}

	// View.OnClickListener
	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View view) {
		// Choosing the disabled row also drops any override.
		if (view == disabledView) {
			isDisabled = true;
			override = null;
		} else {
			isDisabled = false;

			Pair<Integer, Integer> tag = (Pair<Integer, Integer>) view.getTag();
			int groupIndex = tag.first;
			int trackIndex = tag.second;

			// When the group is not adaptive, or the tap is in a different group from the current
			// override, a new single-track override replaces the old one; otherwise the tap
			// toggles the track inside the override.
			if (!trackGroupsAdjustable[groupIndex] || override == null || override.groupIndex != groupIndex) {
				override = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
			} else {
				// Whether the row is selected is read from the override itself, since the check
				// marks set when the dialog opened may not match it.
				boolean isCurrentlySelected = override.containsTrack(trackIndex);
				int overrideLength = override.length;

				if (isCurrentlySelected) {
					if (overrideLength == 1) {
						// The last track is being removed, so the override becomes empty.
						override = null;
						isDisabled = true;
					} else {
						setOverride(groupIndex, removeTrack(override, trackIndex));
					}
				} else {
					setOverride(groupIndex, appendTrack(override, trackIndex));
				}
			}
		}

		// Check marks are redrawn before the parameters are pushed, and both are taken from the
		// same isDisabled and override values.
		updateViewStates();
		updateOverride();
	}
}
