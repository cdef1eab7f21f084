/*
 * Drives the audio player screen: it binds to AudioPlaybackService, hands it a playlist built from
 * the launching intent, and mirrors the service's track, play state, repeat mode and sleep timer
 * in the views. The service calls back through the PlaybackListener methods, and those calls start
 * or stop a one-second progress loop, switch icons and pause or resume the spinning album art.
 * initViews must run after the view exists, because it looks up every widget, reads the intent and
 * wires all listeners; onConfigurationChanged re-inflates the layout and runs it again. Control
 * changes such as pitch, volume, repeat mode and sleep timer are also written to preferences so
 * later sessions reuse them.
 */
package com.dalbefen.nxplayer.player.audio;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.media.FileSharer;
import app.media.MediaType;
import app.media.PrefUtils;
import app.media.ResumePoint;
import app.media.TimeUtils;
import app.media.ViewUtils;

import app.media2.MediaDatabaseProxy;
import app.media2.StoreProvider;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.AudioEffectsDialogFragment;
import com.dalbefen.nxplayer.player.MediaItem;
import com.dalbefen.nxplayer.player.PlaylistManager;
import com.dalbefen.nxplayer.player.PlaylistManager.PlayMode;
import com.dalbefen.nxplayer.player.engine.AlbumArtLoader;
import com.dalbefen.nxplayer.player.engine.PlaybackListener;
import com.dalbefen.nxplayer.widget.AdBanner;
import com.dalbefen.nxplayer.widget.BitmapEffects;
import com.dalbefen.nxplayer.widget.VerticalSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows the now-playing track and forwards user actions and hardware media keys to
 * the bound playback service.
 */
public class AudioPlayerFragment extends Fragment implements PlaybackListener {

    /**
     * Root of the inflated layout; its background becomes the blurred album art, or the primary
     * color when there is no bitmap.
     */
    private LinearLayout mainContainer;

    private ImageView albumArtView;
    private TextView titleView;
    private TextView artistView;
    private TextView progressTextView;
    private TextView durationTextView;
    private SeekBar seekBar;
    private ImageView repeatModeButton;
    private ImageView playPauseButton;
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView effectButton;
    /**
     * Rotates albumArtView while playback runs; it is rebuilt by each initViews call.
     */
    private AlbumAnimator albumAnimator;
    private RelativeLayout centerContainer;
    /**
     * Overlay with the pitch, volume, animation, info, share and timer controls; it hides itself 4
     * seconds after the last interaction.
     */
    private RelativeLayout settingsLayout;
    private VerticalSeekBar pitchSeekBar;
    private VerticalSeekBar volumeSeekBar;
    private ImageButton pitchDefaultButton;
    private ImageButton timerButton;
    private TextView timerText;

    /**
     * Holds the fragment's own queue when launched with a source; on connection it is either
     * handed to the service or replaced by the service's current playlist.
     */
    private PlaylistManager playlist;
    /**
     * Set in onServiceConnected; it stays null until the first connection, which is why most click
     * handlers check it first.
     */
    private AudioPlaybackService playbackService;
    private AdBanner adBanner;
    /**
     * Launch source from the "fileName" extra or the VIEW intent data; non-null means this
     * fragment supplies the playlist, and onDestroy saves it as the last play source.
     */
    private String sourceUri;
    /**
     * True only between a completed connection and its disconnect or onDestroy; it gates the
     * listener removal.
     */
    private boolean connected = false;
    /**
     * Tracks whether a bind call is outstanding, so onDestroy unbinds only after onStart has
     * bound.
     */
    private boolean bindRequested = false;
    /**
     * Decides whether updateTrack stores a ResumePoint; it is false for VIEW intents and true for
     * the "fileName" extra or when neither is present.
     */
    private boolean fromIntentExtra = true;
    /**
     * Playback pitch factor from 0.80 to 1.20, kept in step with the pitch seek bar and its
     * preference.
     */
    private float pitch = 1.0f;

    private Handler progressHandler = new Handler();
    /**
     * Self-rescheduling loop that refreshes the seek bar and time text once per second while the
     * service plays; every start site removes pending callbacks before posting, so only one chain
     * runs at a time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackService.isPlaying()) {
                // The position is scaled to the seek bar range against getDuration(). With a max
                // of 100, position 30000 and a value of 120000 give 25. A zero value with a
                // non-zero position gives Integer.MAX_VALUE, which fails the range check below and
                // ends the loop.
                int progress = (int) (seekBar.getMax() * ((float) playbackService.getPlaybackPosition() / playbackService.getDuration()));

                updateProgressText(playbackService.getPlaybackPosition());

                if (progress >= 0 && progress <= seekBar.getMax()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        seekBar.setProgress(progress, true);
                    } else {
                        seekBar.setProgress(progress);
                    }

                    // The duration text can still hold the empty placeholder when the track's
                    // metadata had no length; it is filled in once the service reports a positive
                    // duration.
                    if (durationTextView.getText().equals(TimeUtils.emptyDuration) && playbackService.getDuration() > 0) {
                        durationTextView.setText(TimeUtils.formatDuration(playbackService.getDuration()));
                    }

                    // The next tick is queued only when the progress is in range, so an
                    // out-of-range value stops the loop until something posts it again.
                    progressHandler.postDelayed(this, 1000);
                }

                // The sleep timer countdown is redrawn only while the settings overlay is shown.
                if (settingsLayout.getVisibility() == View.VISIBLE) {
                    updateTimerView();
                }
            }
        }
    };
    /**
     * Completes the setup that needs the service: it registers the listener, settles the playlist
     * and repeat mode, and paints the current state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            AudioPlaybackService.LocalBinder binder = (AudioPlaybackService.LocalBinder) serviceBinder;
            playbackService = binder.getService();
            playbackService.setListener(AudioPlayerFragment.this);

            // With a launch source, the fragment's playlist replaces the service's, and a PLAY
            // start command is sent only when the service resolves a track from it.
            if (sourceUri != null) {
                playbackService.setPlaylist(playlist);

                if (playbackService.getTrack() != null) {
                    Intent playIntent = new Intent(getActivity(), AudioPlaybackService.class);
                    playIntent.setAction("com.dalbefen.ffplayer.player.PLAY");
                    getActivity().startService(playIntent);
                }
            } else {
                // Without a launch source, the fragment reattaches to whatever playlist the
                // service already plays.
                playlist = playbackService.getPlaylist();
            }

            PlayMode mode = PlayMode.fromName(PrefUtils.getString2(getContext(), getString(R.string.pref_key_audioplayer_repeatmode), PlayMode.LIST.getName()));

            // A saved SINGLE mode is rewritten to LOOP whenever the playlist has entries, so
            // one-track repeat does not carry over into a new connection; the preference is then
            // read again so the rewrite takes effect.
            if (playlist.size() > 0 && mode == PlayMode.SINGLE) {
                PrefUtils.putString(getContext(), getString(R.string.pref_key_audioplayer_repeatmode), PlayMode.LOOP.getName());
            }

            mode = PlayMode.fromName(PrefUtils.getString2(getContext(), getString(R.string.pref_key_audioplayer_repeatmode), PlayMode.LIST.getName()));
            playlist.setPlayMode(mode);

            updateTrack(playbackService.getTrack());
            updateRepeatIcon(playbackService.getPlayMode());
            updatePlayIcon(playbackService.isPlaying());

            // Set last so onDestroy removes the listener only once the connection has fully
            // completed.
            connected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connected = false;

            playbackService.removeListener(AudioPlayerFragment.this);
        }
    };
    public static AudioPlayerFragment newInstance() {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        return fragment;
    }

    /**
     * Converts a seek bar value to milliseconds by its share of the service's duration; with max
     * 100, progress 25 and a duration of 240000, the result is 60000. Without a service it returns
     * 0.
     */
    private int toPlaybackPosition(int progress) {
        if (playbackService == null)
            return 0;

        float factor = (float) progress / seekBar.getMax();
        return (int) (playbackService.getDuration() * factor);
    }

    private void seekTo(int position) {
        if (playbackService != null) {
            playbackService.seekTo(position);
        }
    }

    private void updateProgressText(int milliseconds) {
        progressTextView.setText(TimeUtils.formatDuration(milliseconds));
    }

    /**
     * Shows the time a dragged thumb points at without seeking yet; the seek happens in
     * onStopTrackingTouch.
     */
    private void updateSeekProgressText(int progress) {
        int position = toPlaybackPosition(progress);
        progressTextView.setText(TimeUtils.formatDuration(position));
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent serviceIntent = new Intent(getContext(), AudioPlaybackService.class);
        // BIND_AUTO_CREATE creates the service if needed; the actual setup waits for
        // onServiceConnected.
        getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The progress loop is stopped here and posted again only in onResume or on a play event.
        progressHandler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adBanner != null) {
            adBanner.updateAdVisibility();
        }

        // Restarts the progress loop that onStop removed, but only when the service is connected
        // and playing.
        if (playbackService != null && playbackService.isPlaying()) {
            progressHandler.removeCallbacks(progressUpdater);
            progressHandler.post(progressUpdater);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here rather than in onCreateView because initViews reads them
        // through getView(), which is only set after onCreateView returns.
        initViews();

        adBanner = new AdBanner(getActivity(), true, true);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adBanner != null)
            adBanner.pause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A FrameLayout wraps the inflated layout so onConfigurationChanged can swap in a fresh
        // layout without replacing the fragment's root view.
        rootLayout = new FrameLayout(getActivity());

        View audioplayerLayout = inflater.inflate(R.layout.fm_audioplayer, container, false);
        rootLayout.addView(audioplayerLayout);

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Unbinds whenever onStart requested a binding; the listener is removed only after a
        // completed connection.
        if (bindRequested) {
            getActivity().unbindService(serviceConnection);
            bindRequested = false;
        }
        if (connected) {
            playbackService.removeListener(this);
            connected = false;
        }

        // Only an idle service is stopped; if audio is still playing, the service keeps running
        // after the screen closes.
        if (playbackService != null && !playbackService.isPlaying()) {
            if (sourceUri != null) {
                String source = sourceUri;

                if (source.contains("?"))
                    source = sourceUri.substring(0, sourceUri.indexOf("?"));

                PrefUtils.putLastPlaySource(getContext(), MediaType.AUDIO, source,
                        playbackService.getQueueIndex(), playbackService.getPlaybackPosition());
            }

            playbackService.stopSelf();
        }

        if (adBanner != null)
            adBanner.destroy();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        rootLayout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.fm_audioplayer, null);
        rootLayout.addView(v);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            initViews();

            if (playbackService != null) {
                updateTrack(playbackService.getTrack());
                updateRepeatIcon(playbackService.getPlayMode());
                updatePlayIcon(playbackService.isPlaying());
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            initViews();

            if (playbackService != null) {
                updateTrack(playbackService.getTrack());
                updateRepeatIcon(playbackService.getPlayMode());
                updatePlayIcon(playbackService.isPlaying());
            }
        }
    }

    /**
     * Opens the non-cancelable effects dialog only when the service reports presets; otherwise it
     * shows an error toast.
     */
    private void showAudioEffects() {

        if (AudioEffectsDialogFragment.hasPresets(playbackService)) {
            FragmentManager fm = getActivity().getSupportFragmentManager();

            DialogFragment dialogFragment = AudioEffectsDialogFragment.newInstance(playbackService, AudioEffectsDialogFragment.audioMediaType);
            dialogFragment.setCancelable(false);
            dialogFragment.show(fm, getString(R.string.audioeffects));
        } else {
            Toast.makeText(getContext(), R.string.audioeffecterror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds an HTML summary of the current track and shows it in a dimmed dialog. Title, bitrate,
     * duration and path are always listed, while album, artist and MIME type are listed only when
     * non-empty. The bitrate uses integer division, so 320500 is shown as 320 kbps.
     */
    private void showTrackDetails() {

        MediaItem mi = playbackService.getTrack();

        if (mi != null) {

            String detailsHtml = "<b>" + getString(R.string.title) + ": </b>" + mi.getTitle() + "<br><div>";

            if (mi.getAlbum() != null && !mi.getAlbum().isEmpty())
                detailsHtml += "<b>" + getString(R.string.album) + ": </b>" + mi.getAlbum() + "<br><div>";

            if (mi.getArtist() != null && !mi.getArtist().isEmpty())
                detailsHtml += "<b>" + getString(R.string.artist) + ": </b>" + mi.getArtist() + "<br><div>";

            if (mi.getMimeType() != null && !mi.getMimeType().isEmpty())
                detailsHtml += "<b>" + getString(R.string.mimetype) + ": </b>" + mi.getMimeType() + "<br><div>";

            detailsHtml += "<b>" + getString(R.string.bitrate) + ": </b>" + mi.getBitrate() / 1000 + " kbps<br><div>";
            detailsHtml += "<b>" + getString(R.string.duration) + ": </b>" + TimeUtils.formatDuration(mi.getDuration()) + "<br><div>";
            detailsHtml += "<b>" + getString(R.string.path) + ": </b>" + mi.getFileName();

            Spanned spanned;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(detailsHtml, 0);
            } else {
                spanned = Html.fromHtml(detailsHtml);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(R.string.details);
            builder.setMessage(spanned);

            builder.setPositiveButton(getString(R.string.ok), null);

            Dialog dialog = builder.create();
            ViewUtils.dimDialog(dialog);
            dialog.show();
        }
    }

    /**
     * Lets the user choose a sleep timer option and applies it to the service. Index 0 cancels the
     * timer, index 1 runs it to the end of the current track, and higher indices take a minute
     * count from pref_sleep_timer_values.
     */
    private void showSleepTimerDialog() {
        String[] entries = getResources().getStringArray(R.array.pref_sleep_timer_titles);
        int[] entryValues = getResources().getIntArray(R.array.pref_sleep_timer_values);
        int selectedIndex = PrefUtils.getInt2(getContext(), getString(R.string.pref_key_sleep_timer), 0);
        // A single-element list acts as a mutable holder, because the click listeners can only
        // capture effectively final locals; it keeps the last tapped index.
        final List selectedValues = new ArrayList();
        selectedValues.add(selectedIndex);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.sleeptimer);

        builder.setSingleChoiceItems(entries, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedValues.clear();
                selectedValues.add(which);
            }
        });

        builder.setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int selectedOption = (int) selectedValues.get(0);

                        // The chosen index is saved even when no service is connected, so the
                        // dialog reopens on the same choice.
                        PrefUtils.putInt(getContext(), getString(R.string.pref_key_sleep_timer), selectedOption);

                        if (playbackService != null) {
                            if (selectedOption == 0)
                                playbackService.setSleepTimer(false, 0);
                            else if (selectedOption == 1) {
                                long duration = playbackService.getDuration();
                                long playbackPosition = playbackService.getPlaybackPosition();

                                // The end-of-track timer is set only when more than 2 seconds
                                // remain; with a duration of 180000 and a position of 100000, the
                                // timer is 80000 ms.
                                if (duration - 2000 > playbackPosition) {
                                    playbackService.setSleepTimer(true, duration - playbackPosition);
                                }
                            } else if (selectedOption < entryValues.length) {
                                // Entry values are minutes; a value of 30 gives 30 * 60 * 1000 =
                                // 1800000 ms. The multiplication is done in int before widening to
                                // long.
                                long timespan = entryValues[selectedOption] * 60 * 1000;

                                playbackService.setSleepTimer(true, timespan);
                            }

                            // The overlay is shown again so the refreshed timer icon and countdown
                            // are visible.
                            showSettings();
                        }
                    }
                });

        Dialog dialog = builder.create();
        ViewUtils.dimDialog(dialog);
        dialog.show();
    }

    @Override
    public void onTrackChanged(MediaItem track) {
        updateTrack(track);

        // A null track means the queue ended, so the ad banner is allowed to show again.
        if (track == null && adBanner != null)
            adBanner.setAdClosed(false);
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        updatePlayIcon(isPlaying);

        // Playing starts the progress loop and suppresses the ad banner; pausing stops the loop
        // and lets the banner return.
        if (isPlaying) {
            progressHandler.removeCallbacks(progressUpdater);
            progressHandler.post(progressUpdater);

            if (adBanner != null)
                adBanner.setAdClosed(true);
        } else {
            progressHandler.removeCallbacks(progressUpdater);

            if (adBanner != null)
                adBanner.setAdClosed(false);
        }
    }

    @Override
    public void onTrackStarted(MediaItem track) {
        updateTrack(track);
        // Pitch is reapplied on every track start.
        applyPitch();
    }

    @Override
    public void onStopped() {
        if (playbackService != null && playbackService.isPlaying()) {
            playbackService.pause();
        }

        getActivity().finish();
    }

    /**
     * Maps hardware media keys to service actions and returns true when the key is consumed. Each
     * handled key returns true even with no service connected, BACK closes the activity, and any
     * other key returns false so the caller can pass it on.
     */
    public boolean handleMediaKey(int key, KeyEvent event) {
        if (event.getRepeatCount() > 0) {
            // Repeated media key events are consumed without acting on them
            return isMediaKeyCode(key);
        } else {
            // Local alias of the service field, used for the null checks in each case.
            AudioPlaybackService mediaController = playbackService;
            switch (key) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (mediaController != null) {
                        if (!playbackService.isPlaying())
                            playbackService.play();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (mediaController != null) {
                        if (playbackService.isPlaying())
                            playbackService.pause();
                    }
                    return true;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (mediaController != null) {
                        if (playbackService.isPlaying())
                            playbackService.pause();
                        else
                            playbackService.play();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (mediaController != null) {
                        mediaController.playNext();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (mediaController != null) {
                        mediaController.playPrevious();
                    }
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    getActivity().finish();
                    return true;
            }
            return false;
        }
    }

    private static boolean isMediaKeyCode(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || keyCode == KeyEvent.KEYCODE_HEADSETHOOK;
    }

    /**
     * Repaints the screen for a track, or resets it when the track is null. It loads metadata,
     * sets the texts, picks album art or a fallback image, restarts the progress loop only while
     * playing, and records a resume point for sources opened through the "fileName" extra or for
     * launches with neither an extra nor a VIEW intent.
     */
    public void updateTrack(MediaItem track) {
        if (track == null) {
            playPauseButton.setImageResource(R.drawable.ic_playback_play);
            seekBar.setProgress(0);
            updateSeekProgressText(0);

            progressHandler.removeCallbacks(progressUpdater);

            albumAnimator.pause();
            return;
        }

        track.loadMetadata(getContext());

        titleView.setText(track.getTitle());
        artistView.setText(track.getArtist());
        durationTextView.setText(TimeUtils.formatDuration(track.getDuration()));

        // A missing album art bitmap swaps in the vinyl image for the cover and a separate stock
        // image for the blurred background.
        Bitmap albumArtBitmap = AlbumArtLoader.load(getContext(), track.getUri());

        if (albumArtBitmap == null) {
            albumArtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vinylrecord);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.audioplayer_background);
            // The fallback background passes 1 as the maximum size before blurring, while real
            // album art passes 240.
            applyAlbumBackground(bitmap, 1);
        } else {
            applyAlbumBackground(albumArtBitmap, 240);
        }

        albumArtView.setImageBitmap(AlbumArtLoader.rounded(albumArtBitmap));

        // Pending ticks are removed first, so a track change never leaves two loops running.
        progressHandler.removeCallbacks(progressUpdater);

        if (playbackService != null && playbackService.isPlaying()) {
            progressHandler.post(progressUpdater);
            playPauseButton.setImageResource(R.drawable.ic_playback_pause);
        }

        if (fromIntentExtra && track.getUri() != null) {
            MediaDatabaseProxy store = StoreProvider.getStore(getContext().getApplicationContext());
            store.save(new ResumePoint(MediaType.AUDIO, track.getDescription()));
        }
    }

    /**
     * Sets the container background to a blurred, color-adjusted copy of the bitmap, limited to
     * downSize before blurring. A null bitmap gives the plain primary color, and any exception
     * leaves the previous background in place.
     */
    private void applyAlbumBackground(Bitmap albumArtBitmap, int downSize) {

        if (albumArtBitmap == null) {
            mainContainer.setBackgroundResource(R.color.colorPrimary);
        } else {
            try {
                BitmapEffects effects = BitmapEffects.create(getContext());
                effects.setMaxSize(downSize);
                Bitmap blurBitmap = effects.blur(albumArtBitmap);
                effects = BitmapEffects.create(getContext());
                blurBitmap = effects.applyColorMatrix(blurBitmap, 1.0f, -40);
                mainContainer.setBackground(new BitmapDrawable(getResources(), blurBitmap));
            } catch (Exception err) {
            }
        }
    }

    private void hideSettings() {
        setSettingsVisible(false);
        centerContainer.removeCallbacks(hideSettingsTask);
    }

    /**
     * Each call restarts the 4-second auto-hide countdown, so any interaction with the overlay
     * keeps it open.
     */
    private void showSettings() {
        setSettingsVisible(true);

        centerContainer.removeCallbacks(hideSettingsTask);
        centerContainer.postDelayed(hideSettingsTask, 4000);
        updateTimerView();
    }

    /**
     * Fades the overlay over 500 ms. Showing animates only when it is not already visible, while
     * hiding always runs the fade.
     */
    private void setSettingsVisible(boolean visible) {
        if (visible) {
            if (settingsLayout.getVisibility() != View.VISIBLE) {
                AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
                alpha.setDuration(500);
                alpha.setFillAfter(true);
                settingsLayout.startAnimation(alpha);
                settingsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setDuration(500);
            alpha.setFillAfter(true);
            settingsLayout.startAnimation(alpha);
            settingsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the overlay widgets and wires them. The overlay toggles on a center tap, and the
     * animation, info, share, pitch, volume and timer controls each refresh the auto-hide
     * countdown. It relies on timerButton and timerText already being found by initViews.
     */
    private void initSettingsControls() {
        centerContainer = (RelativeLayout) getView().findViewById(R.id.layout_centercontainer);
        settingsLayout = (RelativeLayout) getView().findViewById(R.id.layout_settings);
        pitchSeekBar = (VerticalSeekBar) getView().findViewById(R.id.seekbar_pitch);
        volumeSeekBar = (VerticalSeekBar) getView().findViewById(R.id.seekbar_volume);
        pitchDefaultButton = (ImageButton) getView().findViewById(R.id.button_pitch_default);

        centerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settingsLayout.getVisibility() != View.VISIBLE)
                    showSettings();
                else
                    hideSettings();
            }
        });

        final ImageButton animationButton = (ImageButton) getView().findViewById(R.id.button_animationstate);

        // The button shows a pause icon while the animation is enabled and a play icon while it is
        // disabled, so it displays the action a tap performs.
        if (PrefUtils.getBoolean2(getContext(), getString(R.string.pref_key_audio_album_enableanimation), true)) {
            animationButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            animationButton.setImageResource(android.R.drawable.ic_media_play);
        }

        animationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (albumAnimator.isEnabled()) {
                    animationButton.setImageResource(android.R.drawable.ic_media_play);
                    albumAnimator.setEnabled(false);
                } else {
                    animationButton.setImageResource(android.R.drawable.ic_media_pause);
                    albumAnimator.setEnabled(true);
                }

                showSettings();
            }
        });

        ImageButton infoButton = (ImageButton) getView().findViewById(R.id.button_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTrackDetails();

                showSettings();
            }
        });

        ImageButton shareButton = (ImageButton) getView().findViewById(R.id.button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FileSharer fs = null;
                fs.shareFile(getActivity(), new File(playbackService.getTrack().getFileName()));
                showSettings();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pitchSeekBar.setSplitTrack(false);
            volumeSeekBar.setSplitTrack(false);
        }

        // Below API 23 the pitch controls are hidden, matching applyPitch, which only calls the
        // service from that level up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ViewGroup rootView = (LinearLayout) getView().findViewById(R.id.layout_audiopitch);
            rootView.setVisibility(View.INVISIBLE);
        }

        // Progress 0..40 maps to a pitch of 0.80..1.20
        pitchSeekBar.setMax(40);
        pitch = Float.parseFloat(PrefUtils.getString2(getContext(), getString(R.string.pref_key_audio_pitch), getString(R.string.pref_audio_pitch_default_value)));
        // Stored pitch to progress: 1.0 gives 20 and 1.1 gives 30. Values outside 0.80 to 1.20 are
        // clamped, so 0.5 gives 0 and 1.5 gives 40.
        int value = (int) (pitch * 100) - 80;
        value = value >= 0 ? value : 0;
        value = value <= 40 ? value : 40;
        // The progress is set before the listener is attached, so loading the saved value neither
        // rewrites the preference nor calls applyPitch before a service exists.
        pitchSeekBar.setProgress(value);
        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reverse mapping: progress 30 gives (30 + 80) / 100 = 1.1.
                pitch = (progress + 80) / 100.0f;
                PrefUtils.putString(getContext(), getString(R.string.pref_key_audio_pitch), String.valueOf(pitch));
                applyPitch();
                showSettings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        pitchDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress 20 maps to pitch 1.0; the change fires the listener, which saves and
                // applies it.
                pitchSeekBar.setProgress(20);
            }
        });
        resetPitchButton();

        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The slider spans the music stream's full volume range and starts at its current level;
        // it is set before the listener so opening the screen does not change the volume.
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(volume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // FLAG_REMOVE_SOUND_AND_VIBRATE changes the volume without the system's feedback
                // sound or vibration.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                showSettings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        updateTimerView();

        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSleepTimerDialog();
            }
        });
    }

    /**
     * Pushes the current pitch to the service on API 23 and higher, and does nothing below that.
     */
    private void applyPitch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            playbackService.setPitch(pitch);
        }
    }

    private void resetPitchButton() {
        pitchDefaultButton.setImageResource(R.drawable.ic_value_default);
        pitchSeekBar.setEnabled(true);
    }

    /**
     * Keeps the play button and the album rotation in step with the playback state.
     */
    private void updatePlayIcon(boolean isPlaying) {
        playPauseButton.setImageResource(isPlaying ? R.drawable.ic_playback_pause : R.drawable.ic_playback_play);

        if (isPlaying) {
            albumAnimator.resume();
        } else {
            albumAnimator.pause();
        }
    }

    private void updateRepeatIcon(PlayMode playMode) {
        // A null mode falls back to the playlist default, so an icon is always set.
        if (playMode == null)
            playMode = PlayMode.defaultMode();

        switch (playMode) {
            case LIST:
                repeatModeButton.setImageResource(R.drawable.ic_playlist_order);
                break;
            case LOOP:
                repeatModeButton.setImageResource(R.drawable.ic_playlist_loop);
                break;
            case SINGLE:
                repeatModeButton.setImageResource(R.drawable.ic_playlist_loop_one);
                break;
            case SHUFFLE:
                repeatModeButton.setImageResource(R.drawable.ic_playlist_shuffle);
                break;
        }
    }

    /**
     * Finds every main view, sizes the album art, reads the launch intent into a fresh playlist,
     * and wires the transport controls. It ends with initSettingsControls, which depends on the
     * timer views found here.
     */
    private void initViews() {
        mainContainer = (LinearLayout) getView().findViewById(R.id.container);

        albumArtView = (ImageView) getView().findViewById(R.id.image_view_album);

        titleView = (TextView) getView().findViewById(R.id.text_view_name);
        artistView = (TextView) getView().findViewById(R.id.text_view_artist);
        progressTextView = (TextView) getView().findViewById(R.id.text_view_progress);
        durationTextView = (TextView) getView().findViewById(R.id.text_view_duration);
        seekBar = (SeekBar) getView().findViewById(R.id.seek_bar);
        repeatModeButton = (ImageView) getView().findViewById(R.id.button_play_mode_toggle);
        playPauseButton = (ImageView) getView().findViewById(R.id.button_play_toggle);
        previousButton = (ImageView) getView().findViewById(R.id.button_play_prev);
        nextButton = (ImageView) getView().findViewById(R.id.button_play_next);
        effectButton = (ImageView) getView().findViewById(R.id.button_effect);
        timerButton = (ImageButton) getView().findViewById(R.id.button_timer);
        timerText = (TextView) getView().findViewById(R.id.text_timer);

        Point displaySize = ViewUtils.getDisplaySize(getActivity());

        // The album art becomes a square 70% of the display width; a 1080-pixel-wide display gives
        // 756 by 756.
        if (displaySize.x > 0) {
            ViewGroup.LayoutParams params = albumArtView.getLayoutParams();
            params.width = (int) (displaySize.x * 0.7d);
            params.height = (int) (displaySize.x * 0.7d);
            albumArtView.requestLayout();
        }

        albumAnimator = new AlbumAnimator(albumArtView);
        // The animator starts spinning right away, and updatePlayIcon pauses it once the service
        // reports that it is not playing.
        albumAnimator.resume();

        playlist = new PlaylistManager();

        Intent startIntent = getActivity().getIntent();
        String action = startIntent.getAction();

        // The "fileName" extra takes priority over a VIEW intent; with neither, sourceUri stays
        // unchanged and the service's playlist is adopted on connection.
        if (startIntent.getStringExtra("fileName") != null) {
            sourceUri = startIntent.getStringExtra("fileName");
            playlist.setSource(sourceUri);
            fromIntentExtra = true;
        } else if (Intent.ACTION_VIEW.equals(action)) {
            Uri[] uris = {startIntent.getData()};
            sourceUri = startIntent.getData().toString();
            fromIntentExtra = false;

            playlist.setUris(getContext(), uris);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    updateSeekProgressText(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The loop stops while the thumb is dragged, so a tick does not move it away from
                // the user's finger.
                progressHandler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the drag ends, then restarts the loop if playback continues.
                seekTo(toPlaybackPosition(seekBar.getProgress()));

                if (playbackService != null && playbackService.isPlaying()) {
                    progressHandler.removeCallbacks(progressUpdater);
                    progressHandler.post(progressUpdater);
                }
            }
        });

        repeatModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playbackService == null)
                    return;

                // Cycles to the next mode, saves it as the preference read on the next connection,
                // and applies it to the service.
                PlayMode mode = PlayMode.cycle(playbackService.getPlayMode());
                PrefUtils.putString(getContext(), getString(R.string.pref_key_audioplayer_repeatmode), mode.getName());

                playbackService.setPlayMode(mode);

                updateRepeatIcon(mode);
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playbackService == null)
                    return;

                if (playbackService.isPlaying())
                    playbackService.pause();
                else
                    playbackService.play();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playbackService == null)
                    return;

                playbackService.playPrevious();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playbackService == null)
                    return;

                playbackService.playNext();
            }
        });

        effectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioEffects();
            }
        });

        if (mainContainer != null) {
            mainContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        initSettingsControls();
    }

    /**
     * Spins the album art one full turn every 6 seconds with a linear interpolator, repeating
     * forever. The enabled flag is persisted, and pause and resume do nothing while it is off.
     */
    private class AlbumAnimator {
        ObjectAnimator animator;
        boolean enabled = true;

        AlbumAnimator(ImageView imageView) {
            enabled = PrefUtils.getBoolean2(getContext(), getString(R.string.pref_key_audio_album_enableanimation), true);

            animator = ObjectAnimator.ofFloat(imageView, "rotation", 0.0f, 360.0f);
            animator.setDuration(6000);
            animator.setInterpolator(new TimeInterpolator() {
                @Override
                public float getInterpolation(float input) {
                    return input;
                }
            });
            animator.setRepeatCount(ValueAnimator.INFINITE);
        }

        boolean isEnabled() {
            return enabled;
        }

        void pause() {
            if (!enabled)
                return;

            animator.pause();
        }

        void resume() {
            if (!enabled)
                return;

            // start() is needed on first use and after end(); later calls resume from the paused
            // angle.
            if (!animator.isStarted()) {
                animator.start();
            } else {
                animator.resume();
            }
        }

        /**
         * Saves the flag before acting. When disabling, enabled is already false, so pause()
         * returns early and end() is what stops the rotation, leaving the view at 360 degrees, the
         * same orientation as 0. Re-enabling spins only while the service plays.
         */
        void setEnabled(boolean enabled) {
            this.enabled = enabled;

            PrefUtils.putBoolean(getContext(), getString(R.string.pref_key_audio_album_enableanimation), enabled);

            if (enabled) {
                if (playbackService.isPlaying())
                    resume();
            } else {
                pause();
                animator.end();
            }
        }
    }

    /**
     * A negative remaining time means no timer is set: the off icon and empty text are shown.
     * Otherwise the on icon is shown with the remaining time formatted. Nothing changes without a
     * service.
     */
    private void updateTimerView() {
        if (playbackService != null) {
            long sleepTimerMillis = playbackService.getSleepTimeRemaining();

            if (sleepTimerMillis < 0) {
                timerButton.setImageResource(R.drawable.ic_menu_timer_off);
                timerText.setText("");
            } else {
                timerButton.setImageResource(R.drawable.ic_menu_timer_on);
                timerText.setText(TimeUtils.formatDuration((int) sleepTimerMillis));
            }
        }
    }

    /**
     * Posted on centerContainer by showSettings and removed by hideSettings; it hides the overlay
     * when the countdown expires.
     */
    private final Runnable hideSettingsTask = new Runnable() {
        @Override
        public void run() {
            setSettingsVisible(false);
        }
    };

    /**
     * Holds whichever inflated layout is current; onConfigurationChanged empties and refills it.
     */
    FrameLayout rootLayout;
}
