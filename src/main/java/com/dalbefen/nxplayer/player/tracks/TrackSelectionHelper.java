/*
 * Turns the track groups of one renderer into a flat, labelled list for a chooser, then applies
 * the entry picked from that list to a DefaultTrackSelector. buildTrackInfo reads the mapped track
 * info and the selector's current parameters and labels every track from its Format. It also
 * stores the renderer index, its track groups, which groups are adaptive, the current override and
 * a position-to-track map. selectTrack relies on that state. It does nothing until buildTrackInfo
 * has run for a renderer with at least one track, and it always acts on the renderer last built.
 */
package com.dalbefen.nxplayer.player.tracks;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.MimeTypes;

import com.dalbefen.ffplayer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackSelectionHelper {

    private final DefaultTrackSelector trackSelector;
    private final ExoTrackSelection.Factory listener;
    /**
     * Maps each list position to (group index, track index). Position 0 holds a placeholder for
     * the disabled entry. The list is cleared and refilled on every buildTrackInfo call.
     */
    private List<Pair> trackIndexPairs;
    private boolean rendererDisabled;
    private DefaultTrackSelector.SelectionOverride selectionOverride;
    private int rendererIndex;
    private TrackGroupArray trackGroups;
    private boolean[] adaptiveGroups;
    private int nextIndex = 0;

    public TrackSelectionHelper(DefaultTrackSelector trackSelector, ExoTrackSelection.Factory listener) {
        this.trackSelector = trackSelector;
        this.listener = listener;
    }

    private static String audioDescription(Format format) {
        // -1 marks an unknown value in Format, and both values must be known; for example, 2
        // channels at 48000 give "2ch, 48000Hz".
        if (format.channelCount != -1 && format.sampleRate != -1) {
            return format.channelCount + "ch, " + format.sampleRate + "Hz";
        }
        return "";
    }

    private static String bitrateDescription(Format format) {
        int bitrate = format.bitrate;
        if (bitrate == -1) {
            return "";
        }

        // Converts bits per second to megabits with two decimals, so 2500000 becomes "2.50Mbit".
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        return String.format(Locale.US, "%.2fMbit", bitrate / 1000000f);
    }

    private static String languageDescription(Format format) {
        return TextUtils.isEmpty(format.language) || "und".equals(format.language) ? "" : format.language;
    }

    private static String resolutionDescription(Format format) {
        return format.width == -1 || format.height == -1 ? ""
                : (format.width + "x" + format.height);
    }

    private static String idDescription(Format format) {
        return format.id == null ? "" : ("id:" + format.id);
    }

    /**
     * Adds ", " only when both parts are non-empty, so chained calls skip missing pieces:
     * "1920x1080", then "", then "id:1" give "1920x1080, id:1".
     */
    private static String joinNonEmpty(String a, String b) {
        a = a.length() == 0 ? b
                : b.length() == 0 ? a
                : (a + ", " + b);

        return a;
    }

    private static String trackName(Context context, Format format) {
        String trackName;
        if (format == null) {
            trackName = context.getString(R.string.none);
        } else {
            // The pieces depend on the sample MIME type. Video uses resolution, bitrate and id.
            // Audio uses language, channels and rate, bitrate and id. Anything else uses language,
            // bitrate and id.
            if (MimeTypes.isVideo(format.sampleMimeType)) {
                trackName = joinNonEmpty(resolutionDescription(format), bitrateDescription(format));
                trackName = joinNonEmpty(trackName, idDescription(format));
            } else if (MimeTypes.isAudio(format.sampleMimeType)) {
                trackName = joinNonEmpty(languageDescription(format), audioDescription(format));
                trackName = joinNonEmpty(trackName, bitrateDescription(format));
                trackName = joinNonEmpty(trackName, idDescription(format));
            } else {
                trackName = joinNonEmpty(languageDescription(format), bitrateDescription(format));
                trackName = joinNonEmpty(trackName, idDescription(format));
            }
        }

        // A format whose known fields all come out empty gets the unknown string instead of a
        // blank label.
        if (trackName.length() == 0) {
            trackName = context.getString(R.string.unknown);
        }

        return trackName;
    }

    private void setOverride(int groupIndex, int[] tracks) {
        selectionOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, tracks);
    }

    /**
     * Resets the stored state for rendererIndex and returns the list to show. For example, groups
     * of 2 and 1 tracks give trackCount 3 and a checked array of 4. They also give items
     * [disabled, g0t0, g0t1, g1t0] and pairs [(0,0),(0,0),(0,1),(1,0)], so position 2 later
     * selects group 0, track 1.
     */
    public TrackListInfo buildTrackInfo(Activity activity,
                                        String title,
                                        MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                        int rendererIndex,
                                        int index) {
        List<String> items = new ArrayList<>();

        if (trackIndexPairs != null) {
            trackIndexPairs.clear();
        } else {
            trackIndexPairs = new ArrayList<>();
        }
        this.rendererIndex = rendererIndex;
        trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
        adaptiveGroups = new boolean[trackGroups.length];

        int trackCount = 0;
        for (int i = 0; i < trackGroups.length; i++) {
            trackCount += trackGroups.get(i).length;
        }

        // The extra slot is for the disabled entry at position 0. Each track entry's flag is true
        // only when the renderer reports FORMAT_HANDLED for that track.
        boolean[] checked = new boolean[trackCount + 1];
        for (int i = 0; i < trackGroups.length; ++i) {
            // A group counts as adaptive only with a listener, a non-zero result from getAdaptiveSupport() and more
            // than one track.
            adaptiveGroups[i] = listener!=null &&
                    mappedTrackInfo.getAdaptiveSupport(rendererIndex, i, false) != 0 &&
                    trackGroups.get(i).length > 1;
        }
        DefaultTrackSelector.Parameters trackSelectorParameters = trackSelector.getParameters();
        rendererDisabled = trackSelectorParameters.getRendererDisabled(rendererIndex);
        selectionOverride = trackSelectorParameters.getSelectionOverride(rendererIndex, trackGroups);

        String trackName;
        // entry 0 stands for the disabled renderer
        items.add(activity.getString(R.string.disabled));
        checked[0] = true;
        trackIndexPairs.add(Pair.create(0, 0));

        int itemIndex = 1;
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup group = trackGroups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                trackName = trackName(activity, group.getFormat(trackIndex));
                items.add(trackName);
                checked[itemIndex++] = mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == C.FORMAT_HANDLED;
                trackIndexPairs.add(Pair.create(groupIndex, trackIndex));
            }
        }
        nextIndex = index + 1;
        return new TrackListInfo(title, "", nextIndex, items, checked);
    }

    public void selectTrack(int position) {
        // Returns early when nothing has been built yet or the list holds only the disabled entry.
        // This means adaptiveGroups and trackGroups are never read before they are set.
        if (trackIndexPairs == null || trackIndexPairs.size() <= 1) {
            return;
        }

        // Position 0 disables the renderer and drops any override. Any other position enables the
        // renderer and maps back to its group and track through trackIndexPairs. A position past
        // the end of the list throws from get().
        if (position == 0) {
            rendererDisabled = true;
            selectionOverride = null;
        } else {
            rendererDisabled = false;
            int allIndex = position;
            int groupIndex = (int) trackIndexPairs.get(allIndex).first;
            int trackIndex = (int) trackIndexPairs.get(allIndex).second;
            // Both branches leave an override for exactly one track of the chosen group. The first
            // branch runs only when that group is adaptive and already holds the current override.
            if (adaptiveGroups[groupIndex] &&
                    selectionOverride != null &&
                    selectionOverride.groupIndex == groupIndex) {
                setOverride(groupIndex, new int[]{trackIndex});
            } else {
                selectionOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
            }
        }

        // The renderer's disabled flag is written before its override is set or cleared. Nothing
        // takes effect until setParameters() is called.
        DefaultTrackSelector.ParametersBuilder trackSelectionParameters = trackSelector.buildUponParameters();
        trackSelectionParameters.setRendererDisabled(rendererIndex, rendererDisabled);
        if (selectionOverride != null) {
            trackSelectionParameters.setSelectionOverride(rendererIndex, trackGroups, selectionOverride);
        } else {
            // With no override, every override stored for this renderer is removed, not only one
            // for the current track groups.
            trackSelectionParameters.clearSelectionOverrides(rendererIndex);
        }

        trackSelector.setParameters(trackSelectionParameters);
    }

}
