/*
 * Loads a filtered playlist's entries from the media database, groups them, orders the groups by
 * the stored sort choice and hands them to the view. It also starts the player for one group or
 * for all groups, builds play URLs and deletes groups. Control runs from start, which posts a
 * delayed load; the async callback resolves backup paths, groups, sorts and shows, in that order.
 * The filter set by loadPlaylist is shared state read by almost every method, and playItem,
 * playAll and getRemoteUrl all write the same temp playlist file in the external cache directory.
 */
package app.playlist2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import app.media.MediaType;
import app.media.MediaUtils;
import app.media.PrefUtils;
import app.media.UrlParams;
import app.media2.MediaDatabase;
import app.media2.MediaDatabaseProxy;
import app.media.model.MediaFilter;
import app.playlist.M3uPlaylist;
import app.playlist.PlaylistEntry;
import app.playlist.PlaylistGroup;
import app.sorting.PlaylistSort;
import app.sorting.SortOrder;

import com.dalbefen.nxplayer.player.PlayerIntents;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaylistPlaybackPresenter implements PlaylistPresenter {

	private Context context;
	private PlaylistView presenter;
	private MediaDatabaseProxy repository;
	/**
	 * Set only by loadPlaylist; loading, playing, path building and deleting all read its name,
	 * backup flag or subtype, so it must be set before start or any of them runs.
	 */
	private MediaFilter filter;

	public PlaylistPlaybackPresenter(MediaDatabaseProxy repository, PlaylistView presenter,
			Context context) {
		this.repository = repository;
		this.context = context;
		this.presenter = presenter;
		// The view receives this instance through attach during construction, before any other
		// call.
		presenter.attach(this);
	}

	/**
	 * Paths are resolved before sorting, so the MODIFIED sort checks files at their resolved
	 * locations.
	 */
	private void loadPlaylists() {
		repository.fetchItemsAsync(filter.getName(), filter.isBackup(),
				new MediaDatabase.ItemsCallback() {
					@Override
					public void onItemsLoaded(List<PlaylistEntry> items) {

						// A null list skips resolution but is still passed on to groupEntries.
						if (items != null)
							for (PlaylistEntry item : items) {
								// resolvePath checks the same flag, so relative paths are resolved
								// only for a backup; paths starting with "/" stay unchanged.
								if (filter.isBackup())
									item.path = resolvePath(item.path);
							}

						List<PlaylistGroup> groups = PlaylistGroup.groupEntries(items);
						sortPlaylists(groups);

						presenter.showItems(groups, true);
					}
				});

	}

	/**
	 * Appends pos as a play parameter to the file name and marks the STREAM subtype as IPTV in the
	 * extras.
	 */
	private void startPlayer(String fileName, int pos) {
		Intent intent = PlayerIntents.createIntent(context, filter.getSubtype());

		String uri = UrlParams.appendPlayParams(fileName, pos, 0, null);

		Bundle bundle = new Bundle();
		try {
			bundle.putString("fileName", uri);
			if (filter.getSubtype() == MediaType.STREAM)
				bundle.putBoolean("player.isIPTV", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	private void sortPlaylists(List<PlaylistGroup> groups) {
		final PlaylistSort sorter = PlaylistSort.Companion.load(context);
		// Exceptions thrown while sorting are swallowed, so callers still get the list in whatever
		// order it then has.
		try {
			Collections.sort(groups, new Comparator<PlaylistGroup>() {

				// Original order is always ascending; other sorts use the stored direction
				SortOrder order = sorter == PlaylistSort.ORIGINAL ? SortOrder.INCREASE
						: SortOrder.Companion.load(context, "playlist");

				@Override
				public int compare(PlaylistGroup lhs, PlaylistGroup rhs) {
					int cv;
					switch (order) {
					case INCREASE:
						cv = compareBy(lhs, rhs);
						break;
					case DECREASE:
						// Negating the ascending result reverses it: titles "a" and "b" compare
						// negative ascending and positive descending.
						cv = -compareBy(lhs, rhs);
						break;
					default:
						cv = -1;
						break;
					}
					return cv;
				}

				private int compareBy(PlaylistGroup lhs, PlaylistGroup rhs) {

					int ret = -1;
					switch (sorter) {
					case ORIGINAL:
						// Index difference keeps source order: indexes 3 and 7 give -4, so the
						// group at 3 comes first.
						ret = lhs.index - rhs.index;
						break;
					case NAME:
						ret = lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
						break;
					case MODIFIED:
						// A group whose file is missing sorts after one whose file exists. If both
						// files are missing, or both have the same timestamp, this falls back to
						// the case-insensitive title.
						File file1 = new File(lhs.getFirstPath());
						File file2 = new File(rhs.getFirstPath());
						boolean exists1 = MediaUtils.existsSafe(file1);
						boolean exists2 = MediaUtils.existsSafe(file2);

						if (exists1 != exists2) {
							ret = exists1 ? -1 : 1;
							break;
						}
						if (!exists1) {
							ret = lhs.getTitle().toLowerCase()
									.compareTo(rhs.getTitle().toLowerCase());
							break;
						}

						// Older files sort first ascending: times 1000 and 2000 give -1000 and
						// return -1. Only the sign is used, so the long difference is never cast
						// to int.
						long diff = file1.lastModified() - file2.lastModified();
						if (diff > 0)
							ret = 1;
						else if (diff < 0)
							ret = -1;
						else
							ret = lhs.getTitle().toLowerCase()
									.compareTo(rhs.getTitle().toLowerCase());

						break;
					default:
						break;
					}
					return ret;
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Flattens all groups in their current order into a fixed cache file and returns its absolute
	 * path; each call overwrites that file.
	 */
	private String writeTempPlaylist(List<PlaylistGroup> groups) {
		File dir = context.getExternalCacheDir();
		File file = new File(dir, "_tempplaylist.m3u");
		M3uPlaylist.writePlaylist(file, PlaylistGroup.flattenEntries(groups));
		return file.getAbsolutePath();
	}

	// Relative entries are resolved against the playlist's folder
	private String resolvePath(String path) {
		// For a backup, "song.mp3" becomes the canonical path of that name inside the playlist's
		// folder; "/sdcard/a.mp3", and any path when not a backup, is returned as given.
		return filter.isBackup() && !path.startsWith("/") ? MediaUtils.getCanonicalPathSafe(new File(
				M3uPlaylist.getFolderPath(filter.getName(), true), path)) : path;
	}

	public String getPlaylistPath() {
		return M3uPlaylist.buildPlaylistPath(filter.getName(), filter.isBackup());
	}

	public void scheduleLoad() {
		// A Handler made without a Looper uses the calling thread's, so start must run on a thread
		// that has one; the load follows 10 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadPlaylists();
			}
		}, 10);
	}

	@Override
	public String getRemoteUrl(PlaylistGroup item) {
		String url;
		// One entry plays directly with the group title; any other count, including zero, goes
		// through the temp playlist without a title.
		if (item.entries.size() == 1) {
			url = UrlParams.appendPlayParams(item.entries.get(0).path, 0, 0, item.getTitle());
		} else {
			File dir = context.getExternalCacheDir();
			File file = new File(dir, "_tempplaylist.m3u");
			M3uPlaylist.writePlaylist(file, item.entries);
			url = UrlParams.appendPlayParams(file.getAbsolutePath(), 0, 0, null);

		}
		return url;
	}

	@Override
	public void playAll(List<PlaylistGroup> groups, int pos) {
		// Null or empty input returns without starting the player.
		if (groups == null || groups.isEmpty())
			return;

		// Unsorted lists play the stored playlist; sorted ones go through a temp file
		if (PlaylistSort.Companion.load(context) == PlaylistSort.ORIGINAL)
			startPlayer(getPlaylistPath(), pos);
		else {
			String path = writeTempPlaylist(groups);
			startPlayer(path, pos);
		}
	}

	@Override
	public void loadPlaylist(MediaFilter item) {
		// Only stores the filter; nothing loads until start schedules it.
		this.filter = item;
	}

	@Override
	public void start() {
		scheduleLoad();

	}

	@Override
	public void stop() {

	}

	@Override
	public void playItem(PlaylistGroup item) {
		// Unlike startPlayer, no position or IPTV flag is added to the extras.
		Intent intent = PlayerIntents.createIntent(context, filter.getSubtype());

		Bundle bundle = new Bundle();
		String uri;
		if (item.entries.size() == 1) {
			uri = UrlParams.appendPlayParams(item.entries.get(0).path, 0, 0, item.getTitle());
		} else {
			File dir = context.getExternalCacheDir();
			File file = new File(dir, "_tempplaylist.m3u");
			M3uPlaylist.writePlaylist(file, item.entries);
			uri = UrlParams.appendPlayParams(file.getAbsolutePath(), 0, 0, null);
		}

		bundle.putString("fileName", uri);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	@Override
	public void resort(List<PlaylistGroup> groups) {
		// Sorts the given list in place and shows that same list.
		sortPlaylists(groups);
		presenter.showItems(groups, true);
	}

	@Override
	public void deleteItem(List<PlaylistGroup> matchedPlaylists, int index) {
		// An out-of-range index returns with nothing deleted or saved.
		if (index < 0 || index >= matchedPlaylists.size())
			return;

		PlaylistGroup group = matchedPlaylists.get(index);

		// For a backup, the files behind each entry are deleted from disk before the group
		// leaves the list.
		if (filter.isBackup())
			for (PlaylistEntry entry : group.entries) {
				MediaUtils.deleteRecursive(resolvePath(entry.path));
			}

		// The group leaves the list only after its backup files are deleted.
		matchedPlaylists.remove(index);

		// Remaining groups are saved flattened; removing the last one deletes the stored playlist
		// by name instead of saving an empty list.
		if (matchedPlaylists.size() > 0) {
			repository.savePlaylistItems(filter.getName(), filter.getType(),
					filter.isBackup(), PlaylistGroup.flattenEntries(matchedPlaylists));
		} else {
			repository.deleteItem(filter.getName());
		}

		// The view gets the shortened list with false, where loads and resorts pass true.
		presenter.showItems(matchedPlaylists, false);
	}

	@Override
	public Uri toUri(String path) {
		// Backup-relative paths are resolved first, then passed through resolveMediaPath before
		// parsing.
		String absolutePath = MediaUtils.resolveMediaPath(resolvePath(path));
		return Uri.parse(absolutePath);
	}
}
