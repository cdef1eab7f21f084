/*
 * Shows the images named by the activity's intent, either as one zoomable picture in a
 * TouchImageView or, when the playlist holds more than one item, as an auto-cycling slideshow of
 * still and GIF slides in an ImageSliderLayout. onActivityCreated builds the playlist and the
 * slides, reads the stored preferences for durations, page transformer, display effect, zoom
 * factor, scale type and background audio, and wires the controller buttons. The settings dialog
 * writes those same preference keys, and onSharedPreferenceChanged applies each change to the
 * slider, the shared SliderAnimator or the audio service. Background music runs in
 * AudioPlaybackService, bound in onStart and unbound in onDestroy. The slideshowRunning flag ties
 * together play/pause, lifecycle callbacks and audio state.
 */
package com.dalbefen.nxplayer.player.image;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.media.MediaType;
import app.media.MediaUtils;
import app.media.PlaylistEntry;
import app.media.PlaylistStore;
import app.media.PrefUtils;
import app.media.ViewUtils;
import app.playlist.M3uPlaylist;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.MediaItem;
import com.dalbefen.nxplayer.player.PlaylistManager;
import com.dalbefen.nxplayer.player.audio.AudioPlaybackService;
import com.dalbefen.nxplayer.player.slider.GifSliderView;
import com.dalbefen.nxplayer.player.slider.ImageSliderView;
import com.dalbefen.nxplayer.player.slider.PageLoader;
import com.dalbefen.nxplayer.player.slider.SliderAnimator;
import com.dalbefen.nxplayer.thumbnail.ThumbnailLoader;
import com.dalbefen.nxplayer.widget.ImageSliderLayout;
import com.dalbefen.nxplayer.widget.AdBanner;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.ortiz.touchview.TouchImageView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Listens to its own slides for clicks, GIF slides for readiness, the slider for page changes and
 * the preference store for setting changes; it passes itself as the listener for each of these.
 */
public class ImagePlayerFragment extends Fragment implements BaseSliderView.OnSliderClickListener, GifSliderView.ViewReadyListener, SharedPreferences.OnSharedPreferenceChangeListener, ViewPagerEx.OnPageChangeListener {

    /**
     * Audio playlists from PlaylistStore; audioIndex n refers to audioList.get(n - 1), because
     * position 0 of the music spinner is the "none" entry.
     */
    private List<PlaylistEntry> audioList;
    /**
     * Items to show; its size decides the mode everywhere: 1 gives the single TouchImageView, more
     * than 1 the slideshow, 0 fills neither view.
     */
    private PlaylistManager playlist;
    private ImageSliderLayout sliderLayout;
    private LinearLayout controllerLayout;
    /**
     * Intent source, either the "fileName" extra or the VIEW uri as a string; onDestroy stores it,
     * without any query part, as the last play source.
     */
    private String fileName = null;
    /**
     * Index into transformers, used when randomTransform is 1 and as the starting transformer in
     * random mode.
     */
    private int transformerIndex = 0;
    /**
     * 0 picks a random transformer on every call to onPageSelected, and 1 keeps transformers[transformerIndex].
     */
    private int randomTransform = 0;
    /**
     * Slide to open at: the playlist's own current index, or the position saved in the instance
     * state when that is within range.
     */
    private int currentIndex;
    /**
     * 0 means no background audio; n from 1 up selects audioList.get(n - 1) and matches the music
     * spinner position.
     */
    private int audioIndex = 0;
    /**
     * Milliseconds. After onActivityCreated, cycleDuration is kept equal to transitionDuration + displayDuration
     * by every update.
     */
    private int transitionDuration = 1000;
    private int displayDuration = 2000;
    /**
     * Initial 3000 equals the default 1000 transition plus 2000 display milliseconds.
     */
    private int cycleDuration = 3000;
    /**
     * Handed to the slider by setCustomAnimation; holds the display effect mode, zoom factor,
     * display duration and whether GIFs keep playing.
     */
    private SliderAnimator customAnimation = new SliderAnimator();
    /**
     * True between onServiceConnected and either disconnection or unbinding in onDestroy.
     */
    private boolean serviceBound = false;
    /**
     * Set by onStart so that onDestroy knows a binding was asked for and unbinds it.
     */
    private boolean bindRequested = false;
    /**
     * Whether cycling is wanted; onStop stops the slider without clearing it, so onStart can
     * restart cycling.
     */
    private boolean slideshowRunning = false;
    /**
     * Becomes true as soon as any slide path is a GIF; it picks the settings layout and which
     * scale-type preference key getScaleType reads.
     */
    private boolean animatedMode = false;

    /**
     * Set from the intent. When true, GIF slides report when they are ready so that
     * the page loader can add more slides to the slider.
     */
    private boolean autoRefresh = false;
    /**
     * Created only when auto refresh is on and the playlist has more than one item; onViewReady
     * uses it to append slides.
     */
    private PageLoader autoRefresher = null;

    /**
     * Null until the first onServiceConnected call.
     */
    private AudioPlaybackService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bound binder gives direct access to the service object in this process.
            AudioPlaybackService.LocalBinder binder = (AudioPlaybackService.LocalBinder) service;
            audioService = binder.getService();
            // Notifications are turned off while the service plays behind the slideshow.
            audioService.setNotificationsEnabled(false);

            // audioIndex was already read from preferences in onActivityCreated, which runs before
            // onStart binds, so the stored playlist is loaded on connection.
            if (audioIndex > 0) {
                PlaylistEntry entry = audioList.get(audioIndex - 1);
                String playlistFilePath = M3uPlaylist.buildPlaylistPath(entry.getName(), entry.isBackup());
                audioService.selectTrack(playlistFilePath);

                // Keeps the music in step with a paused slideshow, so a paused show stays silent
                // after the track is selected.
                if (!slideshowRunning)
                    audioService.pause();
            }

            // Shuffle is set on every connection, whether or not a playlist was selected.
            audioService.setPlayMode(PlaylistManager.PlayMode.SHUFFLE);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    @Override
    public void onPageScrollStateChanged(int state) {

    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
    /**
     * In random mode each newly selected page picks one of the ten transformers; nextInt(10)
     * yields 0 to 9, so every entry can be chosen.
     */
    @Override
    public void onPageSelected(int position) {
        if (randomTransform == 0) {
            Random r = new Random();
            transformerIndex = r.nextInt(transformers.length);
            sliderLayout.setPresetTransformer(transformers[transformerIndex]);
        }
    }
    /**
     * Preference value idx maps to transformers[idx - 1]; idx 0 means random, so stored values 1
     * to 10 name these ten entries in order.
     */
    private final SliderLayout.Transformer[] transformers = {
            SliderLayout.Transformer.Accordion,
            SliderLayout.Transformer.Background2Foreground,
            SliderLayout.Transformer.CubeIn,
            SliderLayout.Transformer.DepthPage,
            SliderLayout.Transformer.FlipHorizontal,
            SliderLayout.Transformer.RotateDown,
            SliderLayout.Transformer.RotateUp,
            SliderLayout.Transformer.ZoomIn,
            SliderLayout.Transformer.ZoomOut,
            SliderLayout.Transformer.ZoomOutSlide
    };
    /**
     * Plain factory; the fragment reads all its input from the host activity's intent rather than
     * from arguments.
     */
    public static ImagePlayerFragment newInstance() {
        return new ImagePlayerFragment();
    }
    /**
     * Both the first delay and the period are cycleDuration, so with the defaults the first slide
     * stays 3000 ms before the slider advances.
     */
    private void restartCycle() {
        sliderLayout.startAutoCycle(cycleDuration, cycleDuration, true);
    }

    /**
     * A duration change restarts cycling only while the slideshow is running; a paused slideshow
     * keeps the new duration for when it resumes.
     */
    private void applyCycleDuration() {
        if (slideshowRunning) {
            // The 100 ms first delay makes the new period take effect almost at once instead of
            // after one full old cycle.
            sliderLayout.startAutoCycle(100, cycleDuration, true);
        } else {
            sliderLayout.setDuration(cycleDuration);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only slideshows save a position; any exception leaves the bundle without it, and
        // onActivityCreated then falls back to position 0.
        try {
            if (playlist.size() > 1)
                outState.putInt("currentPosition", sliderLayout.getCurrentPosition());
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A single image never cycles, and a paused slideshow stays paused across stop and start.
        if (playlist.size() > 1) {
            if (slideshowRunning) {
                restartCycle();
            }
        }

        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then loads
        // the chosen playlist.
        Intent intent = new Intent(getContext(), AudioPlaybackService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
    }

    @Override
    public void onStop() {
        // slideshowRunning is left as it is, so onStart restarts cycling only if the slideshow was
        // running before.
        sliderLayout.stopAutoCycle(); //Stop cycling
        // Hiding the controller here means it is not showing when the fragment becomes visible
        // again.
        controllerLayout.setVisibility(View.INVISIBLE);
        super.onStop();
    }

    /**
     * isAdController is true when the play/pause button pauses and false when sharing pauses; only
     * the former calls setAdClosed(false) on the banner.
     */
    private void pauseSlideshow(boolean isAdController) {
        slideshowRunning = false;
        sliderLayout.stopAutoCycle();
        customAnimation.stop();
        playPauseButton.setImageResource(R.drawable.ic_play_circle_28dp);
        // audioService is dereferenced without a check, so callers reach this only from buttons
        // that exist once the fragment is set up.
        audioService.pause();

        if (isAdController && adBanner != null) {
            adBanner.setAdClosed(false);
        }
    }

    /**
     * Resuming does nothing to the slider for a single image, but the ad banner is still told
     * setAdClosed(true).
     */
    private void resumeSlideshow() {
        if (playlist.size() > 1) {
            slideshowRunning = true;
            sliderLayout.startAutoCycle();
            // Advancing at once makes resume show the next slide immediately instead of waiting
            // one cycle.
            sliderLayout.moveNextPosition();
            playPauseButton.setImageResource(R.drawable.ic_pause_circle_28dp);
            // audioIndex 0 means no background playlist, so play is skipped.
            if (audioIndex != 0 /*There is a background audio*/)
                audioService.play();
            customAnimation.resume();
        }

        if (adBanner != null) {
            adBanner.setAdClosed(true);
        }
    }
    @Override
    public void onSliderClick(BaseSliderView slider) {
        // A tap on a slide toggles the controller; showing it also starts the four-second hide
        // timer.
        if (controllerLayout.getVisibility() == View.VISIBLE) {
            hideController();
        } else {
            showControllerTemporarily();
        }
    }
    @Override
    public void onViewReady(BaseSliderView view) {
        // The ready slide is compared by identity with the last slide, so only the last slide
        // finishing its load triggers another page of slides.
        if (autoRefresher != null && sliderLayout.options(sliderLayout.count()-1) == view) {
            //The last slide is ready: load more slides into the slider
            autoRefresher.loadSlider(sliderLayout, animatedMode);
        }
    }

    /**
     * Returns false for any other key so the caller can handle it; the first center press shows
     * the controller and a press while it is visible opens settings.
     */
    public boolean onCenterKey(int i, KeyEvent e) {
        if (i != KeyEvent.KEYCODE_DPAD_CENTER) {
            return false;
        }

        if (controllerLayout.getVisibility() == View.INVISIBLE) {
            showControllerTemporarily();
        } else {
            showSettingsDialog();
        }

        return true;
    }

    /**
     * Binds a spinner to a string preference: titles are shown, values are stored, and both arrays
     * must be in the same order since position i of titles writes values.get(i).
     */
    private void setupSpinner(View root, int id, final int prefKeyId, int titlesId, int valuesId, String defaultValue) {
        final Spinner spinner = root.findViewById(id);
        if (spinner == null) return;

        final List<String> titles = Arrays.asList(getResources().getStringArray(titlesId));
        final List<String> values = Arrays.asList(getResources().getStringArray(valuesId));
        // The stored value, or defaultValue when none is stored, is looked up in values to find
        // the position to preselect; indexOf gives -1 when it is absent.
        int index = values.indexOf(PrefUtils.getString2(getContext(), getString(prefKeyId), defaultValue));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.wg_spinner_item, titles);
        adapter.setDropDownViewResource(R.layout.wg_spinner_dropdown_item_dark);
        spinner.setAdapter(adapter);
        spinner.setSelection(index);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int i, long l) {
                String val = values.get(i);
                // The written key is one of those onSharedPreferenceChanged handles, which applies
                // the new value to the running slideshow.
                PrefUtils.putString(getContext(), getString(prefKeyId), val);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Used only for the keep-playing switch, so the listener also forwards the state to
     * customAnimation directly, since onSharedPreferenceChanged has no branch for that key.
     */
    private void setupSwitch(View root, int id, final int prefKeyId, boolean defaultValue) {
        Switch swth = root.findViewById(id);
        if (swth == null) return;

        swth.setChecked(PrefUtils.getBoolean2(getContext(), getString(prefKeyId), defaultValue));
        swth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                PrefUtils.putBoolean(getContext(), getString(prefKeyId), isChecked);
                customAnimation.setGifEnabled(isChecked);
            }
        });
    }

    /**
     * Fills the music spinner with a first entry (the "none" label, or the no-playlist label when
     * there are none) and then the playlist names, so from position 1 on the names must follow
     * audioList's order.
     */
    private void setupMusicSpinner(View root) {
        int id = R.id.spinner_music;
        final Spinner spinner = root.findViewById(id);
        if (spinner == null) return;

        List<String> spinnerArray = new ArrayList<>();
        List<String> playlists = PlaylistStore.getPlaylistNames(MediaType.AUDIO, MediaType.AUDIO);
        if (playlists.size() == 0) {
            spinnerArray.add(getString(R.string.noneaudioplaylist));
        } else {
            spinnerArray.add(getString(R.string.none));
            spinnerArray.addAll(playlists);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.wg_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(R.layout.wg_spinner_dropdown_item_dark);
        spinner.setAdapter(adapter);
        // Preselects the playlist found in onActivityCreated or by the last preference change.
        spinner.setSelection(audioIndex);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int i, long l) {
                // Choosing the entry that is already current, such as the one set by setSelection
                // above, does nothing.
                if (audioIndex == i) return;
                audioIndex = i;

                // Position 0 stops the music and stores "None" as the preference value; that name
                // is then looked up in audioList like any other.
                if (audioIndex == 0) {
                    audioService.pause();
                    audioService.setOutput(null);
                    PrefUtils.putString(getContext(), getString(R.string.pref_key_imageplayer_backgroundaudio), "None");
                } else {
                    PlaylistEntry entry = audioList.get(audioIndex - 1);
                    String filePath = M3uPlaylist.buildPlaylistPath(entry.getName(), entry.isBackup());
                    // The track is selected here and again by the preference listener once the new
                    // name is stored.
                    audioService.selectTrack(filePath);
                    audioService.setPlayMode(PlaylistManager.PlayMode.SHUFFLE);
                    PrefUtils.putString(getContext(), getString(R.string.pref_key_imageplayer_backgroundaudio), entry.getName());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Builds the settings dialog from one of three layouts; each setup helper returns early when
     * its view is absent, so a layout may leave controls out.
     */
    private void showSettingsDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        View sharSpinnerLayout;

        if (playlist.size() > 1) {
            // Slideshows get the animation layout when any GIF was found and the still-image
            // layout otherwise.
            sharSpinnerLayout = inflater.inflate(animatedMode ? R.layout.dialog_imageplayer_settings_animation : R.layout.dialog_imageplayer_settings_still, null);

            //Transition Type
            setupSpinner(sharSpinnerLayout, R.id.spinner_transition_animationtype, R.string.pref_key_imageplayer_transition_animationtype,
                    R.array.pref_imageplayer_animation_list_titles, R.array.pref_imageplayer_animation_list_values,
                    getString(R.string.pref_imageplayer_animation_default_value));

            //Transition Duration
            setupSpinner(sharSpinnerLayout, R.id.spinner_transition_duration, R.string.pref_key_imageplayer_transition_duration,
                    R.array.pref_imageplayer_transition_duration_list_titles, R.array.pref_imageplayer_transition_duration_list_values,
                    getString(R.string.pref_imageplayer_transition_duration_default_value));

            // GIF shows store their scale type under the animation key; still shows use the image
            // key and add display effect and zoom factor.
            if (animatedMode) {
                setupSwitch(sharSpinnerLayout, R.id.switch_keepplaying, R.string.pref_key_imageplayer_transition_keepplaying, true);

                setupSpinner(sharSpinnerLayout, R.id.spinner_scaletype, R.string.pref_key_animation_scaletype,
                        R.array.pref_animation_scaletype_list_titles, R.array.pref_animation_scaletype_list_values,
                        getString(R.string.pref_animation_scaletype_default_value));

            } else {
                setupSpinner(sharSpinnerLayout, R.id.spinner_scaletype, R.string.pref_key_imageplayer_scaletype,
                        R.array.pref_imageplayer_scaletype_list_titles, R.array.pref_imageplayer_scaletype_list_values,
                        getString(R.string.pref_imageplayer_scaletype_default_value));

                //Display Effect Type
                setupSpinner(sharSpinnerLayout, R.id.spinner_display_effecttype, R.string.pref_key_imageplayer_display_effecttype,
                        R.array.pref_imageplayer_display_effecttype_list_titles, R.array.pref_imageplayer_display_effecttype_list_values,
                        getString(R.string.pref_imageplayer_display_effecttype_default_value));

                //Zoom Factor
                setupSpinner(sharSpinnerLayout, R.id.spinner_display_zoomfactor, R.string.pref_key_imageplayer_display_zoomfactor,
                        R.array.pref_imageplayer_display_zoomfactor_list_titles, R.array.pref_imageplayer_display_zoomfactor_list_values,
                        getString(R.string.pref_imageplayer_display_zoomfactor_default_value));
            }

            //Display Duration
            setupSpinner(sharSpinnerLayout, R.id.spinner_display_duration, R.string.pref_key_imageplayer_display_duration,
                    R.array.pref_imageplayer_display_duration_list_titles, R.array.pref_imageplayer_display_duration_list_values,
                    getString(R.string.pref_imageplayer_display_duration_default_value));

            //Audio
            setupMusicSpinner(sharSpinnerLayout);
        } else {
            // A single image offers only the scale type.
            sharSpinnerLayout = inflater.inflate(R.layout.dialog_imageplayer_settings_simple, null);

            //Scale Type
            setupSpinner(sharSpinnerLayout, R.id.spinner_scaletype, R.string.pref_key_imageplayer_scaletype,
                    R.array.pref_imageplayer_scaletype_list_titles, R.array.pref_imageplayer_scaletype_list_values,
                    getString(R.string.pref_imageplayer_scaletype_default_value));
        }

        // The null listener still lets OK dismiss the dialog, and since the dialog cannot be
        // cancelled, OK is the only way to close it.
        dialogBuilder.setTitle(getString(R.string.settings))
                .setView(sharSpinnerLayout)
                .setPositiveButton(getString(R.string.ok), null);

        Dialog ad = dialogBuilder.create();
        ad.setCancelable(false);
        ViewUtils.dimDialog(ad);
        ad.show();
    }

    /**
     * Reads the scale-type index from the animation key in GIF mode or the image key otherwise;
     * Integer.parseInt throws on a non-numeric stored value.
     */
    private BaseSliderView.ScaleType getScaleType() {
        BaseSliderView.ScaleType scaleType;
        int idx;
        if (animatedMode) {
            //Get the value from the preference
            String scaleIdxStr = PrefUtils.getString2(getContext(), getString(R.string.pref_key_animation_scaletype),
                    getString(R.string.pref_animation_scaletype_default_value));
            idx = Integer.parseInt(scaleIdxStr);
        } else {
            //Get the value from the preference
            String scaleIdxStr = PrefUtils.getString2(getContext(), getString(R.string.pref_key_imageplayer_scaletype),
                    getString(R.string.pref_imageplayer_scaletype_default_value));
            idx = Integer.parseInt(scaleIdxStr);
        }

        // Values outside 0 to 2 fall to Fit through the default label placed before case 0.
        switch (idx) {
            default:
            case 0:
                // For example a stored "1" gives CenterInside, while "2" gives FitCenterCrop for
                // GIFs and CenterCrop for still images.
                scaleType = BaseSliderView.ScaleType.Fit;
                break;
            case 1:
                scaleType = BaseSliderView.ScaleType.CenterInside;
                break;
            case 2:
                //Animations use FitCenterCrop (no resize, so GIFs show centred) instead of CenterCrop
                scaleType = animatedMode ? BaseSliderView.ScaleType.FitCenterCrop : BaseSliderView.ScaleType.CenterCrop;
                break;
        }

        return scaleType;
    }

    /**
     * Shares the shown image through the system chooser.
     */
    private void shareCurrentImage() {
        //Before anything else pause the current slider
        pauseSlideshow(false);

        // A single image has no slider position, so the only playlist item, index 0, is shared.
        int idx = playlist.size() > 1 ? sliderLayout.getCurrentPosition() : 0;
        MediaItem item = playlist.getItem(idx);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        String fileName = item.getFileName();
        Uri uri = Uri.parse(MediaUtils.isFileSafe(new File(fileName)) ? "file://" + item.getFileName() : fileName);
        intent.setType("image/*");

        try {
            // Only a local file goes through the FileProvider; content and http images keep their uri.
            intent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= 24 && "file".equals(uri.getScheme()) ? FileProvider.getUriForFile(getContext(),"com.dalbefen.ffplayer.provider",new File(item.getFileName())) : uri);
            startActivity(Intent.createChooser(intent, getResources().getText(R.string.shareto)));
        } catch (Exception e) {
            // (atleast we tried)
        }
    }

    /**
     * Posted by showControllerTemporarily to hide the controller and the system bars four seconds
     * later.
     */
    private final Runnable hideControllerTask = new Runnable() {
        @Override
        public void run() {
            hideSystemUi();
            controllerLayout.setVisibility(View.INVISIBLE);
        }
    };

    private void hideController() {
        // Cancels a pending hide so it cannot run later on its own.
        controllerLayout.removeCallbacks(hideControllerTask);
        hideSystemUi();
        controllerLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Assigned in onActivityCreated; hidden for a single image, where there is nothing to play.
     */
    private ImageButton playPauseButton;

    private void hideSystemUi() {
        int uiOptions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //Hide navigation and status bars, keep the layout stable
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else {
            //Same without immersive mode
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Flags go on the slider's view; a later showSystemUi call replaces them.
        if (sliderLayout != null) {
            sliderLayout.setSystemUiVisibility(uiOptions);
        }
    }

    private void showControllerTemporarily() {
        showSystemUi();
        controllerLayout.setVisibility(View.VISIBLE);
        // Removing before posting restarts the timer, so each tap gives the controller a full four
        // seconds again.
        controllerLayout.removeCallbacks(hideControllerTask);
        controllerLayout.postDelayed(hideControllerTask, 4000); //Hide again after four seconds
    }

    private void showSystemUi() {
        // Keeps the layout flags but drops the hide flags, so the bars come back while content
        // stays laid out full screen.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (sliderLayout != null) {
            sliderLayout.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Created at the end of onActivityCreated; each use checks it for null.
     */
    private AdBanner adBanner;
    @Override
    public void onResume() {
        super.onResume();

        if (adBanner != null) {
            // Visibility is refreshed on each resume.
            adBanner.updateAdVisibility();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        playlist = new PlaylistManager();
        currentIndex = 0;

        Intent intent = getActivity().getIntent();
        String action = intent.getAction();

        // A "fileName" extra is expanded by PlaylistManager into the playlist and its current
        // index.
        if (intent.getStringExtra("fileName") != null) {
            fileName = intent.getStringExtra("fileName");
            if (fileName != null) {
                playlist.setSource(fileName);
                currentIndex = playlist.getCurrentIndex();
            }

            // Auto refresh is set up only for slideshows; the offset defaults to the number of
            // items already loaded, so the loader continues after them.
            if (playlist.size() > 1) {
                autoRefresh = intent.getBooleanExtra("player.autoRefreshSource", false);
                if (autoRefresh) {
                    String autoRefreshSourceId = intent.getStringExtra("player.autoRefreshSource.tag");
                    int autoRefreshSourceOffset = intent.getIntExtra("player.autoRefreshSource.offset", playlist.size());
                    autoRefresher = new PageLoader(getContext(), autoRefreshSourceId, autoRefreshSourceOffset);
                }
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            // A VIEW intent gives a one-item playlist from its data uri.
            Uri[] paths = { intent.getData() };
            fileName = intent.getData().toString();
            playlist.setUris(getContext(), paths);
            currentIndex = 0;
        }

        audioList = PlaylistStore.getPlaylists(MediaType.AUDIO, MediaType.AUDIO);
        sliderLayout = getView().findViewById(R.id.slider);

        // An empty playlist fills neither the image view nor the slider.
        if (playlist.size() > 0) {
            if (playlist.size() == 1) {
                showSingleImage();
            } else {
                // Each item becomes one slide, with the path used both as description and image
                // source.
                for (int i = 0; i < playlist.size(); i++) {
                    BaseSliderView slider;
                    String filePath = playlist.getItem(i).getFileName();
                    if (MediaUtils.isFileSafe(new File(filePath)))
                        filePath = "file://" + playlist.getItem(i).getFileName();

                    // getScaleType reads animatedMode at each call, so slides added before the
                    // first GIF path take the still-image scale type.
                    if (MediaUtils.isGifPath(filePath)) {
                        animatedMode = true;

                        //Listen for the ready event only when auto refresh is on
                        slider= new GifSliderView(getContext(), autoRefresh ? this : null);
                    } else {
                        slider= new ImageSliderView(getContext());
                    }

                    slider.description(filePath);
                    slider.image(filePath);
                    slider.setScaleType(getScaleType()).setOnSliderClickListener(this);
                    sliderLayout.addSlider(slider);
                }
            }
        }

        String transitionDurationStr = PrefUtils.getString2(getContext(), getString(R.string.pref_key_imageplayer_transition_duration), getString(R.string.pref_imageplayer_transition_duration_default_value));
        // Durations are stored in seconds; 0 becomes 1 so that no phase is zero, and the result is
        // turned into milliseconds.
        transitionDuration = Integer.parseInt(transitionDurationStr);
        transitionDuration = transitionDuration == 0 ? 1 : transitionDuration;
        transitionDuration *= 1000;
        sliderLayout.setSliderTransformDuration(transitionDuration, null);

        String displayDurationStr = PrefUtils.getString2(getContext(), getString(R.string.pref_key_imageplayer_display_duration), getString(R.string.pref_imageplayer_display_duration_default_value));
        displayDuration = Integer.parseInt(displayDurationStr);
        displayDuration = displayDuration == 0 ? 1 : displayDuration;
        displayDuration *= 1000;
        customAnimation.setDuration(displayDuration);

        // For example a stored transition of "1" and display of "3" give 1000 + 3000 = 4000 ms per
        // slide.
        cycleDuration = transitionDuration + displayDuration;

        boolean keepPlaying = PrefUtils.getBoolean2(getContext(), getString(R.string.pref_key_imageplayer_transition_keepplaying), true);
        // Keep-playing defaults to true when nothing is stored.
        customAnimation.setGifEnabled(keepPlaying);

        String transType = PrefUtils.getString2(getContext(), getString(R.string.pref_key_imageplayer_transition_animationtype), getString(R.string.pref_imageplayer_animation_default_value));
        // For example "3" selects transformers[2], CubeIn; "15" gives 14, which is clamped to 9,
        // ZoomOutSlide.
        int idx = Integer.parseInt(transType);
        if (idx == 0) { //random
            randomTransform = 0;
        } else {
            randomTransform = 1;
            transformerIndex = idx - 1;
            if (transformerIndex >= transformers.length) { //Clamp to the last transformer
                transformerIndex = transformers.length - 1;
            }
        }

        transType = PrefUtils.getString2(getContext(), getString(R.string.pref_key_imageplayer_display_effecttype), getString(R.string.pref_imageplayer_display_effecttype_default_value));
        // An unknown stored number leaves the animator's mode as it was.
        switch (Integer.parseInt(transType)) {
            case 0:
                customAnimation.setMode(SliderAnimator.AnimationMode.NONE);
                break;
            case 1:
                customAnimation.setMode(SliderAnimator.AnimationMode.ZOOMONLY);
                break;
            case 2:
                customAnimation.setMode(SliderAnimator.AnimationMode.ZOOMANDMOV);
                break;
            case 3:
                customAnimation.setMode(SliderAnimator.AnimationMode.ZOOMMOVEANDBACK);
                break;
            default:
                break;
        }

        transType = PrefUtils.getString2(getContext(), getString(R.string.pref_key_imageplayer_display_zoomfactor), getString(R.string.pref_imageplayer_display_zoomfactor_default_value));
        // Same rule: an unknown factor value keeps the animator's current factor.
        switch (Integer.parseInt(transType)) {
            case 0:
                customAnimation.setFactor(SliderAnimator.ScaleFactor.SMALL);
                break;
            case 1:
                customAnimation.setFactor(SliderAnimator.ScaleFactor.NORAML);
                break;
            case 2:
                customAnimation.setFactor(SliderAnimator.ScaleFactor.LARGE);
                break;
            default:
                break;
        }

        audioIndex = 0;
        // The stored value is a playlist name; the first playlist with that name wins, and its
        // position plus one becomes audioIndex.
        String prefIndex = PrefUtils.getString2(getContext(), getString(R.string.pref_key_imageplayer_backgroundaudio), "");
        if (prefIndex != null && audioList.size() != 0) {
            for (int i = 0; i < audioList.size(); i++) {
                if (audioList.get(i).getName().equals(prefIndex)) {
                    audioIndex = i + 1;
                    break;
                }
            }
        }

        if (savedInstanceState != null) {
            // A restored position overrides the playlist's index; a position past the end, for
            // example from a shorter playlist, falls back to 0.
            currentIndex = savedInstanceState.getInt("currentPosition", 0);
            if (currentIndex >= playlist.size())
                currentIndex = 0;
        }

        // Random mode also starts from transformers[transformerIndex], index 0 unless a fixed type
        // was read, until onPageSelected picks another.
        sliderLayout.setPresetTransformer(transformers[transformerIndex]);
        sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
        sliderLayout.setCustomAnimation(customAnimation);
        sliderLayout.addOnPageChangeListener(this);

        // A slideshow starts running at once with hidden system bars; a single image shows the
        // bars, turns off the display effect and never cycles.
        if (playlist.size() > 1) {
            sliderLayout.setCurrentPosition(currentIndex);
            hideSystemUi();
            slideshowRunning = true;
            restartCycle();
        } else {
            showSystemUi();
            customAnimation.setMode(SliderAnimator.AnimationMode.NONE);
            slideshowRunning = false;
            sliderLayout.stopAutoCycle(); //Stop cycling
        }

        //Controller bar
        controllerLayout = getView().findViewById(R.id.layout_controller);
        // The controller starts hidden until a tap or the center key shows it.
        controllerLayout.setVisibility(View.INVISIBLE);

        //Play-Pause Button
        playPauseButton = getView().findViewById(R.id.button_playpause);
        // Play/pause and settings are only offered for slideshows, since a single image has no
        // cycling to control.
        if (playlist.size() <= 1) {
            playPauseButton.setVisibility(View.GONE);
        } else {
            if (slideshowRunning) {
                // slideshowRunning is always true here, because every playlist larger than one
                // starts running above.
                playPauseButton.setImageResource(R.drawable.ic_pause_circle_28dp);
            } else {
                playPauseButton.setImageResource(R.drawable.ic_play_circle_28dp);
            }

            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showControllerTemporarily();
                    togglePlayPause();
                }
            });
        }

        //Settings Button
        ImageButton settingsButton = getView().findViewById(R.id.button_settings);
        if (playlist.size() <= 1) {
            settingsButton.setVisibility(View.GONE);
        } else {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showControllerTemporarily();
                    showSettingsDialog();
                }
            });
        }

        //Share Button
        ImageButton shareButton = getView().findViewById(R.id.button_share);
        // Share and rotate are offered for single images and slideshows alike.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControllerTemporarily();
                shareCurrentImage();
            }
        });

        //Rotate Button
        ImageButton rotateButton = getView().findViewById(R.id.button_rotate);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControllerTemporarily();

                // An unspecified orientation is first locked to the current one from the display
                // rotation, then toggled; for example at ROTATION_0 it becomes portrait and the
                // tap then requests landscape.
                int orientation = getActivity().getRequestedOrientation();
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    try {
                        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                        switch (wm.getDefaultDisplay().getRotation()) {
                            case Surface.ROTATION_0:
                            case Surface.ROTATION_180:
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                            case Surface.ROTATION_90:
                            case Surface.ROTATION_270:
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                            default:
                                break;
                        }
                        orientation = getActivity().getRequestedOrientation();
                    } catch (Exception e) {}
                }

                if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });

        // Registering for preferences comes last, so a change is handled only once sliderLayout,
        // playlist and the animator are set up.
        adBanner = new AdBanner(getActivity(), true, true);
        PrefUtils.registerListener(getContext(), this);
    }

    /**
     * Passes true so that pausing from the button also updates the ad banner.
     */
    private void togglePlayPause() {
        if (slideshowRunning) {
            pauseSlideshow(true);
        } else {
            resumeSlideshow();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (getString(R.string.pref_key_imageplayer_transition_duration).equals(key)) {
            String transitionDurationStr = PrefUtils.getString2(getContext(), getString(R.string.pref_key_imageplayer_transition_duration), getString(R.string.pref_imageplayer_transition_duration_default_value));
            int value = Integer.parseInt(transitionDurationStr);
            value = value == 0 ? 1 : value;
            transitionDuration = value * 1000;
            // For example a new transition of "2" with a 3000 ms display gives 2000 + 3000 = 5000
            // ms.
            cycleDuration = displayDuration + transitionDuration;
            sliderLayout.setSliderTransformDuration(transitionDuration, null);
            applyCycleDuration();
        } else if (getString(R.string.pref_key_imageplayer_transition_animationtype).equals(key)) {
            String value = PrefUtils.getString2(getContext(), getString(R.string.pref_key_imageplayer_transition_animationtype), getString(R.string.pref_imageplayer_animation_default_value));
            int idx = Integer.parseInt(value);
            if (idx == 0) { //random
                randomTransform = 0;
            } else {
                randomTransform = 1;
            }

            // Choosing random keeps the current transformer until the next call to onPageSelected picks a new
            // one.
            if (idx > 0) {
                transformerIndex = idx - 1;
                sliderLayout.setPresetTransformer(transformers[transformerIndex]);
            }
        } else if (getString(R.string.pref_key_imageplayer_scaletype).equals(key)) {
            // In GIF mode getScaleType reads the animation key, so changes to the still-image key
            // are ignored.
            if (animatedMode) return; //Still images only

            BaseSliderView.ScaleType scaleType = getScaleType();
            // onActivityCreated adds no slides for a single image, so this loop only matters for slideshows.
            for (int i = 0; i < sliderLayout.count(); i++) {
                BaseSliderView slider = sliderLayout.options(i);
                slider.setScaleType(scaleType);
            }

            if (playlist.size() <= 1) //Reload the single slide
                sliderLayout.moveNextPosition();
        } else if (getString(R.string.pref_key_animation_scaletype).equals(key)) {
            if (!animatedMode) return; //For GIFs only

            // Reapplies the scale type to every GIF slide in place.
            BaseSliderView.ScaleType scaleType = getScaleType();
            for (int i = 0; i < sliderLayout.count(); i++) {
                BaseSliderView slider = sliderLayout.options(i);
                slider.setScaleType(scaleType);
            }
        } else if (getString(R.string.pref_key_imageplayer_display_effecttype).equals(key)) {
            String transType = PrefUtils.getString2(getContext(), getString(R.string.pref_key_imageplayer_display_effecttype), getString(R.string.pref_imageplayer_display_effecttype_default_value));
            switch (Integer.parseInt(transType)) {
                case 0:
                    customAnimation.setMode(SliderAnimator.AnimationMode.NONE);
                    break;
                case 1:
                    customAnimation.setMode(SliderAnimator.AnimationMode.ZOOMONLY);
                    break;
                case 2:
                    customAnimation.setMode(SliderAnimator.AnimationMode.ZOOMANDMOV);
                    break;
                case 3:
                    customAnimation.setMode(SliderAnimator.AnimationMode.ZOOMMOVEANDBACK);
                    break;
                default:
                    break;
            }

            // Moving to the next slide shows the new effect right away instead of after the
            // current slide.
            sliderLayout.moveNextPosition();
        } else if (getString(R.string.pref_key_imageplayer_display_zoomfactor).equals(key)) {
            String transType = PrefUtils.getString2(getContext(), getString(R.string.pref_key_imageplayer_display_zoomfactor), getString(R.string.pref_imageplayer_display_zoomfactor_default_value));
            switch (Integer.parseInt(transType)) {
                case 0:
                    customAnimation.setFactor(SliderAnimator.ScaleFactor.SMALL);
                    break;
                case 1:
                    customAnimation.setFactor(SliderAnimator.ScaleFactor.NORAML);
                    break;
                case 2:
                    customAnimation.setFactor(SliderAnimator.ScaleFactor.LARGE);
                    break;
                default:
                    break;
            }

            // Same reason: the new zoom factor shows on the next slide at once.
            sliderLayout.moveNextPosition();
        } else if (getString(R.string.pref_key_imageplayer_display_duration).equals(key)) {
            String displayDurationStr = PrefUtils.getString2(getContext(), getString(R.string.pref_key_imageplayer_display_duration), getString(R.string.pref_imageplayer_display_duration_default_value));
            int value = Integer.parseInt(displayDurationStr);
            value = value == 0 ? 1 : value;
            displayDuration = value * 1000;
            // The animator and the cycle period both take the new display time, keeping
            // cycleDuration equal to the two durations summed.
            customAnimation.setDuration(displayDuration);
            cycleDuration = transitionDuration + displayDuration;
            applyCycleDuration();
        } else if (getString(R.string.pref_key_imageplayer_backgroundaudio).equals(key)) {
            // Re-resolves the stored playlist name to a position, starting from no audio.
            audioIndex = 0;
            String prefValue = PrefUtils.getString2(getContext(), getString(R.string.pref_key_imageplayer_backgroundaudio), "");
            if (prefValue != null && audioList.size() != 0) {
                for (int i = 0; i < audioList.size(); i++) {
                    if (audioList.get(i).getName().equals(prefValue)) {
                        audioIndex = i + 1;
                        break;
                    }
                }
            }

            // Same lookup as in onActivityCreated: audioIndex stays 0 when no playlist has the stored name.
            if (audioIndex > 0) {
                // The chosen playlist is loaded and shuffled; with no match, playback stops and
                // the output is cleared.
                PlaylistEntry entry = audioList.get(audioIndex - 1);
                String playlistFilePath = M3uPlaylist.buildPlaylistPath(entry.getName(), entry.isBackup());
                audioService.selectTrack(playlistFilePath);
                audioService.setPlayMode(PlaylistManager.PlayMode.SHUFFLE);
            } else {
                audioService.pause();
                audioService.setOutput(null);
            }
        }
    }
    /**
     * Loads the only playlist item into the zoomable view and hides the slider.
     */
    private void showSingleImage() {
        String itemUrl = playlist.getItem(0).getFileName();
        if (MediaUtils.isFileSafe(new File(itemUrl)))
            itemUrl = "file://" + playlist.getItem(0).getFileName();

        TouchImageView imageView = getView().findViewById(R.id.touchimageview);
        try {
            // The image is decoded directly first, halved until its longest side is at most 4096
            // pixels so that it fits in memory and can be drawn. If opening or decoding throws,
            // ThumbnailLoader loads it instead.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first pass reads only the size, using the bounds-only flag set above.
            InputStream openUri = getContext().getContentResolver().openInputStream(Uri.parse(itemUrl));
            BitmapFactory.decodeStream(openUri, null, options);
            openUri.close();
            int scale = 1;
            // For example a 10000 x 6000 image: 10000 > 4096 gives 2, 5000 > 4096 gives 4, 2500
            // stops, so inSampleSize is 4 and the bitmap is about 2500 x 1500.
            while (Math.max(options.outWidth, options.outHeight) / scale > 4096)
                scale *= 2;
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            // A second stream is opened because the first was read and closed by the bounds pass.
            openUri = getContext().getContentResolver().openInputStream(Uri.parse(itemUrl));
            imageView.setImageBitmap(BitmapFactory.decodeStream(openUri, null, options));
            openUri.close();
        } catch (Exception e) {
            ThumbnailLoader.loadWithScale(this, Uri.parse(itemUrl), MediaType.IMAGE, imageView, ImageView.ScaleType.FIT_CENTER, R.color.black, ImageView.ScaleType.FIT_CENTER);
        }

        // Allows zooming up to nine times the fitted size.
        imageView.setMaxZoom(9.f);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControllerTemporarily();
            }
        });

        imageView.setVisibility(View.VISIBLE);
        // Only one of the two views is shown; slider methods still run but show nothing.
        sliderLayout.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout holding both the slider and the TouchImageView; onActivityCreated
        // then picks which is shown.
        return inflater.inflate(R.layout.fm_imageplayer, container, false);
    }

    @Override
    public void onPause() {
        // Audio is paused whenever the fragment leaves the foreground; slideshowRunning is left as
        // it is.
        super.onPause();
        if (audioService != null) {
            audioService.pause();
        }

        if (adBanner != null) {
            adBanner.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no preference change reaches the fragment while it is torn down.
        PrefUtils.unregisterListener(getContext(), this);

        if (fileName != null) {
            String path = fileName;
            // The query part is cut off, so for example "a/b.jpg?x=1" is stored as "a/b.jpg".
            if (path.contains("?")) {
                path = fileName.substring(0, fileName.indexOf("?"));
            }

            // Saves the slider position for slideshows, and the playlist's own current index otherwise.
            PrefUtils.putLastPlaySource(getContext(), MediaType.IMAGE, path, playlist.size() > 1 ? sliderLayout.getCurrentPosition() : playlist.getCurrentIndex(), 0);
        }

        // Unbinds whenever onStart requested a binding, then asks the service to stop.
        if (bindRequested) {
            // Unbinding comes before stopSelf, so the service is asked to stop after this fragment
            // has let go of it.
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioService != null) {
            // audioService stays set after unbinding, so a service that connected at least once is
            // asked to stop.
            audioService.stopSelf();
        }

        if (adBanner != null) {
            // The banner is released last, before the fragment's own teardown.
            adBanner.destroy();
        }

        super.onDestroy();
    }
}
