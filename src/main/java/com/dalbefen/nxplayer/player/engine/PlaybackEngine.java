/*
 * Drives one process-wide MediaPlayer through a PlaylistManager, loading items asynchronously and
 * reporting track and play-state changes to registered PlaybackListeners. play either resumes a
 * paused player or resets it, sets the current item's source and calls prepareAsync; the prepared
 * callback then applies any pending seek position and starts playback unless paused. The paused
 * flag is shared by all these paths and decides which of the two play routes runs. Completion
 * advances according to the play mode, and a skip recorded just before completion suppresses that
 * advance.
 */
package com.dalbefen.nxplayer.player.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.Log;

import com.dalbefen.nxplayer.player.MediaItem;
import com.dalbefen.nxplayer.player.PlaylistManager;
import com.dalbefen.nxplayer.player.PlaylistManager.PlayMode;

import java.util.ArrayList;
import java.util.List;

public class PlaybackEngine implements OnCompletionListener, OnErrorListener {

  private MediaPlayer mediaPlayer;
  private Context context;
  /**
   * True means play() resumes the loaded item with start(); false means it loads the current
   * playlist item from scratch.
   */
  private boolean paused = false;
  private PlaylistManager playlist;
  private List<PlaybackListener> listeners = new ArrayList<PlaybackListener>(2);
  /**
   * Wall-clock milliseconds of the last user skip, or -1 for none; onCompletion reads and clears
   * it.
   */
  private long lastSkipTime = -1;

  /**
   * volatile so the double-checked lock in getInstance sees a fully built engine.
   */
  private static volatile PlaybackEngine instance;

  /**
   * The first call builds the engine with the given context. Later calls return the existing
   * engine unchanged, except when they race the first creation inside the lock, in which case they
   * only replace its context.
   */
  public static PlaybackEngine getInstance(Context context) {
    if (instance == null) {
      synchronized (PlaybackEngine.class) {
        if (instance == null) {
          instance = new PlaybackEngine(context);
        } else {
          instance.updateContext(context);
        }
      }
    }
    return instance;
  }

  private void notifyTrackChanged(MediaItem item) {
    for (PlaybackListener listener : listeners) {
      listener.onTrackChanged(item);
    }
  }

  private void notifyPlayingChanged(boolean isPlaying) {
    for (PlaybackListener listener : listeners) {
      listener.onPlayingChanged(isPlaying);
    }
  }

  private void notifyTrackStarted(MediaItem item) {
    for (PlaybackListener listener : listeners) {
      listener.onTrackStarted(item);
    }
  }

  private PlaybackEngine(Context context) {
    this.context = context;
    mediaPlayer = new MediaPlayer();
    playlist = new PlaylistManager();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer player) {
        // A pending seek from the playlist is applied once and then reset, so a later prepare does
        // not jump again.
        if (playlist.getSeekPosition() > 0) {
          mediaPlayer.seekTo(playlist.getSeekPosition());
          playlist.resetSeekPosition();
        }
        if (!paused) {
          mediaPlayer.start();
        }
        // Listeners hear the state even when paused, receiving false in that case.
        notifyPlayingChanged(!paused);
      }
    });
  }

  private void updateContext(Context context) {
    this.context = context;
  }

  public void setPlayMode(PlayMode playMode) {
    if (playlist != null) {
      playlist.setPlayMode(playMode);
    }
  }

  public void setPlaylist(PlaylistManager playlist) {
    // A null playlist becomes an empty one; paused is cleared so the next play() loads rather than
    // resumes.
    this.playlist = playlist == null ? new PlaylistManager() : playlist;
    this.paused = false;
  }

  /**
   * Replaces the playlist with one holding only this source, or an empty one for null; playback
   * does not start here.
   */
  public void setSource(String source) {
    PlaylistManager playlist = new PlaylistManager();
    if (source != null) {
      playlist.setSource(source);
    }
    this.playlist = playlist;
    this.paused = false;
  }

  public void setLastSkipTime(long lastSkipTime) {
    this.lastSkipTime = lastSkipTime;
  }

  public void removeListener(PlaybackListener listener) {
    this.listeners.remove(listener);
  }

  public int getDuration() {
    return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
  }

  public PlayMode getPlayMode() {
    // Falls back to LIST after release, when the playlist is null.
    return playlist != null ? playlist.getPlayMode() : PlayMode.LIST;
  }

  public MediaItem getCurrentItem() {
    return playlist != null ? playlist.getCurrentItem() : null;
  }

  public int getCurrentIndex() {
    return playlist != null ? playlist.getCurrentIndex() : 0;
  }

  public PlaylistManager getPlaylist() {
    return playlist;
  }

  public int getCurrentPosition() {
    return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
  }

  public int getAudioSessionId() {
    return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
  }

  public boolean isPlaying() {
    return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
  }

  @Override
  public void onCompletion(MediaPlayer player) {
    MediaItem item = null;
    boolean skip = false;

    // Example: a skip at 10,000 ms and a completion at 10,300 gives time 300, inside ±500, so the
    // completion does not advance. A completion at 10,800 gives 800, so the stale skip is cleared
    // and normal advancing applies.
    if (lastSkipTime > 0) {
      long time = (System.currentTimeMillis() - lastSkipTime);
      if (time > 500) {
        lastSkipTime = -1;
      } else if (time < -500) {
        // Skip time lies ahead of the clock: keep it as it is
      } else {
        lastSkipTime = -1;
        skip = true;
      }
    }

    // In LIST mode at the last index nothing plays. SINGLE replays the current item, and other
    // modes move on only if hasNext(true) allows it.
    if (!skip && !(playlist.getPlayMode() == PlayMode.LIST && playlist.getCurrentIndex() == playlist.size() - 1)) {
      if (playlist.getPlayMode() == PlayMode.SINGLE) {
        paused = false;
        item = playlist.getCurrentItem();
        play();
      } else if (playlist.hasNext(true)) {
        paused = false;
        item = playlist.next();
        play();
      }
    }
    // A null item tells listeners that nothing further is playing.
    notifyTrackChanged(item);
  }

  public boolean pause() {
    // The flag is set even when nothing is playing, so the next play() calls start() instead of
    // loading an item.
    this.paused = true;
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
      notifyPlayingChanged(false);
      return true;
    }
    return false;
  }

  public boolean play() {
    if (this.paused) {
      mediaPlayer.start();
      notifyPlayingChanged(true);
      this.paused = false;
    } else {
      // If the playlist has no item to prepare, play() returns false without touching the player.
      if (playlist.prepareIndex()) {
        try {
          // reset returns the player to the idle state, the only state in which setDataSource is
          // allowed.
          mediaPlayer.reset();
          if (context != null) {
            // With a context the item's Uri is used; without one, its file name.
            mediaPlayer.setDataSource(context, playlist.getCurrentItem().getUri());
          } else {
            mediaPlayer.setDataSource(playlist.getCurrentItem().getFileName());
          }
          mediaPlayer.prepareAsync();
        } catch (Exception e) {
          Log.e("Player", "play: ", e);
          notifyPlayingChanged(false);
          return false;
        }
        // Fires once preparation has only been requested; actual playback begins in onPrepared.
        notifyTrackStarted(playlist.getCurrentItem());
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * A null path is rejected before any state changes.
   */
  public boolean playSource(String mediaFullPath) {
    if (mediaFullPath == null) {
      return false;
    }
    this.paused = false;
    setSource(mediaFullPath);
    return play();
  }

  public boolean playNext() {
    this.paused = false;
    // Returns false and keeps the current item when the playlist reports no next item.
    if (playlist.hasNext(false)) {
      playlist.next();
      play();
      return true;
    }
    return false;
  }

  public boolean playPrevious() {
    this.paused = false;
    // Always reports true; what happens at the start of the list is left to the playlist.
    playlist.previous();
    play();
    return true;
  }

  public void addListener(PlaybackListener listener) {
    // Duplicates are ignored, so each listener is notified once per event.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  /**
   * The engine cannot be used afterwards: the player and playlist are gone, and getInstance will
   * build a fresh engine.
   */
  public void release() {
    playlist = null;
    mediaPlayer.reset();
    mediaPlayer.release();
    mediaPlayer = null;
    instance = null;
  }

  public boolean seek(int msec) {
    // Requires a non-empty playlist whose current item has a file name, and a live player.
    if (playlist != null && playlist.size() != 0 && playlist.getCurrentItem().getFileName() != null && mediaPlayer != null) {
      // Seeking to or past the end, such as 180000 ms on a 180000 ms track, runs the completion
      // logic instead, so the play-mode rules apply. An unknown duration (0 or less) always seeks.
      if (mediaPlayer.getDuration() > 0 && mediaPlayer.getDuration() <= msec) {
        onCompletion(mediaPlayer);
      } else {
        mediaPlayer.seekTo(msec);
      }
      return true;
    }
    return false;
  }

  @TargetApi(android.os.Build.VERSION_CODES.M)
  public boolean setPitch(float pitch) {
    // PlaybackParams needs API 23 (M); older devices, or a player that rejects the parameters, get
    // false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mediaPlayer != null) {
      try {
        mediaPlayer.setPlaybackParams(new PlaybackParams().setPitch(pitch));
        return true;
      } catch (Exception e) {
      }
    }
    return false;
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    // Returning false marks the error as unhandled, so MediaPlayer then calls onCompletion and the
    // playlist advances as if the track had ended.
    return false;
  }

}
