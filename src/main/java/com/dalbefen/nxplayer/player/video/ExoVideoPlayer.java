/*
 * Plays video through ExoPlayer behind the VideoPlayer2 interface, drawing into the activity's
 * PlayerView with its built-in controller turned off. open records a resume point for the previous
 * item and then calls playMedia. playMedia takes the item's source info, or parses it from the
 * URI, builds a DRM session manager and a DASH, HLS, SmoothStreaming or progressive source, and
 * lets initializePlayer build a new SimpleExoPlayer when none is live. Player callbacks write
 * shared state: onTracksChanged fills the audio and text formats and indices that getTracks and
 * the track dialogs read, onAudioSessionIdChanged replaces the audio effects controller, and
 * onPlayerError retries network items with converted URIs. The player, track selector and both
 * track helpers are created together and set to null together by releasePlayer, so methods that
 * use them without a null check need a live player.
 */
package com.dalbefen.nxplayer.player.video;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.media.HistoryStore;
import app.media.MediaUtils;
import app.media.ParsedPlayUri;
import app.media.PrefUtils;
import app.media.ResumePoint;
import app.media.UrlParams;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.util.Util;
import com.google.common.base.Ascii;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.AudioEffectsDialogFragment;
import com.dalbefen.nxplayer.player.MediaItem;
import com.dalbefen.nxplayer.player.engine.AudioEffectControl;
import com.dalbefen.nxplayer.player.engine.AudioEffectsController;
import com.dalbefen.nxplayer.player.tracks.TrackSelectionHelper;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The instance registers itself in four roles: player event listener, audio listener for session
 * ids, shared preference listener for subtitle styling, and track select listener for the subtitle
 * dialog that onStop opens.
 */
public class ExoVideoPlayer implements VideoPlayer2, Player.EventListener, SharedPreferences.OnSharedPreferenceChangeListener, SubtitleDialogFragment.TrackSelectListener, AudioListener {
    private androidx.appcompat.app.AppCompatActivity activity;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    /**
     * When true, open skips the history record and converts the item with toM3u8Uri, and
     * onPlayerError takes the toTsUri path instead of the toM3u8Uri one.
     */
    private boolean backgroundPlayback = false;
    private MediaItem currentItem = null;
    private DataSource.Factory mediaSourceFactory;
    private PlayerSettings listener;
    private DrmSessionManager drmSessionManager;
    /**
     * Set by playMedia to whether the previous call left a DRM manager in place; initializePlayer
     * then rebuilds the player rather than reusing it.
     */
    private boolean drmChanged = false;
    private boolean hasTextTracks = false;
    private boolean hasMultipleAudioTracks = false;
  private Format selectedAudioFormat;
 private Format textFormat;
/**
 * Renderer index of the last text renderer that had track groups; it keeps its old value when no
 * such renderer is found.
 */
private int textRendererIndex = 0;
 private int audioRendererIndex = 0;
/**
 * Flattened index across all groups of the text renderer, or -1 when the selected format matched
 * no track; onStop passes it to the subtitle dialog.
 */
private int textTrackIndex;
 /**
  * Same flattened scheme as textTrackIndex, for the audio renderer; reset passes it to the audio
  * track dialog.
  */
 private int audioTrackIndex;

  private TrackSelectionDialog trackSelectorHelper;
    private TrackSelectionHelper trackHelper;
    private AudioEffectsController audioEffects;
/**
 * Carries the play/pause intent across player rebuilds: releasePlayer saves it from the old
 * player, open overwrites it, and initializePlayer applies it to the new one.
 */
private boolean playWhenReady;

    ExoVideoPlayer(androidx.appcompat.app.AppCompatActivity activity) {
        this.activity = activity;
      playWhenReady = true;
      // Built once and reused by every media source that createMediaSource makes, for the life of
      // this object.
      mediaSourceFactory = createDataSourceFactory();
        initPlayerView();
        // Lets subtitle preference changes restyle the view at once; release unregisters it.
        PrefUtils.registerListener(this.activity, this);
    }

    private DataSource.Factory createDataSourceFactory() {
        return new DefaultDataSourceFactory(activity, createHttpDataSourceFactory());
    }

    private HttpDataSource.Factory createHttpDataSourceFactory() {
      // The user agent is built from the app name string, and a fresh HTTP factory is made for
      // each caller, including each DRM license callback.
      return new DefaultHttpDataSourceFactory(Util.getUserAgent(activity, activity.getString(R.string.app_name)));
    }

    /**
     * A non-empty extensionType overrides detection from the URI and gets a dot prefix, so "m3u8"
     * is looked up as ".m3u8". Any other type (RTSP) throws IllegalStateException, which passes
     * out through playMedia and open uncaught.
     */
    private MediaSource createMediaSource(Uri uri, String extensionType, DrmSessionManager drmSessionManager) {
      int type = TextUtils.isEmpty(extensionType)
          ? Util.inferContentType(uri)
          : Util.inferContentType("." + extensionType);
      switch (type) {
        case 0: // DASH
          DashMediaSource.Factory dashFactory =
              new DashMediaSource.Factory(mediaSourceFactory);
          dashFactory.setDrmSessionManager(drmSessionManager);
          return dashFactory.createMediaSource(uri);
        case 2: // HLS
          HlsMediaSource.Factory hlsFactory =
              new HlsMediaSource.Factory(mediaSourceFactory);
          hlsFactory.setDrmSessionManager(drmSessionManager);
          return hlsFactory.createMediaSource(uri);
        case 1: // SmoothStreaming
          SsMediaSource.Factory ssmsFactory =
              new SsMediaSource.Factory(mediaSourceFactory);
          ssmsFactory.setDrmSessionManager(drmSessionManager);
          return ssmsFactory.createMediaSource(uri);
        case C.TYPE_OTHER: // progressive
          ProgressiveMediaSource.Factory progressiveFactory =
              new ProgressiveMediaSource.Factory(mediaSourceFactory);
          progressiveFactory.setDrmSessionManager(drmSessionManager);
          return progressiveFactory.createMediaSource(uri);
        default:
          throw new IllegalStateException("Unsupported type: " + type);
      }
    }

    /**
     * Does nothing when there is no player. playWhenReady is read back before release so the next
     * initializePlayer restores the same state. Audio effects go first because onAudioSessionIdChanged created them
     * for this player's audio session id.
     */
    private void releasePlayer() {
        if (player != null) {
            if (audioEffects != null) {
                audioEffects.release();
                audioEffects = null;
            }
            playWhenReady = player.getPlayWhenReady();
            player.removeListener(this);
            player.release();
            player = null;
            // The track selector and both helpers are bound to the player just released, so they
            // are cleared with it; initializePlayer rebuilds all of them whenever player is null.
            trackSelector = null;
            trackSelectorHelper = null;
            trackHelper = null;
        }
    }


    private void updateSubtitleStyle() {
        // Colors are stored as hex RGB strings, and the OR forces full opacity, so "ffffff"
        // becomes 0xFFFFFFFF. A value that is not valid hex throws NumberFormatException out of
        // this method.
        int textColor = 0xFF000000 | Integer.parseInt(PrefUtils.getString2(activity, activity.getString(R.string.pref_key_subtitle_text_color), "ffffff"), 16);
        boolean showBg = PrefUtils.getBoolean2(activity, activity.getString(R.string.pref_key_subtitle_show_background), true);
        int prefBgColor = 0xFF000000 | Integer.parseInt(PrefUtils.getString2(activity, activity.getString(R.string.pref_key_subtitle_background_color), "0"), 16);
        // With the background switch off, the stored background color is ignored and cues are
        // drawn with no box.
        int bgColor = !showBg ? Color.TRANSPARENT : prefBgColor;
        int edgeColor = 0xFF000000 | Integer.parseInt(PrefUtils.getString2(activity, activity.getString(R.string.pref_key_subtitle_edge_color), "0"), 16);
        // The edge type is stored as a decimal string and passed straight through as the
        // CaptionStyleCompat edge type.
        int edgeType = Integer.parseInt(PrefUtils.getString2(activity, activity.getString(R.string.pref_key_subtitle_edge_type), "0"));

        // The window color is transparent and the typeface is null, so only text, background and
        // edge come from preferences.
        com.google.android.exoplayer2.ui.CaptionStyleCompat style =
                new com.google.android.exoplayer2.ui.CaptionStyleCompat(
                        textColor,
                        bgColor,
                        Color.TRANSPARENT,
                        edgeType,
                        edgeColor,
                        null);
        playerView.getSubtitleView().setStyle(style);
        // The size is a fraction of the view height, with 0.0533 as the default when no preference
        // is set.
        float fontSize = Float.parseFloat(PrefUtils.getString2(activity, activity.getString(R.string.pref_key_subtitle_text_size), "0.0533"));
        playerView.getSubtitleView().setFractionalTextSize(fontSize);
    }

  /**
   * Builds the license request callback for the given license URL. The array is read as name/value
   * pairs: for length 5 the loop stops at i < 4, so pairs (0,1) and (2,3) become headers and
   * element 4 is skipped.
   */
  private HttpMediaDrmCallback createMediaItem(String uri, String[] keyRequestPropertiesArray) {
    HttpDataSource.Factory dataKeySourceFactory = createHttpDataSourceFactory();
    HttpMediaDrmCallback mediaItem =
        new HttpMediaDrmCallback(uri, dataKeySourceFactory);

    if (keyRequestPropertiesArray != null) {
      for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
        mediaItem.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
      }
    }
    return mediaItem;
  }

    /**
     * Called from onTracksChanged; the four flag and format fields are reset first, so a renderer
     * that is now missing leaves them cleared rather than stale.
     */
    private void updateTrackSelection(com.google.android.exoplayer2.trackselection.TrackSelectionArray selections) {
        hasTextTracks = false;
        textFormat = null;
        hasMultipleAudioTracks = false;
        selectedAudioFormat = null;
        // The mapping is null until the track selector has mapped a source, and in that case
        // nothing is reported to the listener.
        com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            com.google.android.exoplayer2.source.TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            if (trackGroups.length == 0) {
                continue;
            }

            int trackType = player.getRendererType(rendererIndex);
            if (trackType == C.TRACK_TYPE_AUDIO) {
                if (trackGroups.length > 1) {
                    hasMultipleAudioTracks = true;
                }

                // If several audio renderers have groups, the last one scanned wins, and its track
                // index starts at -1 until a match is found.
                audioRendererIndex = rendererIndex;
                audioTrackIndex = -1;

                // A renderer may have no entry in the selection array, or a null one when it is
                // disabled; only the first format of the selection is matched, using equals.
                if (selections.length > rendererIndex && selections.get(rendererIndex) != null) {
                    Format format = selections.get(rendererIndex).getFormat(0);
                    int trackOffset = 0;
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        for (int i = 0; i < trackGroup.length; i++) {
                            if (format.equals(trackGroup.getFormat(i))) {
                                // The flattened index adds the lengths of earlier groups: with
                                // groups of 2 and 3 tracks, a match at i=1 in the second group
                                // gives 1+2=3. The break leaves only the inner loop, so later
                                // groups are still scanned.
                                audioTrackIndex = i + trackOffset;
                                selectedAudioFormat = format;
                                break;
                            }
                        }
                        trackOffset += trackGroup.length;
                    }
                }
            } else if (trackType == C.TRACK_TYPE_TEXT) {
                // Text availability is set as soon as a text renderer has any group, even if no
                // text track is selected.
                hasTextTracks = true;
                textRendererIndex = rendererIndex;
                textTrackIndex = -1;

                if (selections.length > rendererIndex && selections.get(rendererIndex) != null) {
                    Format format = selections.get(rendererIndex).getFormat(0);
                    int trackOffset = 0;
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        for (int i = 0; i < trackGroup.length; i++) {
                            if (format.equals(trackGroup.getFormat(i))) {
                                textTrackIndex = i + trackOffset;
                                textFormat = format;
                                break;
                            }
                        }
                        trackOffset += trackGroup.length;
                    }
                }
            }
        }
        // The listener hears once per update: subtitle availability, whether an audio format is
        // selected, and whether there is more than one audio group.
        if (listener != null) {
            listener.setSubtitlesOn(hasTextTracks);
            listener.showAudioButtons(selectedAudioFormat != null ? true : false, hasMultipleAudioTracks);
        }
    }

    /**
     * Null counters give an empty string. ensureUpdated brings the counts up to date before the
     * fields are read.
     */
    private static String getDecoderCountersString(com.google.android.exoplayer2.decoder.DecoderCounters counters) {
        if (counters == null) {
            return "";
        }

        counters.ensureUpdated();

        return " sib:" + counters.skippedInputBufferCount
                + " sb:" + counters.skippedOutputBufferCount
                + " rb:" + counters.renderedOutputBufferCount
                + " db:" + counters.droppedBufferCount
                + " mcdb:" + counters.maxConsecutiveDroppedBufferCount
                + " dk:" + counters.droppedToKeyframeCount;
    }

    /**
     * Scheme names are matched case-insensitively, and "cenc" maps to the ClearKey UUID. Any other
     * name gives null, which makes playMedia leave the DRM manager null.
     */
    private UUID getDrmUuid(String typeString) {
      switch (Ascii.toLowerCase(typeString)) {
        case "widevine":
          return C.WIDEVINE_UUID;
        case "playready":
          return C.PLAYREADY_UUID;
        case "cenc":
          return C.CLEARKEY_UUID;
        default:
          return null;
      }
    }

    /**
     * Ratios of -1 and 1 print nothing; any other value prints two decimals, so 1.3333 gives "
     * par:1.33".
     */
    private static String getPixelRatioString(float pixelWidthHeightRatio) {
      return pixelWidthHeightRatio == -1 || pixelWidthHeightRatio == 1
          ? ""
          : (" par:" + String.format(Locale.US, "%.02f", pixelWidthHeightRatio));
    }

    /**
     * Reached through recreate. The dialog opens only when the current controller has presets;
     * otherwise a short toast is shown.
     */
    private void showAudioEffects() {
      if (AudioEffectsDialogFragment.hasPresets(audioEffects)) {
        final androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        AudioEffectsDialogFragment audioEffectsDialog = AudioEffectsDialogFragment.newInstance(audioEffects,
            AudioEffectsDialogFragment.videoMediaType);
        audioEffectsDialog.setCancelable(false);
        // The provider reads the field on each call, so the dialog sees a controller that onAudioSessionIdChanged
        // created later.
        audioEffectsDialog.setEffectsProvider(new AudioEffectsDialogFragment.AudioEffectsProvider() {
          @Override
          public AudioEffectControl getAudioEffects() {
            return audioEffects;
          }
        });
        audioEffectsDialog.show(fm, activity.getString(R.string.audioeffects));
      } else {
        Toast.makeText(activity, R.string.audioeffecterror, Toast.LENGTH_SHORT).show();
      }
    }

    private void initializePlayer() {
        // playMedia sets drmSessionManager to the dummy manager when there is no DRM scheme, so
        // this condition holds after almost any playMedia call and each playback gets a fresh
        // player.
        if (drmChanged || drmSessionManager != null) {
            releasePlayer();
        }
        if (player == null) {
          com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
          trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(activity, trackSelectionFactory);
          trackSelectorHelper = new TrackSelectionDialog(trackSelector, trackSelectionFactory);
          trackHelper = new TrackSelectionHelper(trackSelector, trackSelectionFactory);
          DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity);
          // Mode 1 is DefaultRenderersFactory's EXTENSION_RENDERER_MODE_ON, which adds extension
          // decoders when they are available while built-in ones keep priority.
          renderersFactory.setExtensionRendererMode(1);

          SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(activity, renderersFactory);
          playerBuilder.setTrackSelector(trackSelector);
          player = playerBuilder.build();

            // releasePlayer removes this listener again before releasing the player, so callbacks
            // stop with it.
            player.addListener(this);
            playerView.setPlayer(player);

            // Applies the saved or requested intent before a source is set, so a paused open does
            // not start sound briefly.
            player.setPlayWhenReady(playWhenReady);
            player.addAudioListener(this);
        }
    }

    /**
     * Only source errors qualify. The whole cause chain is searched for a
     * BehindLiveWindowException.
     */
    private boolean isBehindLiveWindow(ExoPlaybackException e) {
      // 0 = source error
      if (e.type != 0) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
          if (cause instanceof BehindLiveWindowException) {
                return true;
            } else {
                cause = cause.getCause();
            }
        }
        return false;
    }

    private void initPlayerView() {
        // The view must exist in the activity layout under this id. Focus and the built-in
        // controller are turned off, so key and touch handling stay with the activity.
        playerView = (PlayerView) activity.findViewById(R.id.exoplayer_view);
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        playerView.setUseController(false);

        updateSubtitleStyle();
    }

    /**
     * Takes a position in milliseconds. The media source is built before initializePlayer, so an
     * unsupported type throws before the current player is released.
     */
    private void playMedia(MediaItem item, int currentPosition) {
        Uri uri = item.getUri();

        ParsedPlayUri parsedPlayUri;
        // Source info set on the item takes priority; otherwise the query parameters of the URI
        // string are parsed into a new ParsedPlayUri.
        if (item.getSourceInfo() != null) {
            parsedPlayUri = item.getSourceInfo();
        } else {
          parsedPlayUri = new ParsedPlayUri();
            UrlParams.parsePlayUri(uri.toString(), parsedPlayUri);
        }

        // Records whether the previous call left a manager in place before it is cleared, so
        // initializePlayer can tell that the DRM setup changed.
        drmChanged = (drmSessionManager != null);
        drmSessionManager = null;

        if (parsedPlayUri.drmScheme == null) {
            drmSessionManager = DrmSessionManager.getDummyDrmSessionManager();
        } else {
          // With a DRM scheme, a path from the parsed parameters replaces the original URI as the
          // media location.
          if (parsedPlayUri.path != null) {
                uri = Uri.parse(parsedPlayUri.path);
            }
          UUID drmSchemeUuid = getDrmUuid(parsedPlayUri.drmScheme);
            // An unrecognized scheme leaves drmSessionManager null, and that null is passed on to
            // the media source factory.
            if (drmSchemeUuid != null) {
              String drmLicenseUrl = parsedPlayUri.drmLicenseUrl;
              String[] keyRequestPropertiesArray = null;

                // The properties array is null here, so the license request carries no extra
                // headers.
                HttpMediaDrmCallback drmMediaItem = createMediaItem(drmLicenseUrl, keyRequestPropertiesArray);

                DefaultDrmSessionManager.Builder drmSessionManagerBuilder =
                    new DefaultDrmSessionManager.Builder();
                drmSessionManagerBuilder.setUuidAndExoMediaDrmProvider(drmSchemeUuid, FrameworkMediaDrm.DEFAULT_PROVIDER);
                // A single DRM session is used, rather than one per key or period.
                drmSessionManagerBuilder.setMultiSession(false);
                drmSessionManager = drmSessionManagerBuilder.build(drmMediaItem);
            }
        }
      MediaSource mediaSource = createMediaSource(uri, parsedPlayUri.type, drmSessionManager);
        initializePlayer();
        if (player != null) {
            // Sets window 0 and the start position before the source is attached; open then seeks
            // a second time when the position is above zero.
            player.seekTo(0, currentPosition);
            player.setMediaSource(mediaSource);
            player.prepare();
        }
    }


    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // 4 = ended
        if (listener != null && playbackState == Player.STATE_ENDED) {
            listener.onPlaybackEnded();
        }
    }

    /**
     * Reads the player without a null check, so it needs a live player, as getDebugInfo does. It
     * returns an empty string until both the audio format and the counters exist.
     */
    protected String getAudioDebugString() {
      Format format = player.getAudioFormat();
      com.google.android.exoplayer2.decoder.DecoderCounters decoderCounters = player.getAudioDecoderCounters();
        if (format != null && decoderCounters != null) {
          return "\n" + format.sampleMimeType + " [" + "id:" + format.id + " sr:" + format.sampleRate + " ch:" + format.channelCount + getDecoderCountersString(decoderCounters) + "]";
        }
        return "";
    }

    @Override
    public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
        // An empty group array, which the player reports after a stop, skips the update, so the
        // previous track fields stay as they were.
        if (trackGroups != null && trackGroups.length > 0) {
            updateTrackSelection(trackSelections);
        }
    }

    protected String getPlayerStateString() {
      int state = player.getPlaybackState();
      String text;
        // The cases follow Player's playback states: 1 idle, 2 buffering, 3 ready and 4 ended.
        switch (state) {
          case 2:
                text = "buffering";
                break;
          case 4:
                text = "ended";
                break;
          case 1:
                text = "idle";
                break;
          case 3:
                text = "ready";
                break;
            default:
                text = "unknown";
                break;
        }
        // Uses the default locale, unlike getPixelRatioString, which formats with Locale.US.
        return String.format("playWhenReady:%s playbackState:%s window:%s", player.getPlayWhenReady(), text, player.getCurrentWindowIndex());
    }

    protected String getVideoDebugString() {
      Format format = player.getVideoFormat();
      com.google.android.exoplayer2.decoder.DecoderCounters decoderCounters = player.getVideoDecoderCounters();
        if (format != null && decoderCounters != null) {
          return "\n" + format.sampleMimeType + " [" + "id:" + format.id + " r:" + format.width + "x" + format.height + getPixelRatioString(format.pixelWidthHeightRatio) + getDecoderCountersString(decoderCounters) + "]";
        }
        return "";
    }

    /**
     * The listener is cleared before the player is released, so no callback reaches it during
     * teardown.
     */
    public void release() {
        PrefUtils.unregisterListener(activity, this);
        listener = null;
        releasePlayer();
    }


    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        if (audioEffects != null) {
            audioEffects.release();
            audioEffects = null;
        }
        audioEffects = new AudioEffectsController(activity, audioSessionId, AudioEffectsController.videoType, true);
    }

    public void setListener(PlayerSettings listener) {
        this.listener = listener;
    }

    public void setBackgroundPlayback(boolean backgroundPlayback) { this.backgroundPlayback = backgroundPlayback; }

    @Override
    public void setSubtitlesEnabled(boolean enabled) {
        if (player != null) {
            if (enabled) {
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
            } else {
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
            }
        }
    }

    @Override
    public String getDebugInfo() {
        return "Debug Mode - ExoPlayer\n" + getPlayerStateString() + getAudioDebugString() + getVideoDebugString();
    }

    @Override
    public int getAudioSessionId() {
        // Returns -1 when no player exists.
        return (player != null) ? player.getAudioSessionId() : -1;
    }

    @Override
    public int getBufferPercentage() {
        return (player != null) ? player.getBufferedPercentage() : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getCurrentPosition() {
        return (player != null) ? (int)player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        // Live windows report 0; the millisecond duration is cast to int.
        return (player != null && !player.isCurrentWindowLive()) ? (int)player.getDuration() : 0;
    }

    @Override
    public void open(MediaItem item, int currentPosition, boolean playWhenReady) {
        // A null item is ignored, and the current item and player are left untouched.
        if (item == null) {
            return;
        }

        try {
            // Saves a resume point for the outgoing item before it is replaced. Any exception
            // here, including one from a missing player, is swallowed so opening still goes ahead.
            if (!backgroundPlayback && currentItem != null) {
              ResumePoint rp = new ResumePoint(MediaUtils.getUriMediaType(currentItem.getUri()), currentItem.getFileName(), player.getCurrentPosition(), player.getDuration());
                HistoryStore.recordHistory(activity, rp);
            }
        } catch (Exception ignored) {
        }

        // Set before playMedia so that a player built by initializePlayer starts in the requested
        // state.
        this.playWhenReady = playWhenReady;
        currentItem = item;

        if (backgroundPlayback) {
            // In background mode the item is converted in place before playing, whatever toM3u8Uri
            // returns.
            currentItem.toM3u8Uri();
        }

        playMedia(currentItem, currentPosition);

        // A second seek after prepare when the position is positive; zero keeps the position
        // playMedia already set.
        if (currentPosition > 0 && player != null) {
            player.seekTo(currentPosition);
        }

        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
            // When not auto-playing, the listener gets onPlaybackPaused instead of onPlaybackStarted.
            if (listener != null) {
                if (playWhenReady)
                    listener.onPlaybackStarted();
                else
                    listener.onPlaybackPaused();
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // State 4 is Player.STATE_ENDED, so a finished item does not count as playing even though
        // playWhenReady is still true.
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() != 4;
    }

    @Override
    public List<TrackInfo> getTracks() {
      // Audio and text entries come from the last updateTrackSelection, and video is read live
      // from the player, which must exist. The list holds zero to three entries in the order
      // audio, video, text.
      List<TrackInfo> tracks = new ArrayList<>();

        // track types: 1 = audio, 2 = video, 3 = subtitle
        if (selectedAudioFormat != null) {
            tracks.add(new TrackInfo(1, selectedAudioFormat.sampleMimeType, TrackSelectionDialog.buildTrackName(activity, selectedAudioFormat)));
        }

        if (player.getVideoFormat() != null) {
            tracks.add(new TrackInfo(2, player.getVideoFormat().sampleMimeType, TrackSelectionDialog.buildTrackName(activity, player.getVideoFormat())));
        }
        if (textFormat != null) {
            tracks.add(new TrackInfo(3, textFormat.sampleMimeType, TrackSelectionDialog.buildTrackName(activity, textFormat)));
        }
        return tracks;
    }

    /**
     * Fallback order for errors: network URIs retry from position 0, either as-is when behind the
     * live window in the background, or after toTsUri in the background or toM3u8Uri in the
     * foreground. When a conversion returns false, the listener gets onPlaybackError(1, false).
     * Matroska gets onPlaybackError(2, true), and anything else gets onPlaybackError(0, false).
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Needs a current item and a listener; each retry through playMedia can fail again and
        // come back here with the converted URI.
        if (MediaUtils.isNetworkUri(currentItem.getUri())) {
            if (isBehindLiveWindow(e)) {
                if (backgroundPlayback) {
                    playMedia(currentItem, 0);
                } else {
                    listener.onPlaybackError(1, false);
                }
            } else if (backgroundPlayback) {
                if (currentItem.toTsUri()) {
                    playMedia(currentItem, 0);
                } else {
                    listener.onPlaybackError(1, false);
                }
            } else {
            if (currentItem.toM3u8Uri()) {
                    playMedia(currentItem, 0);
                } else {
                    listener.onPlaybackError(1, false);
                }
            }
        } else if (MediaUtils.isMatroskaUri(currentItem.getUri())) {
            listener.onPlaybackError(2, true);
        } else {
            listener.onPlaybackError(0, false);
        }
    }

    @Override
    public int getVideoWidth() {
        if (player != null) {
          Format format = player.getVideoFormat();
            if (format != null) {
                return format.width;
            }
        }
        return 0;
    }

    @Override
    public void onTrackSelected(int trackId) {
        trackHelper.selectTrack(trackId);
    }

    @Override
    public void onStop() {
      // Builds the subtitle dialog from the current mapping and the text indices that
      // updateTrackSelection recorded. The chosen track returns through onTrackSelected because
      // this object registers as the dialog's listener.
      final androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
      final SubtitleDialogFragment subtitleDialog =
          SubtitleDialogFragment.newInstance(
              trackHelper.buildTrackInfo(activity, activity.getString(R.string.subtitle), trackSelector.getCurrentMappedTrackInfo(), textRendererIndex, textTrackIndex));
      subtitleDialog.setCancelable(false);
        subtitleDialog.setOnTrackSelectListener(this);
        subtitleDialog.show(fm, activity.getString(R.string.subtitle));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key with the "subtitle" prefix rebuilds the whole caption style, not just the one
        // setting that changed.
        if (key.startsWith("subtitle")) {
            updateSubtitleStyle();
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            // The listener is told about the pause even when there is no player.
            player.setPlayWhenReady(false);
        }
        if (listener != null) {
            listener.onPlaybackPaused();
        }
    }

    @Override
    public View getVideoView() {
        return playerView.getVideoSurfaceView();
    }

    @Override
    public void stopOutput() {
        if (player != null) {
            // Stopping with reset clears the position and the media source, so the next open
            // prepares from scratch.
            player.stop(true);
        }
        // onAudioSessionIdChanged creates a new controller when the next audio session id arrives.
        if (audioEffects != null) {
            audioEffects.release();
            audioEffects = null;
        }
    }

    @Override
    public void seekTo(int i) {
        if (player != null) {
            // Takes a position in milliseconds within the current window; it does nothing without
            // a player.
            player.seekTo(i);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            playerView.setVisibility(View.VISIBLE);
            // The PlayerView and its surface view are shown or hidden together.
            playerView.getVideoSurfaceView().setVisibility(View.VISIBLE);
        } else {
            playerView.setVisibility(View.GONE);
            playerView
                .getVideoSurfaceView()
                .setVisibility(View.GONE);
        }
    }

    @Override
    public void start() {
        if (player != null) {
            // After the end is reached, play restarts from 0; canSeekBackward always returns true,
            // so the ended state alone decides.
            if (player.getPlaybackState() == Player.STATE_ENDED && canSeekBackward()) {
                seekTo(0);
            }
            player.setPlayWhenReady(true);
          if (listener != null) {
                listener.onPlaybackStarted();
            }
        }
    }

    @Override
    public boolean setPlaybackSpeed(float playbackSpeed) {
        if (player != null) {
          // Pitch stays at 1, so only the speed changes. Returns false when there is no player to
          // apply the speed to.
          player.setPlaybackParameters(new PlaybackParameters(playbackSpeed, 1f));
          return true;
        }
        return false;
    }

    @Override
    public void reset() {
        // Opens the audio track dialog with the renderer and track indices that
        // updateTrackSelection recorded; it needs a live player, because the dialog helper and
        // track selector are null after releasePlayer.
        trackSelectorHelper.show(activity, activity.getString(R.string.audiotrack), trackSelector.getCurrentMappedTrackInfo(), audioRendererIndex, audioTrackIndex);
    }

    @Override
    public int getVideoHeight() {
        if (player != null) {
          Format format = player.getVideoFormat();
            if (format != null) {
                return format.height;
            }
        }
        return 0;
    }

    @Override
    public void recreate() {
        // Opens the audio effects dialog, or the toast when the current controller has no presets.
        showAudioEffects();
    }

    @Override
    public void onPositionDiscontinuity(int timelineChangeReason) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onRepeatModeChanged(int error_code) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean enabled) {
    }

}
