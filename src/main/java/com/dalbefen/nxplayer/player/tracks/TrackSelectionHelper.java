package com.dalbefen.nxplayer.player.tracks;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import c.g.b.b.e2.p0;
import c.g.b.b.g2.j;

import com.dalbefen.ffplayer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists one renderer's tracks for a picker and applies the picked entry to the track selector.
 * buildTrackInfo must run before selectTrack, since it sets the renderer, groups and per-group
 * flags that selectTrack reads.
 */
public class TrackSelectionHelper {

    private final c.g.b.b.g2.f_2 trackSelector;
    private final j.b_2 listener;
    /**
     * Parallel to the labels from buildTrackInfo: entry i holds the group and track index behind
     * label i, so picker positions map straight back to tracks.
     */
    private List<Pair> trackIndexPairs;
    private boolean rendererDisabled;
    private c.g.b.b.g2.f_2.f_3 selectionOverride;
    private int rendererIndex;
    private c.g.b.b.e2.q0 trackGroups;
    private boolean[] adaptiveGroups;
    private int nextIndex = 0;

    public TrackSelectionHelper(c.g.b.b.g2.f_2 trackSelector, j.b_2 listener) {
        this.trackSelector = trackSelector;
        this.listener = listener;
    }

    private static String audioDescription(c.g.b.b.q0 format) {
        if (format.A != -1 && format.B != -1) {
            return format.A + "ch, " + format.B + "Hz";
        }
        return "";
    }

    private static String bitrateDescription(c.g.b.b.q0 format) {
        int bitrate = format.j;
        if (bitrate == -1) {
            return "";
        }

        // A bitrate of 2500000 gives "2.50Mbit". Locale.US keeps the decimal point a dot on every
        // device.
        return String.format(Locale.US, "%.2fMbit", bitrate / 1000000f);
    }

    private static String languageDescription(c.g.b.b.q0 format) {
        // The code "und" is shown the same as no language at all.
        return TextUtils.isEmpty(format.e) || "und".equals(format.e) ? "" : format.e;
    }

    private static String resolutionDescription(c.g.b.b.q0 format) {
        return format.s_2 == -1 || format.t == -1 ? ""
                : (format.s_2 + "x" + format.t);
    }

    private static String idDescription(c.g.b.b.q0 format) {
        return format.c_4 == null ? "" : ("id:" + format.c_4);
    }

    /**
     * Only non-empty parts get a separator: ("1920x1080", "") gives "1920x1080", and ("en", "2ch,
     * 48000Hz") gives "en, 2ch, 48000Hz".
     */
    private static String joinNonEmpty(String a, String b) {
        a = a.length() == 0 ? b
                : b.length() == 0 ? a
                : (a + ", " + b);

        return a;
    }

    private static String trackName(Context context, c.g.b.b.q0 format) {
        String trackName;
        if (format == null) {
            trackName = context.getString(R.string.none);
        } else {
            if (c.g.b.b.h2.u.q(format.n)) {
                trackName = joinNonEmpty(resolutionDescription(format), bitrateDescription(format));
                trackName = joinNonEmpty(trackName, idDescription(format));
            } else if (c.g.b.b.h2.u.n(format.n)) {
                trackName = joinNonEmpty(languageDescription(format), audioDescription(format));
                trackName = joinNonEmpty(trackName, bitrateDescription(format));
                trackName = joinNonEmpty(trackName, idDescription(format));
            } else {
                trackName = joinNonEmpty(languageDescription(format), bitrateDescription(format));
                trackName = joinNonEmpty(trackName, idDescription(format));
            }
        }

        // A format whose parts all come out empty still gets a visible label instead of a blank
        // row.
        if (trackName.length() == 0) {
            trackName = context.getString(R.string.unknown);
        }

        return trackName;
    }

    private void setOverride(int groupIndex, int[] tracks) {
        selectionOverride = new c.g.b.b.g2.f_2.f_3(groupIndex, tracks);
    }

    /**
     * Rebuilds all per-renderer state from the current selector parameters. The returned labels
     * and checked flags share one order, with the disabled entry first.
     */
    public TrackListInfo buildTrackInfo(Activity activity,
                                        String title,
                                        c.g.b.b.g2.h.a_2 mappedTrackInfo,
                                        int rendererIndex,
                                        int index) {
        List<String> items = new ArrayList<>();

        // The list is reused, so pairs from an earlier renderer are dropped here.
        if (trackIndexPairs != null) {
            trackIndexPairs.clear();
        } else {
            trackIndexPairs = new ArrayList<>();
        }
        this.rendererIndex = rendererIndex;
        trackGroups = mappedTrackInfo.e(rendererIndex);
        adaptiveGroups = new boolean[trackGroups.c];

        int trackCount = 0;
        for (int i = 0; i < trackGroups.c; i++) {
            trackCount += trackGroups.a(i).c_4;
        }

        // One extra slot, because position 0 is the disabled entry and not a track.
        boolean[] checked = new boolean[trackCount + 1];
        for (int i = 0; i < trackGroups.c; ++i) {
            // A group counts as adaptive only with a listener, a non-zero result from a() and more
            // than one track.
            adaptiveGroups[i] = listener!=null &&
                    mappedTrackInfo.a(rendererIndex, i, false) != 0 &&
                    trackGroups.a(i).c_4 > 1;
        }
        c.g.b.b.g2.f_2.d_2 trackSelectorParameters = trackSelector.t();
        rendererDisabled = trackSelectorParameters.h(rendererIndex);
        selectionOverride = trackSelectorParameters.i(rendererIndex, trackGroups);

        String trackName;
        // entry 0 stands for the disabled renderer
        items.add(activity.getString(R.string.disabled));
        checked[0] = true;
        // A placeholder pair keeps trackIndexPairs aligned with items. selectTrack handles
        // position 0 before reading it.
        trackIndexPairs.add(Pair.create(0, 0));

        int index2 = 1;
        for (int groupIndex = 0; groupIndex < trackGroups.c; groupIndex++) {
            p0 group = trackGroups.a(groupIndex);
            for (int trackIndex = 0; trackIndex < group.c_4; trackIndex++) {
                trackName = trackName(activity, group.a(trackIndex));
                items.add(trackName);
                checked[index2++] = mappedTrackInfo.f(rendererIndex, groupIndex, trackIndex) == 4;
                trackIndexPairs.add(Pair.create(groupIndex, trackIndex));
            }
        }
        // The list's index is one past the caller's index.
        nextIndex = index + 1;
        return new TrackListInfo(title, "", nextIndex, items, checked);
    }

    public void selectTrack(int position) {
        // Does nothing before the first build, or when the only entry is the disabled one.
        if (trackIndexPairs == null || trackIndexPairs.size() <= 1) {
            return;
        }

        if (position == 0) {
            rendererDisabled = true;
            selectionOverride = null;
        } else {
            rendererDisabled = false;
            int allIndex = position;
            int groupIndex = (int) trackIndexPairs.get(allIndex).first;
            int trackIndex = (int) trackIndexPairs.get(allIndex).second;
            if (adaptiveGroups[groupIndex] &&
                    selectionOverride != null &&
                    selectionOverride.c == groupIndex) {
                setOverride(groupIndex, new int[]{trackIndex});
            } else {
                selectionOverride = new c.g.b.b.g2.f_2.f_3(groupIndex, trackIndex);
            }
        }

        // The renderer's disabled flag is written before its override is set or cleared. Nothing
        // takes effect until L() is called.
        c.g.b.b.g2.f_2.e_2 trackSelectionParameters = trackSelector.m();
        trackSelectionParameters.i(rendererIndex, rendererDisabled);
        if (selectionOverride != null) {
            trackSelectionParameters.j(rendererIndex, trackGroups, selectionOverride);
        } else {
            trackSelectionParameters.e(rendererIndex);
        }

        trackSelector.L(trackSelectionParameters);
    }

}
