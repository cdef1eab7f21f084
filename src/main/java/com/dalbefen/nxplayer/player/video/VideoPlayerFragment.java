/*
 * Plays video from the activity's launch intent, with a full-screen controller and extra panels
 * for speed, volume, rotation, repeat mode, quality, sharing and casting. onActivityCreated reads
 * the intent into the playlist, builds the VideoPlayerSelector, wires the controls, media routing
 * and remote control, and applies the stored repeat mode. It then opens the current item after 500
 * ms. The selector reports back through the PlayerSettings callbacks, which drive ad state,
 * controller display, playlist advance and error toasts. Resume points are saved on pause and
 * before each item change, and a last-play entry is written on destroy. The controller's margins
 * follow the navigation bar whenever orientation or rotation changes.
 */
package com.dalbefen.nxplayer.player.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.media.FileSharer;
import app.media.MediaType;
import app.media.MediaUtils;
import app.media.PrefUtils;
import app.media.ResumePoint;
import app.media.TimeUtils;
import app.media.ViewUtils;
import app.media2.StoreProvider;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.MediaItem;
import com.dalbefen.nxplayer.player.PlaylistManager;
import com.dalbefen.nxplayer.player.PlaylistManager.PlayMode;
import com.dalbefen.nxplayer.player.slider.PageLoader;
import com.dalbefen.nxplayer.player.remote.PlayerControlReceiver;
import com.dalbefen.nxplayer.player.tracks.TextTicker;
import com.dalbefen.nxplayer.widget.AdBanner;
import com.dalbefen.nxplayer.widget.MediaRouteButtonEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the selector's PlayerSettings callback target and as the TextProvider that feeds player
 * debug text to the on-screen ticker.
 */
public class VideoPlayerFragment extends Fragment implements PlayerSettings, TextTicker.TextProvider {
    /*-------------------------------------------------
                      Member variables
    -------------------------------------------------*/
    // Video player
    private MediaRouteButtonEx mediaRouteButton; // Google cast
    /**
     * Supplies the items opened by updatePlayback, playNext, playPrevious and the error retry, and
     * holds the play mode, current index and a one-shot seek position.
     */
    private PlaylistManager playlist = new PlaylistManager();
    /**
     * Created in createPlayer before setupControls runs; onPause, onDestroy and most callbacks use
     * it without a null check, so it must exist before any of them run.
     */
    private VideoPlayerSelector playerSelector;

    /**
     * Set by readIntent from the intent data or the fileName extra. It stays null when no intent
     * branch matches, and in that case onDestroy writes no last-play entry.
     */
    private String sourceUri = null;
    /**
     * Cleared only by the plain ACTION_VIEW branch of readIntent; when false, neither saveHistory
     * nor onDestroy writes anything.
     */
    private boolean recordHistory = true;
    /**
     * Taken from the player in onPause, so the value onDestroy stores is the position at the last
     * pause rather than at teardown.
     */
    private int lastPosition = 0;
    /**
     * Read from the "player.isIPTV" extra; a true value suppresses both resume points and
     * last-play entries.
     */
    private boolean isIptv = false;
    private MediaItem currentItem = null;
    /**
     * True only when the fileName or ACTION_VIEW branch loads more than one item. It gates the
     * previous/next buttons, remote previous/next, playNext, playPrevious and the repeat-mode
     * defaults.
     */
    private boolean hasPlaylist;
    /**
     * Speed multiplier on the seek bar scale of 0.25 to 4.0, with 1.0 at the midpoint; the seek
     * bar, the up/down buttons and the reset taps all write it.
     */
    private float playbackSpeed = 1.0f;
    private AdBanner adBanner;
    /**
     * Cleared by the share action and restored in onPlaybackPaused.
     */
    private boolean adEnabled = true;
    /**
     * Set by handleBackKey so onPlaybackPaused does not show the controller again while the
     * activity closes.
     */
    private boolean finishing = false;
    /**
     * Fires the first open once; onDestroy cancels it and sets it to null.
     */
    private Timer startupTimer = null;
    // Answers the remote-control broadcasts that PlayerBridge sends
    private PlayerControlReceiver remoteControl;

    // Media router
    private MediaRouter mediaRouter;
    /**
     * Matches routes in the remote playback category; the same selector drives the route button,
     * the availability check and the router callback registration.
     */
    private MediaRouteSelector routeSelector;
    private MediaRouter.Callback routeCallback;

    // UI
    private LinearLayout infoLayout;
    private ImageButton repeatButton;
    private ImageButton audioEffectButton;
    private ImageButton audioTrackButton;
    private ImageButton captionStyleButton;
    private TextView infoText;
	private LinearLayout controllMain;
    private LinearLayout controllExt;
    private LinearLayout titleLayout;
    private Space spaceView;
    private ImageButton speedUpButton;
    private ImageButton speedDownButton;
    private ImageView speedImage;
    private TextView speedText;
    private SeekBar speedSeekBar;
    private SeekBar volumeSeekBar;
    private ImageButton highQualityButton;
	private ImageButton moreButton;
	private ImageButton shareButton;
    /**
     * Created in setupControls; the field is null before that, so showControlsDelayed and
     * onTouchShowControls check it first.
     */
    private PlayerControls playerControls;

    /**
     * Recomputed on every repeat-mode change; true for SINGLE, or for a lone source in any mode
     * other than LIST.
     */
    private boolean repeatEnabled = false;
    /**
     * Taken from the fileName branch only; when set, LOOP is written to the repeat-mode
     * preference, overriding the stored choice.
     */
    private boolean forceLoop = false;
    /**
     * Only enabled for a multi-item playlist opened through the fileName extra; onPlaybackEnded
     * uses it to fetch more items near the end of the list.
     */
    private boolean autoRefreshEnabled = false;
    /**
     * Built only when auto refresh is enabled, with the tag and offset from the intent; otherwise
     * it stays null.
     */
    private PageLoader pageLoader = null;
	/**
	 * Created on each resume when debug display is enabled and stopped in onStop.
	 */
	private TextTicker debugTicker = null;
	/**
	 * Display rotation seen at the previous layout pass of the main control row, compared on each
	 * pass to detect rotation changes.
	 */
	private int lastRotation = 0;
    /*-------------------------------------------------
                       Method defines
    -------------------------------------------------*/
    public static VideoPlayerFragment newInstance()
    {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        return fragment;
    };

	@Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // readIntent must come first: createPlayer reads isIptv, and setupControls reads
        // hasPlaylist to decide whether to install the previous/next listeners.
        readIntent();

        createPlayer();
        // Must follow createPlayer because it hands playerControls to playerSelector, and must
        // precede the repeat-mode code because updateRepeatButton writes to repeatButton.
        setupControls();
        setupMediaRoute();
        // Adapts remote commands to the local player: stop finishes the activity, next and
        // previous only act with a playlist, and the title is null until an item is opened.
        remoteControl = new PlayerControlReceiver(getContext(), new PlayerControlReceiver.Player() {
            @Override public void play() { playerSelector.start(); }
            @Override public void pause() { playerSelector.pause(); }
            @Override public void stop() { getActivity().finish(); }
            @Override public void next() { playNext(); }
            @Override public void previous() { playPrevious(); }
            // The long position is narrowed to int for the selector, so positions beyond the int
            // range would wrap.
            @Override public void seekTo(long position) { playerSelector.seekTo((int) position); }
            @Override public MediaType getType() { return MediaType.VIDEO; }
            @Override public String getTitle() { return currentItem != null ? currentItem.getDisplayTitle() : null; }
            @Override public long getPosition() { return playerSelector.getCurrentPosition(); }
            @Override public long getDuration() { return playerSelector.getDuration(); }
            @Override public boolean isPlaying() { return playerSelector.isPlaying(); }
            @Override public boolean hasPrevNext() { return hasPlaylist; }
        });
        // Registered here and unregistered in onDestroy; the adapter reads currentItem and
        // playerSelector, so it must not outlive the fragment.
        remoteControl.register();

        // Set default repeat mode
        if(forceLoop)
            PrefUtils.putString(getContext(), getString(R.string.pref_key_videoplayer_repeatmode), PlayMode.LOOP.getName());
        else {
            // Without forceLoop, the stored mode is read with LIST as the default. A stored SINGLE
            // is rewritten as LOOP when a playlist is loaded: with five items, SINGLE becomes
            // LOOP, while a lone file keeps SINGLE.
            PlayMode mode = PlayMode.fromName(PrefUtils.getString2(getContext(), getString(R.string.pref_key_videoplayer_repeatmode),
                    PlayMode.LIST.getName()));

            if(hasPlaylist) {
                // A playlist loops instead of repeating a single item
                if (mode == PlayMode.SINGLE)
                    PrefUtils.putString(getContext(), getString(R.string.pref_key_videoplayer_repeatmode),
                            PlayMode.LOOP.getName());
            }
        }

        // Read back after the writes above, so a forceLoop or playlist rewrite takes effect here
        // and also stays in the preference for later sessions.
        PlayMode mode = PlayMode.fromName(PrefUtils.getString2(getContext(), getString(R.string.pref_key_videoplayer_repeatmode),
                PlayMode.LIST.getName()));
        playlist.setPlayMode(mode);
        // Sets the button icon and repeatEnabled to match the mode just given to the playlist, so
        // the two start out in step.
        updateRepeatButton(mode);

        // Set UI flag
        applyStableUiFlags();

        // Start playback after a short delay
        startupTimer = new Timer();
        // The Timer runs its task on its own thread, so the open is posted to the UI thread. The
        // task calls getActivity without a check, which is one reason onDestroy cancels any
        // pending run.
        startupTimer.schedule(new TimerTask() {
            public void run() {
                VideoPlayerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Opens the playlist's current item, starting at its stored seek position
                        // when that is positive and otherwise from 0.
                        updatePlayback(true, true);
                    }
                });
            }
        }, 500);

        // Created last; until it exists, every callback that checks adBanner for null skips its ad
        // calls.
        adBanner = new AdBanner(getActivity(), true, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fm_videoplayer, container, false);
    }

    @Override
    public void onDestroy(){
        // Undoes what onActivityCreated set up: the remote receiver is unregistered and a
        // still-pending startup open is cancelled.
        if(remoteControl != null)
            remoteControl.unregister();
        if(startupTimer != null) {
            startupTimer.cancel();
            startupTimer = null;
        }

        // Releases any orientation lock set by the rotate button so the activity follows the
        // sensor again.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Save playback
        if(recordHistory && !isIptv && sourceUri != null) {
            try {
                // An item with source info, or a one-item playlist, is stored by its description
                // at index 0. Otherwise the source path is stored with the playlist index so the
                // list can be reopened at the same item. Any failure skips the entry.
                if(currentItem != null && (currentItem.getSourceInfo() != null || playlist.size() == 1))
                    PrefUtils.putLastPlaySource(getContext(), MediaUtils.getUriMediaType(currentItem.getUri()), currentItem.getDescription(), 0, lastPosition);
                else {
                    PrefUtils.putLastPlaySource(getContext(), MediaUtils.getUriMediaType(playlist.getCurrentItem().getUri()),
                            MediaUtils.uriToPath(Uri.parse(sourceUri)),
                            playlist.getCurrentIndex(),
                            lastPosition);
                }
            }
            catch(Exception e) {
                // Ignore
            }
        }

        // A selector that is holding playback is destroyed outright; otherwise its output is
        // stopped before everything is released.
        if(playerSelector.isHoldingPlayback())
            playerSelector.destroy();
        else {
            playerSelector.stopOutput();
            playerSelector.releaseAll();
        }
        if(adBanner != null)
            adBanner.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Each step here is paired with onPause or onStop: the controller reappears after 500 ms,
        // route callbacks are re-added, and a debug ticker is started if enabled.
        super.onResume();
        showControlsDelayed();
        if(adBanner != null)
            adBanner.updateAdVisibility();
        // mediaRouter is null when setupMediaRoute failed, so routing is skipped entirely in that
        // case.
        if (mediaRouter != null)
            mediaRouter.addCallback(routeSelector, routeCallback, 4);
		setupDebugInfo();
    }

    @Override
    public void onStop()
    {
        super.onStop();
		hideDebugInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback keeps running across a pause only when the selector reports it is holding
        // playback.
        if(!playerSelector.isHoldingPlayback())
            playerSelector.pause();
        // Writes the resume point while the player still reports the current position and
        // duration.
        saveHistory();
        // Captured here for the history entry written by onDestroy.
        lastPosition = playerSelector.getCurrentPosition();
        if(adBanner != null)
            adBanner.pause();
        if (mediaRouter != null)
            mediaRouter.removeCallback(routeCallback);

    }

	/*-------------------------------------------------
	                      Internal use
	-------------------------------------------------*/
    private void updateRepeatButton(PlayMode mode) {
        // A null mode falls back to PlayMode.defaultMode, so the icon and repeatEnabled are always
        // set.
        if(mode == null)
            mode = PlayMode.defaultMode();

        switch(mode) {
            case SINGLE:
                repeatButton.setImageResource(R.drawable.ic_menu_repeat_one);
                break;
            case LOOP:
                repeatButton.setImageResource(R.drawable.ic_menu_repeat_all);
                break;
            case LIST:
                repeatButton.setImageResource(R.drawable.ic_menu_repeat_order);
                break;
            case SHUFFLE:
                repeatButton.setImageResource(R.drawable.ic_menu_repeat_shuffle);
                break;
        }

        // Loop the current item in single mode, or for a lone source unless in list mode
        repeatEnabled = (mode == PlayMode.SINGLE || (!hasPlaylist && mode != PlayMode.LIST));
        if(playerSelector != null)
            playerSelector.setSubtitlesEnabled(repeatEnabled);
    }


    /**
     * Writes a resume point for the current item: its type, its description, and the player's
     * position and duration. Nothing is written when history is off, for IPTV, when the intent
     * carries "player.ignoreHistory", or when there is no item or URI. Any exception, for example
     * from a detached fragment, is dropped.
     */
    private void saveHistory() {
        try {
            if (recordHistory && !isIptv && !getActivity().getIntent().getBooleanExtra("player.ignoreHistory", false)
                    && currentItem != null && currentItem.getUri() != null) {
                MediaType type;
                // Network URIs are stored as STREAM and everything else as VIDEO.
                if (MediaUtils.isNetworkUri(currentItem.getUri()))
                    type = MediaType.STREAM;
                else
                    type = MediaType.VIDEO;
                // Uses the application context so the store does not hold on to the activity.
                StoreProvider.getStore(getContext().getApplicationContext()).save(
                        new ResumePoint(type, currentItem.getDescription(),
                                playerSelector.getCurrentPosition(), playerSelector.getDuration()));
            }
        }
        catch (Exception e) {}
    }

    /**
     * Loads the playlist from one of three intent shapes and sets the history, IPTV, playlist,
     * loop and auto-refresh flags. It returns true only when the resulting source equals the one
     * held before the call; the first call always returns false because the previous value is
     * null.
     */
    private boolean readIntent()
    {
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        String prevSourceUri = sourceUri;
        isIptv = intent.getBooleanExtra("player.isIPTV", false);
        hasPlaylist = false;

        // The app's own view action plays a single URI and records history. hasPlaylist stays
        // false here even though the playlist is filled.
        if ("com.dalbefen.ffplayer.player.VIEW".equals(action)) {
            // Single item
            Uri[] uriList = new Uri[1];
            uriList[0] = intent.getData();
            intent.getStringExtra("extension");
            sourceUri = intent.getData().toString();
            playlist.setUris(getContext(), uriList);
            recordHistory = true;
        }
        else if(intent.getStringExtra("fileName") != null) {
            // The fileName extra names a playlist source, which the playlist manager expands into
            // items.
            String fileName = intent.getStringExtra("fileName");
            playlist.setSource(fileName);
            sourceUri = fileName;
            hasPlaylist = (playlist.size() > 1);
            recordHistory = true;


            // Only this branch reads the loop flag; for the other two branches forceLoop keeps its
            // previous value.
            forceLoop = intent.getBooleanExtra("player.forceToLoop", false);

            // Setup auto refresh
            if(hasPlaylist) {
                autoRefreshEnabled = intent.getBooleanExtra("player.autoRefreshSource", false);
                if(autoRefreshEnabled) {
                    String tag = intent.getStringExtra("player.autoRefreshSource.tag");
                    // The offset defaults to the current playlist size, so the loader continues
                    // after the items already loaded.
                    int offset = intent.getIntExtra("player.autoRefreshSource.offset", playlist.size());
                    pageLoader = new PageLoader(getContext(), tag, offset);
                }
            }
        }
        else if(Intent.ACTION_VIEW.equals(action)) {
            // External view requests play the given URI without recording history or last-play
            // entries.
            Uri[] uriList = new Uri[1];
            uriList[0] = intent.getData();
            intent.getStringExtra("extension");
            sourceUri = intent.getData().toString();
            playlist.setUris(getContext(), uriList);
            hasPlaylist = (playlist.size() > 1);
            recordHistory = false;
        }

        // Example: with "a.mp4" already held and the same file in the intent, this returns true;
        // with a new file it returns false.
        return (sourceUri != null && sourceUri.equals(prevSourceUri));
    }

    /**
     * Passes the fragment to the selector as its PlayerSettings; the overridden callbacks below
     * belong to that interface.
     */
    private void createPlayer() {
        playerSelector = new VideoPlayerSelector((AppCompatActivity) getActivity());
        playerSelector.applySettings(this);

        playerSelector.setAudioEnabled(isIptv);
    }

    /**
     * Binds every control view and its listener, then links playerControls and the selector to
     * each other. Every interactive listener calls playerControls.show(), which restarts the
     * controller's 4-second auto-hide timeout.
     */
    private void setupControls()
    {
        infoLayout = (LinearLayout) getView().findViewById(R.id.layout_info);
        repeatButton = (ImageButton) getView().findViewById(R.id.button_repeat);
        audioEffectButton = (ImageButton) getView().findViewById(R.id.button_audioeffect);
        audioTrackButton = (ImageButton) getView().findViewById(R.id.button_audiotrack);
        captionStyleButton = (ImageButton) getView().findViewById(R.id.button_captionstyle);
        infoText = (TextView) getView().findViewById(R.id.text_info);
        controllMain = (LinearLayout) getView().findViewById(R.id.layout_controll_main);
        controllExt = (LinearLayout) getView().findViewById(R.id.layout_controll_extension);
        titleLayout = (LinearLayout) getView().findViewById(R.id.layout_title);
        spaceView = (Space) getView().findViewById(R.id.layout_space);
		moreButton = (ImageButton) getView().findViewById(R.id.button_more);
        // Toggles the extension panel with a slide animation and flips the arrow icon. INVISIBLE
        // keeps the panel's space in the layout, unlike GONE.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(controllExt.getVisibility() == View.VISIBLE) {
                    ViewUtils.slideOut(controllExt);
                    controllExt.setVisibility(View.INVISIBLE);
                    moreButton.setImageResource(R.drawable.ic_expand_more);
                } else {
                    ViewUtils.slideIn(controllExt);
                    controllExt.setVisibility(View.VISIBLE);
                    moreButton.setImageResource(R.drawable.ic_expand_less);
                }
                playerControls.show();
            }
        });
		ImageButton infoButton = (ImageButton) getView().findViewById(R.id.button_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailsDialog();
                playerControls.show();
            }
        });
        // Only visible when the current item has more than one variant (see refreshCurrentItem).
        highQualityButton = (ImageButton) getView().findViewById(R.id.button_highquality);
        highQualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQualityDialog();

                playerControls.show();
            }
        });

		shareButton = (ImageButton) getView().findViewById(R.id.button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore ad
                adEnabled = false;
                // Shares the item as a local file; refreshCurrentItem hides this button for
                // network URIs. Clearing adEnabled lets the next onPlaybackPaused skip reopening
                // the ad.
                FileSharer.shareFile(getActivity(), new File(currentItem.getFileName()));
                playerControls.show();
            }
        });
        speedText = (TextView) getView().findViewById(R.id.text_speed);
        speedText.setText(R.string.pref_playback_speed_default_title);
        // Tapping the speed text, or the icon below, resets the speed to 1.0 and moves the seek
        // bar back to its midpoint, 50. Nothing happens when the speed is already 1.0.
        speedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playbackSpeed != 1.0f) {
                    playbackSpeed = 1.0f;
                    playerSelector.setPlaybackSpeed(playbackSpeed);
                    playerControls.show();
                    speedSeekBar.setProgress(speedToProgress(playbackSpeed));
                    // The formatted text, such as "1.00 X", may not match any entry of the titles
                    // array; in that case changeSpeed falls back to a numeric search.
                    speedText.setText(String.format("%.2f", playbackSpeed) + " X");
                    speedImage.setImageResource(R.drawable.ic_speed);
                }
            }
        });
        speedSeekBar = (SeekBar) getView().findViewById(R.id.seekbar_speed);
        speedImage = (ImageView) getView().findViewById(R.id.image_speed);
        speedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playbackSpeed != 1.0f) {
                    playbackSpeed = 1.0f;
                    playerSelector.setPlaybackSpeed(playbackSpeed);
                    playerControls.show();
                    speedSeekBar.setProgress(speedToProgress(playbackSpeed));
                    speedText.setText(String.format("%.2f", playbackSpeed) + " X");
                    speedImage.setImageResource(R.drawable.ic_speed);
                }
            }
        });
        speedUpButton = (ImageButton) getView().findViewById(R.id.button_speedup);
        speedUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               changeSpeed(true);
                playerControls.show();
            }
        });
		speedDownButton = (ImageButton) getView().findViewById(R.id.button_speeddown);
        speedDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSpeed(false);

                playerControls.show();
            }
        });
        // A range of 0 to 100 maps through speedToProgress and progressToSpeed: 0 is 0.25, 50 is
        // 1.0 and 100 is 4.0.
        speedSeekBar.setMax(100);
        speedSeekBar.setProgress(speedToProgress(playbackSpeed));
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean aFromUser) {
                // Programmatic setProgress calls from changeSpeed and the reset taps arrive with
                // fromUser false, so they do not set the speed a second time.
                if(aFromUser) {
                    playbackSpeed = progressToSpeed(progress);
                    // The text and icon change only if the selector accepts the speed, but
                    // playbackSpeed has already taken the new value.
                    if(playerSelector.setPlaybackSpeed(playbackSpeed)) {
                        speedText.setText(String.format("%.2f", playbackSpeed) + " X");
                        if(playbackSpeed == 1.0f)
                            speedImage.setImageResource(R.drawable.ic_speed);
                        else
                            speedImage.setImageResource(R.drawable.ic_speed_off);
                    }
                    playerControls.show();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        volumeSeekBar = (SeekBar) getView().findViewById(R.id.seekbar_volume);
        final AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int volumeMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volumeCur = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The initial progress is set before the listener is attached, so setup does not write the
        // volume back.
        volumeSeekBar.setMax(volumeMax);
        volumeSeekBar.setProgress(volumeCur);

        // Every change, including one made by the system, sets the music stream volume with the
        // sound and vibration flag removed.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                playerControls.show();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ImageButton rotateButton = (ImageButton) getView().findViewById(R.id.button_rotate);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no orientation is locked, it first locks the current one (rotations 90 and
                // 270 lock landscape, 0 and 180 lock portrait) and then flips it. Example: held at
                // ROTATION_90, landscape is locked, then portrait is requested. If the lock
                // attempt throws, the orientation is still unspecified and landscape is requested.
                int orientation = getActivity().getRequestedOrientation();
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    try {
                        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        int rotation = display.getRotation();
                        switch(rotation) {
                            case Surface.ROTATION_90:
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                            case Surface.ROTATION_270:
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                            case Surface.ROTATION_180:
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                            default:
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        orientation = getActivity().getRequestedOrientation();
                    } catch (Exception e) {
                    }
                }

                // Any requested value other than landscape, including a sensor mode, leads to
                // landscape.
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playlist == null)
                    return;
                // Cycles via cycle, persists the choice, then updates the playlist and button.
                PlayMode playMode = PlayMode.cycle(playlist.getPlayMode());
                PrefUtils.putString(getContext(), getString(R.string.pref_key_videoplayer_repeatmode),
                        playMode.getName());
                playlist.setPlayMode(playMode);
                updateRepeatButton(playMode);

                playerControls.show();
            }
        });

        audioEffectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerSelector.recreate();
            }
        });

        audioTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerSelector.reset();
            }
        });
        captionStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerSelector.onStop();
            }
        });

        // The controller and the selector are linked both ways: the selector drives the
        // controller, and the controller's buttons call back into the selector.
        playerControls = new PlayerControls(getContext());
        playerSelector.setMediaController(playerControls);
        playerControls.setMediaPlayer(playerSelector);
        // The controller anchors to the parent of the info layout when that parent is a View, and
        // to the info layout itself otherwise.
        View anchorView = infoLayout.getParent() instanceof View ?
                (View) infoLayout.getParent() : infoLayout;
        playerControls.setAnchorView(anchorView);
        playerControls.setEnabled(true);

        // Update controller display for current orientation
        updateLayoutForOrientation();

        // Set previous / next listener
        if(hasPlaylist)
            playerControls.setPrevNextListeners(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playNext();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playPrevious();
                }
            });

        // Detect layout change event by orientation change
        lastRotation = currentRotation();
        // A direct turn between 90 and 270 keeps the landscape orientation, so rotation is
        // compared on every layout pass of the main row. The margins are redone only when the
        // rotation actually changed.
        controllMain.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if (lastRotation != currentRotation()) {
                    updateLayoutForOrientation();
                }
                lastRotation = currentRotation();
            }

        });
    }

    /**
     * Places the controller clear of the navigation bar using getAvailableSize;
     * onConfigurationChanged repeats the same steps with the new configuration, so any change must
     * be mirrored there. It assumes playerControls has FrameLayout layout params.
     */
    private void updateLayoutForOrientation() {
        final int orientation = getResources().getConfiguration().orientation;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spaceView.setVisibility(View.VISIBLE);
            Point availableSize = getAvailableSize();
            FrameLayout.LayoutParams params =
                    (android.widget.FrameLayout.LayoutParams) playerControls.getLayoutParams();
            // A result narrower than it is tall means a side bar. Example: (126, 1080) puts a 126
            // px margin on the right, or on the left at ROTATION_270. A bottom bar such as (2214,
            // 126) gives 126 px at both top and bottom, and no bar, (0, 0), gives no margin.
            if(availableSize.x < availableSize.y) {
                if (isLandscapeReversed())
                    params.setMargins(availableSize.x, 0, 0, 0);
                else
                    params.setMargins(0, 0, availableSize.x, 0);
            } else
                params.setMargins(0, availableSize.y, 0, availableSize.y);
            playerControls.requestLayout();

            int padding;
            // Taking the smaller of the left and bottom padding recovers the base padding even
            // after a side-bar pass has added the bar width on the left. This keeps repeated calls
            // from stacking padding.
            if(titleLayout.getPaddingLeft() < titleLayout.getPaddingBottom())
                padding = titleLayout.getPaddingLeft();
            else
                padding = titleLayout.getPaddingBottom();

            if(availableSize.x < availableSize.y) {
                // Pad the sides for a side navigation bar
                titleLayout.setPadding(padding + availableSize.x, padding,
                        padding + availableSize.x, padding);
                controllMain.setPadding(availableSize.x, 0, availableSize.x, 0);
            }
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the spacer is removed and only the bar height is kept as a bottom
            // margin. Example: a 126 px bottom bar gives a 126 px bottom margin.
            spaceView.setVisibility(View.GONE);
            Point availableSize = getAvailableSize();
            FrameLayout.LayoutParams params =
                    (android.widget.FrameLayout.LayoutParams) playerControls.getLayoutParams();
            params.setMargins(0, 0, 0, availableSize.y);
            playerControls.requestLayout();

            int padding;
            if(titleLayout.getPaddingLeft() < titleLayout.getPaddingBottom())
                padding = titleLayout.getPaddingLeft();
            else
                padding = titleLayout.getPaddingBottom();
            titleLayout.setPadding(padding, padding, padding, padding);

            // Remove padding
            controllMain.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Used while the controller is shown: the layout is kept stable behind the system bars while
     * those bars stay visible.
     */
    private void applyStableUiFlags() {
        if(playerSelector.getVideoView() != null )
            playerSelector.getVideoView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
    }

    /**
     * Used when the controller hides: navigation and the status bar are hidden as well, and
     * immersive mode is added on API 19 and later.
     */
    private void restoreUiFlags() {
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if(Build.VERSION.SDK_INT >= 19)
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;

        if(playerSelector.getVideoView() != null)
            playerSelector.getVideoView().setSystemUiVisibility(flags);
    }

    private void showControlsDelayed() {
        if(playerControls != null) {
            // A new Timer per call with a 500 ms delay, ended once it fires. The player may be left
            // by then; playerControls is rechecked on the UI thread before showing.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    Activity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(playerControls != null) {
                                playerControls.show();
                            }
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * The lower half of the bar covers 0.25 to 1.0 and the upper half covers 1.0 to 4.0, with
     * truncation. Examples: 0.5 gives 16, 1.0 gives 50, 2.0 gives 66 and 4.0 gives 100.
     */
    private int speedToProgress(float speed) {
        if(speed < 1.0f)
            return (int) (((speed - 0.25f) * 50) / 0.75);
        else
            return (int) ((speed - 1.0f) * 50 / 3) + 50;
    }

    /**
     * Inverse of speedToProgress, so a round trip can drift slightly: 16 gives 0.49 and 66 gives
     * 1.96.
     */
    private float progressToSpeed(int progress) {
        if(progress < 50)
            return progress * 0.75f / 50 + 0.25f;
        else
            return (progress - 50) * 3.0f / 50 + 1.0f;
    }

	/**
	 * Shows the debug panel only when both the debug-mode and show-debug-info preferences are set.
	 * The panel appears after 500 ms, and the ticker pulls its text from getText.
	 */
	private void setupDebugInfo()
    {
        if(PrefUtils.getBoolean2(getContext(), getString(R.string.pref_key_player_enabledebugmode), false)) {
            if(PrefUtils.getBoolean2(getContext(), getString(R.string.pref_key_player_showdebuginfo), false)) {
                final LinearLayout layout = (LinearLayout) getView().findViewById(R.id.layout_debug);
                layout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layout.setVisibility(View.VISIBLE);
                    }
                }, 500);
                TextView infoText = (TextView) layout.findViewById(R.id.text_debug);
                debugTicker = new TextTicker(infoText, this);
                debugTicker.start();
            }
        }
    }

    /**
     * Hides the panel and stops the ticker; it does nothing when no ticker was ever started.
     */
    private void hideDebugInfo()
    {
        if(debugTicker != null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.layout_debug);
            layout.setVisibility(View.GONE);
            debugTicker.stop();
        }
    }

    //
    //  Play media file
    //
    private void openItem(MediaItem item, int seekPosition, boolean refreshControls) {
        openItemInternal(item, seekPosition, refreshControls, true);
    }

    /**
     * Saves the outgoing item's resume point before currentItem is replaced; reversing the order
     * would store the new item under the old position. A null item changes nothing.
     */
    private void openItemInternal(MediaItem item, int seekPosition, boolean refreshControls, boolean delayedControlShow) {
        if(item == null)
            return;

        saveHistory();
        currentItem = item;
        playerSelector.open(currentItem, seekPosition, refreshControls);
        refreshCurrentItem();
        if(delayedControlShow)
            showControlsDelayed();
    }

    /**
     * Updates the title, hides the share button for network URIs because sharing needs a local
     * file, and shows the quality button only when there is more than one variant.
     */
    private void refreshCurrentItem() {
        if(currentItem == null)
            return;

        // Refresh controller info
        infoText.setText(currentItem.getDisplayTitle());

        // Update share button
        if(MediaUtils.isNetworkUri(currentItem.getUri()))
            shareButton.setVisibility(View.GONE);
        else
            shareButton.setVisibility(View.VISIBLE);

        setQualityVisible(currentItem.getVariantCount() > 1);
    }

    private void playPrevious()
    {
        // A no-op without a playlist. Unlike openItem, this path does not schedule a delayed
        // controller show.
        if(hasPlaylist)
            openItemInternal(playlist.previous(), 0, true, false);
    }

    private void playNext()
    {
        if(hasPlaylist)
            openItemInternal(playlist.next(), 0, true, false);
    }

    /**
     * Builds a selector for the remote playback category and shows the route button only while a
     * matching route is available. Any exception is dropped and can leave mediaRouter null, which
     * onResume and onPause then check for.
     */
    private void setupMediaRoute()
    {
        try {
            // Setup remote media route button
            mediaRouteButton = (MediaRouteButtonEx) getView().findViewById(R.id.button_mediaroute);
            mediaRouter = MediaRouter.getInstance(getContext().getApplicationContext());
            MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
            builder.addControlCategory("android.media.intent.category.REMOTE_PLAYBACK");
            routeSelector = builder.build();

            routeCallback = new RouteCallback();
            mediaRouteButton.setRouteSelector(routeSelector);
            if (isCastAvailable())
                mediaRouteButton.setVisibility(View.VISIBLE);
            else
                mediaRouteButton.setVisibility(View.GONE);
            mediaRouteButton.setListener(new MediaRouteButtonEx.ClickListener() {
                @Override
                public void onClick() {
                    // Tapping the route button suspends local playback.
                    playerSelector.suspendPlayback();
                }
            });
        }
        catch (Exception e) {}
    }

    /**
     * Looks up the system navigation_bar_height dimension by name and returns 0 when the platform
     * does not define it.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    //
    //  Player settings
    //
    @Override
    public void setSubtitlesOn(boolean on) {
        // The caption style button follows the selector's subtitle state.
        if(on)
            captionStyleButton.setVisibility(View.VISIBLE);
        else
            captionStyleButton.setVisibility(View.GONE);
    }

    @Override
    public void setControlsHidden(boolean hidden)
    {
        // Hiding also disables the more button and greys its icon, so the extension panel cannot
        // be opened while the main row is gone.
        if(hidden) {
            controllMain.setVisibility(LinearLayout.GONE);
            moreButton.setImageResource(R.drawable.ic_expand_more_grey);
            moreButton.setEnabled(false);
        } else {
            controllMain.setVisibility(LinearLayout.VISIBLE);
            moreButton.setImageResource(R.drawable.ic_expand_more);
            moreButton.setEnabled(true);
        }
    }

    /**
     * When adEnabled is set, the ad is reopened on pause. A pause right after sharing skips the ad
     * once and sets adEnabled back to true, so the following pause shows it again.
     */
    @Override
    public void onPlaybackPaused() {
        // Reset default values
        if(adEnabled && adBanner != null)
            adBanner.setAdClosed(false);
        else
            adEnabled = true;

        // Show media controller after start playback
        if(!finishing)
            playerControls.show();
    }

    @Override
    public void showAudioButtons(boolean effects, boolean tracks) {
        if(effects)
            audioEffectButton.setVisibility(View.VISIBLE);
        else
            audioEffectButton.setVisibility(View.GONE);

        if(tracks)
            audioTrackButton.setVisibility(View.VISIBLE);
        else
            audioTrackButton.setVisibility(View.GONE);
    }

    /**
     * The ad is closed once playback runs.
     */
    @Override
    public void onPlaybackStarted() {
        if(adBanner != null)
            adBanner.setAdClosed(true);
    }

    /**
     * Returns true only for the back key, telling the caller the event was consumed.
     */
    public boolean handleBackKey(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Keep the controller from showing again while finishing
            finishing = true;
            getActivity().finish();
            return true;
        }
        return false;
    }

    @Override
    public void onPlaybackEnded() {
        if(playlist.hasNext(true)) {
            // Evaluated before playNext moves the index. Example: with 10 items at index 8, the
            // list reload is requested after advancing, so more items arrive before the list runs
            // out.
            boolean reloadList = (hasPlaylist && playlist.getCurrentIndex() == playlist.size() - 2);
            playlist.getCurrentItem();
            playNext();
            if(reloadList && autoRefreshEnabled) {
                if(pageLoader != null)
                    pageLoader.loadPlaylist(playlist, false);
            }
        }
        else if(adBanner != null)
            adBanner.setAdClosed(false);
    }

    /**
     * Returns true when the touch was used to show the controller, and false before the controller
     * exists.
     */
    public boolean onTouchShowControls(MotionEvent ev) {
        if(playerControls != null) {
            playerControls.show();
            return true;
        }
        return false;
    }

    /**
     * Same layout steps as updateLayoutForOrientation but driven by the new configuration's
     * orientation, so both must stay in step.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final int orientation = newConfig.orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spaceView.setVisibility(View.VISIBLE);
            Point availableSize = getAvailableSize();
            FrameLayout.LayoutParams params =
                    (android.widget.FrameLayout.LayoutParams) playerControls.getLayoutParams();

            if(availableSize.x < availableSize.y) {
                if(isLandscapeReversed())
                    params.setMargins(availableSize.x, 0, 0, 0);
                else
                    params.setMargins(0, 0, availableSize.x, 0);
            } else
                params.setMargins(0, availableSize.y, 0, availableSize.y);
            playerControls.requestLayout();

            int padding;
            if(titleLayout.getPaddingLeft() < titleLayout.getPaddingBottom())
                padding = titleLayout.getPaddingLeft();
            else
                padding = titleLayout.getPaddingBottom();

            if(availableSize.x < availableSize.y) {
                // Pad the sides for a side navigation bar
                titleLayout.setPadding(padding + availableSize.x, padding,
                        padding + availableSize.x, padding);
                controllMain.setPadding(availableSize.x, 0, availableSize.x, 0);
            }
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            spaceView.setVisibility(View.GONE);
            Point availableSize = getAvailableSize();
            FrameLayout.LayoutParams params =
                    (android.widget.FrameLayout.LayoutParams) playerControls.getLayoutParams();
            params.setMargins(0, 0, 0, availableSize.y);
            playerControls.requestLayout();

            int padding;
            if(titleLayout.getPaddingLeft() < titleLayout.getPaddingBottom())
                padding = titleLayout.getPaddingLeft();
            else
                padding = titleLayout.getPaddingBottom();
            titleLayout.setPadding(padding, padding, padding, padding);

            // Remove padding
            controllMain.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * ROTATION_270 is treated as the case where the side bar sits on the left, so the controller
     * margin goes on the left edge.
     */
    private boolean isLandscapeReversed() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        if(rotation == Surface.ROTATION_270)
            return true;
        else
            return false;
    }

    /**
     * getSize reports the area available to the app, excluding system decorations.
     */
    private Point getWindowSize() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return  size;
    }

    /**
     * getRealSize reports the full display, including the navigation bar.
     */
    private Point getRealSize() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return  size;
    }

    // Size of the screen area taken by the navigation bar
    private Point getAvailableSize() {
        Point windowSize = getWindowSize();
        Point realSize = getRealSize();
        int navBarSize = getNavigationBarHeight();

        // Navigation bar at the side or at the bottom
        if(windowSize.x < realSize.x) {
            // A side bar is measured as the width gap. Example: real 2340x1080 and window
            // 2214x1080 give (126, 1080). When the gap is wider than the system bar height, it is
            // capped at that height.
            if ((navBarSize > 0) && ((realSize.x - windowSize.x) > navBarSize))
                return new Point(navBarSize, windowSize.y);
            else
                return new Point(realSize.x - windowSize.x, windowSize.y);
        }
        else if(windowSize.y < realSize.y) {
            // A bottom bar is measured as the height gap. Example: real 1080x2340 and window
            // 1080x2214 give (1080, 126). Equal sizes fall through to (0, 0).
            if ((navBarSize > 0) && ((realSize.y - windowSize.y) > navBarSize))
                return new Point(windowSize.x, navBarSize);
            else
                return new Point(windowSize.x, realSize.y - windowSize.y);
        }
        else
            return new Point();
    }

    private int currentRotation() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * Lists the current item's variants with the current variant preselected. Each pick reopens
     * the item from position 0 while the dialog stays open until OK is pressed.
     */
    private void showQualityDialog()
    {
        List<CharSequence> items = new ArrayList<>();
        items.addAll(currentItem.getVariantTitles());
        final CharSequence[] itemsArray = (CharSequence[])items.toArray(new CharSequence[items.size()]);
        final int selected = currentItem.getVariantIndex();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.videoquality);
        builder.setSingleChoiceItems(itemsArray, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                currentItem.setVariantIndex(index);
                // Reopening starts from the beginning, so the playback position is lost when the
                // variant changes.
                openItem(currentItem, 0, true);
            }
        });
        builder.setPositiveButton(getString(R.string.ok), null);
        final Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    /**
     * Builds an HTML summary of the item: title, optional album, artist and MIME type, then the
     * tracks, or the resolution when there are none. It adds the bitrate in kbps when nonzero
     * (128000 shows as 128), then the duration and the path. It returns early when no item is
     * open.
     */
    private void showDetailsDialog() {
        if(currentItem == null)
            return;

        String infoText = "<b>" + getString(R.string.title) + ": </b>" + currentItem.getTitle() + "<br><div>";
        if(currentItem.getAlbum() != null && !currentItem.getAlbum().isEmpty())
            infoText += "<b>" + getString(R.string.album) + ": </b>" + currentItem.getAlbum() + "<br><div>";
        if(currentItem.getArtist() != null && !currentItem.getArtist().isEmpty())
            infoText += "<b>" + getString(R.string.artist) + ": </b>" + currentItem.getArtist() + "<br><div>";
        if(currentItem.getMimeType() != null && !currentItem.getMimeType().isEmpty())
            infoText += "<b>" + getString(R.string.mimetype) + ": </b>" + currentItem.getMimeType() + "<br><div>";

        List<TrackInfo> infoList = playerSelector.getTracks();
        if(infoList != null && infoList.size() > 0) {
            for(TrackInfo info : infoList) {
                // Track index 1 is labelled audio, 2 video and 3 subtitle; any other index gets no
                // label before its name and language.
                switch(info.index) {
                    case 1:
                        infoText += "<b>" + getString(R.string.audio) + ": ";break;
                    case 2:
                        infoText += "<b>" + getString(R.string.video) + ": ";break;
                    case 3:
                        infoText += "<b>" + getString(R.string.subtitle) + ": ";break;
                    default:
                        infoText += "<b>";
                }
                infoText += "</b>" + info.label + " [" +info.language + "]<br><div>";
            }
        }
        else {
            // Check video resolution
            if(playerSelector.getVideoWidth() > 0)
                infoText += "<b>" + getString(R.string.resolution) + ": </b>" + playerSelector.getVideoWidth()
                        + "x" + playerSelector.getVideoHeight() + "<br><div>";
        }

        // Check bitrate
        if(currentItem.getBitrate() != 0)
            infoText += "<b>" + getString(R.string.audiobitrate) + ": </b>" + currentItem.getBitrate() / 1000 +
                    " kbps<br><div>";

        infoText += "<b>" + getString(R.string.duration) + ": </b>" +
                TimeUtils.formatDuration(playerSelector.getDuration()) +
                "<br><div>";

        infoText += "<b>" + getString(R.string.path) + ": </b>" + currentItem.getFileName();

        // API 24 and later need the mode argument; older versions use the single-argument form.
        Spanned span = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(infoText,Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(infoText);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.details);
        builder.setMessage(span);
        builder.setPositiveButton(getString(R.string.ok), null);
        final Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    private void setQualityVisible(boolean visible)
    {
        if(visible)
            highQualityButton.setVisibility(View.VISIBLE);
        else
            highQualityButton.setVisibility(View.GONE);
    }

    /**
     * Steps the speed to the neighbouring entry of the resource arrays. titles and values are read
     * by the same index, so the two arrays must be the same length.
     */
    private void changeSpeed(boolean increase) {
        List<String> titles = Arrays.asList(getResources().getStringArray(R.array.pref_playback_speed_titles));
        List<String> values = Arrays.asList(getResources().getStringArray(R.array.pref_playback_speed_values));

        int i;
        // An exact title match gives the index directly; text set by the seek bar or the reset
        // taps usually does not match, and a numeric search is used instead.
        i = titles.indexOf(speedText.getText().toString());
        if(i < 0) {
            // Search closest value
            for(i = 0; i < values.size(); i++) {
                // i becomes the first value above the current speed, or the array size if there is
                // none. Example: with values 0.5, 1.0, 1.5 and 2.0 and a speed of 1.2, i is 2;
                // increasing then lands on 1.5 and decreasing lands on 1.0.
                if(playbackSpeed < Float.parseFloat(values.get(i)))
                    break;
            }
            if(increase)
                i--;
        }

        // Check array index range
        if(i >= values.size())
            i = values.size() - 1;

        int newSpeedIndex;
        if(increase) {
            // At either end the index is clamped, which leaves it equal to i, so the check below
            // makes no change.
            newSpeedIndex = i + 1;
            if(newSpeedIndex >= titles.size())
                newSpeedIndex = titles.size() - 1;
        }
        else {
            newSpeedIndex = i-1;
            if(newSpeedIndex < 0)
                newSpeedIndex = 0;
        }

        // Nothing changes when the step is blocked at an end of the list.
        if(newSpeedIndex != i) {
            playbackSpeed = Float.parseFloat(values.get(newSpeedIndex));
            if(playerSelector.setPlaybackSpeed(playbackSpeed)) {
                speedText.setText(titles.get(newSpeedIndex));
                speedSeekBar.setProgress(speedToProgress(playbackSpeed));
                if(playbackSpeed == 1.0f)
                    speedImage.setImageResource(R.drawable.ic_speed);
                else
                    speedImage.setImageResource(R.drawable.ic_speed_off);
            }
            else {
                // A rejected speed shows a toast, but playbackSpeed keeps the rejected value while
                // the text and seek bar do not change.
                Toast.makeText(getContext(), R.string.setspeederror,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean isCastAvailable() {
        return mediaRouter != null && mediaRouter.isRouteAvailable(routeSelector, 1);
    }

    /**
     * Four cases. needPlayback with forceRefresh reopens the current item, at the one-shot seek
     * position if there is one. needPlayback alone resumes. forceRefresh alone reopens from 0
     * without refreshing the controls. Neither flag pauses.
     */
    public void updatePlayback(boolean needPlayback, boolean forceRefresh) {
        if(needPlayback) {
            if(forceRefresh) {
                if (playlist.getSeekPosition() > 0) {
                    openItem(playlist.getCurrentItem(), playlist.getSeekPosition(), true);
                    // The seek position is used once: after this reset, the next refresh starts
                    // from 0.
                    playlist.resetSeekPosition();
                } else
                    openItem(playlist.getCurrentItem(), 0, true);            }
            else
                playerSelector.start();
        }
        else {
            if(forceRefresh)
                openItem(playlist.getCurrentItem(), 0, false);
            else
                playerSelector.pause();
        }
    }

    /**
     * Toasts are posted to the UI thread so this callback may arrive on any thread. Retrying with
     * the label set replaces the current item from position 0.
     */
    @Override
    public void onPlaybackError(int code, boolean fromTrackSelect) {
        if(fromTrackSelect) {
            // Only code 2 from track selection reopens the item from 0 with the
            // "forceMediaPlayer" flag; every other case shows a playback error.
            if (code == 2) {
                playlist.getCurrentItem().setLabel("forceMediaPlayer");
                openItemInternal(playlist.getCurrentItem(), 0, true, false);
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.playbackerror, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.playbackerror, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Called by the debug ticker; returns an empty string before the player exists.
     */
    @Override
    public String getText()
    {
        if(playerSelector != null)
            return playerSelector.getDebugInfo();
        return "";
    }

	/**
	 * Every provider or route change re-checks whether a cast route is available and shows or
	 * hides the route button.
	 */
	private class RouteCallback extends MediaRouter.Callback {
		@Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo info) {
            updateRouteButton();
        }

		@Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo info) {
            updateRouteButton();
            MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute();
            // When the selected route matches routeSelector, the local player is
            // marked paused.
            if(route != null && route.matchesSelector(routeSelector))
                playerSelector.markPaused();
        }

		@Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo info) {
            updateRouteButton();
        }

		@Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            updateRouteButton();
        }

		@Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            updateRouteButton();
        }

		@Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            updateRouteButton();
        }

        /**
         * Same visibility rule as setupMediaRoute, re-applied on each router event.
         */
        private void updateRouteButton()
        {
            if (isCastAvailable())
                mediaRouteButton.setVisibility(View.VISIBLE);
            else
                mediaRouteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Ties the stock controller's visibility to the info bar, the system UI flags and the debug
     * panel padding. Exceptions in either method are dropped, so an early or late call cannot
     * crash playback.
     */
    private class PlayerControls extends MediaController
    {
        PlayerControls(Context ctx)
        {
            super(ctx);
        }

        @Override
        public void hide()
        {
            // On hide, the info bar goes away, the system bars return to immersive hiding, and the
            // debug panel moves back to the top edge.
            try {
                super.hide();
                infoLayout.setVisibility(View.GONE);
                restoreUiFlags();

                // Restore debug layout paddings
                if(getView() != null) {
                    LinearLayout layout = (LinearLayout) getView().findViewById(R.id.layout_debug);
                    layout.setPadding(0,0,0, 0);
                }
            }
            catch(Exception e) {}
        }

        @Override
        public void show()
        {
            try {
                // Every show restarts a 4000 ms auto-hide, which is why each control listener
                // calls show after acting. The debug panel is pushed down while the controller is
                // visible.
                super.show(4000);
                infoLayout.setVisibility(View.VISIBLE);
                applyStableUiFlags();

                // Add top padding to the debug layout
                if(getView() != null) {
                    LinearLayout layout = (LinearLayout) getView().findViewById(R.id.layout_debug);
                    layout.setPadding(0, getResources().getDimensionPixelSize(
                            R.dimen.padding_xxxxlarge), 0, 0);
                }

            }
            catch(Exception e) {}
        }
    }
}
