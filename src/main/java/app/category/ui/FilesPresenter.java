/*
 * Presenter contract for one folder's file list: loading and reloading it, filtering by media
 * type, playing a file or playlist, saving or validating a selection, and removing media.
 */
package app.category.ui;

import app.base.StartStoppable;
import app.media.MediaItem;
import app.media.MediaType;
import app.playlist.PlaylistEntry;

import java.util.List;

interface FilesPresenter extends StartStoppable {
  void initialize();

  void reload();

  void applyFilter(String filter, MediaType mediaType, MediaType category, boolean showAll);

  void playFile(MediaItem file);

  /**
   * entry indexes playlist: the entry to start from.
   */
  void playPlaylist(List<PlaylistEntry> playlist, int entry);

  void saveAsPlaylist(List<MediaItem> files, String name);

  /**
   * In the shown implementation, stop set to true suppresses the result counts.
   */
  void validate(List<MediaItem> files, boolean stop);

  void removeMedia(MediaItem media);
}
