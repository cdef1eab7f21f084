/*
 * Loads an IPTV M3U playlist and presents it as groups. The source is a remote URL (downloaded
 * into the external cache directory), a content URI, a local path, or the saved IPTV playlist when
 * no URL is set. Entries found in hidden playlists are dropped, the rest are grouped, and each
 * group is tagged with the backup stream playlists that contain its entries. Only the selected
 * group is passed to the view. start() schedules the load and stop() cancels it, and progress and
 * results reach the view as main-looper messages with codes 0 to 3. Database saves run in
 * PlaylistTask off the main thread.
 */
package app.iptv.playlist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.media.mapping.FileDownloader;
import app.media.MediaType;
import app.media.MediaUtils;
import app.media.PlaylistStore;
import app.media.UrlParams;
import app.media2.MediaDatabase;
import app.media2.MediaDatabaseProxy;
import app.playlist.M3uPlaylist;
import app.playlist.PlaylistEntry;
import app.playlist.PlaylistGroup;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.PlayerIntents;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PlaylistPresenterImpl implements PlaylistView {

    private MediaDatabaseProxy controller;
    private Context context;
    private PlaylistPresenter view;
    private List<PlaylistEntry> entries = new ArrayList<>();
    private List<PlaylistGroup> groups = new ArrayList<>();

    /**
     * Names of playlists whose entry paths are removed before grouping; while this list is empty,
     * nothing is hidden.
     */
    private List<String> hiddenGroups = new ArrayList<>();
    /**
     * Group titles from the last refreshGroups, returned by getNames; empty until a playlist
     * loads.
     */
    private List<String> groupNames = new ArrayList<>();
    /**
     * Source passed to the next load; null or empty means the saved IPTV playlist is read instead.
     */
    private String playlistUrl;

    /**
     * Null means all groups are shown; setTitle stores any other name here.
     */
    private String selectedGroup = null;
    private final android.os.Handler loadHandler = new android.os.Handler();

    /**
     * The constructor calls view.attach, so the view must be able to accept the presenter at this
     * point.
     */
    public PlaylistPresenterImpl(MediaDatabaseProxy controller, PlaylistPresenter view, Context context) {
        this.controller = controller;
        this.context = context;
        this.view = view;
        view.attach(this);
    }

    private void startPlaylistTask(final List<PlaylistEntry> entries, final String playlistName, final boolean withCallback, final boolean showProgress) {
        PlaylistTask task = new PlaylistTask(entries, playlistName, withCallback, showProgress);
        task.execute();
    }

    /**
     * Returns the input unchanged when it is empty or no group is selected. Otherwise it builds a
     * new list of groups whose groupTitle exactly equals selectedGroup, so "News" with [News,
     * Sports] gives [News].
     */
    private List<PlaylistGroup> filterSelectedGroup(List<PlaylistGroup> ginfo) {
        String group = selectedGroup;
        if(ginfo.size() != 0 && !isAllGroups(group)) {
            List<PlaylistGroup> groups = new ArrayList<>();
            for (PlaylistGroup g : ginfo) {
                if (group.equals(g.groupTitle))
                    groups.add(g);
            }
            return groups;
        }
        return ginfo;
    }

    /**
     * Writes entries to the database in one of two modes: a progress-reporting reorder
     * (withCallback) or a plain save as STREAM items. showProgress controls every view update the
     * task makes.
     */
    private class PlaylistTask extends AsyncTask {
        private List<PlaylistEntry> entries;
        String playlistName;
        private boolean withCallback = false;
        private boolean showProgress = true;
        PlaylistTask(List<PlaylistEntry> entries, String playlistName, boolean withCallback, boolean showProgress) {
            this.entries = entries;
            this.playlistName = playlistName;
            this.withCallback = withCallback;
            this.showProgress = showProgress;
        }
        @Override
        protected void onPreExecute() {
            if(showProgress) {
                Message message = new Message();
                message.what = 0;
                message.obj = context.getString(R.string.creatingplaylist);
                // Code 0 makes the main-looper handler pass this text to view.renameItem(0, ...).
                handler.sendMessage(message);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            if(showProgress) {
                SystemClock.sleep(500);
            }
            if(withCallback) {
                controller.reorderItems(entries, playlistName, new MediaDatabase.ProgressListener() {
                    @Override
                    public void onProgress(int current, int all) {
                        if(showProgress) {
                            Message message = new Message();
                            message.what = 0;
                            // Each progress callback reposts the text with a counter appended,
                            // e.g. "(3/10)" for item 3 of 10.
                            message.obj = context.getString(R.string.creatingplaylist)+"("+current+"/"+all+")";
                            handler.sendMessage(message);
                        }
                    }
                });
            }
            else {
                controller.savePlaylistItems(playlistName, MediaType.STREAM, false, entries);
            }

            if(showProgress) {
                SystemClock.sleep(500);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // A task without showProgress, like the one loadPlaylistFile starts, leaves the view
            // untouched when it finishes.
            if(showProgress) {
                view.refresh();
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }
    }

    private boolean isAllGroups(String group) {
        // Null, empty and the localized all-groups label all mean no filter.
        return group == null || group.isEmpty() || group.equals(context.getString(R.string.allgroups));
    }

    /**
     * Works on a copy, so the caller's list is not changed. Each hidden group's playlist file is
     * read as a set of paths, and every entry whose path is in that set is removed.
     */
    private List<PlaylistEntry> removeHiddenEntries(List<PlaylistEntry> list) {
        if(list.size() == 0)
            return list;
        if(hiddenGroups.size() == 0)
            return list;
        List<PlaylistEntry> newList = new ArrayList<PlaylistEntry>();
        newList.addAll(list);
        for(String group : hiddenGroups) {
            File f = M3uPlaylist.getPlaylistFile(group, false);
            HashSet<String> paths = M3uPlaylist.readPathSet(f);
            for(PlaylistEntry entry : list) {
                if(paths.contains(entry.path)) {
                    newList.remove(entry);
                }
            }
        }
        return newList;
    }

    /**
     * Changes the list in place and keeps only remote URLs. Invalid entries are collected first
     * and removed afterwards, because removing while iterating would throw
     * ConcurrentModificationException.
     */
    private void removeInvalidEntries(List<PlaylistEntry> entries) {
        if(entries.size() == 0)
            return;
        List<PlaylistEntry> invalidEntries = new ArrayList<PlaylistEntry>();
        for(PlaylistEntry entry : entries) {
            if(!MediaUtils.isRemoteUrl(entry.path)) {
                invalidEntries.add(entry);
            }
        }
        entries.removeAll(invalidEntries);
    }

    /**
     * A null read skips grouping and leaves the entries field null, but code 1 is still posted so
     * the loading state in the view ends.
     */
    private void loadIptvPlaylist() {
        entries = IptvPlaylists.readIptvPlaylist();
        if(entries != null)
            refreshGroups(entries);
        Message message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }

    private void loadPlaylistUrl(final String url) {
        if(MediaUtils.isRemoteUrl(url)) {
            File destination = context.getExternalCacheDir();
            // The cache file name is the last URL segment with ".m3u" added when missing, so a URL
            // ending in "/list" is stored as "list.m3u" and one ending in "/tv.m3u" keeps its
            // name.
            String name = url.substring(url.lastIndexOf("/") + 1);
            if (!name.endsWith(".m3u"))
                name += ".m3u";
            final String cacheFile = MediaUtils.getCanonicalPathSafe(new File(destination, name));
            new FileDownloader(url, cacheFile, new FileDownloader.DownloadListener() {
                @Override
                public void onFinished(boolean result, boolean isCancelled) {
                    if(result) {
                        loadPlaylistFile(cacheFile);
                    }
                    else {
                        // On a failed download the view first gets code 1 (loading done), then
                        // code 3 carrying the URL, which it shows as the title.
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                        message = new Message();
                        message.what = 3;
                        message.obj = url;
                        handler.sendMessage(message);
                    }
                }

                @Override
                public void onProgress(long current, long total) {

                }

                @Override
                public void onFileReady(String filePath, boolean isRtSP) {

                }
            });
        }
        else {
            loadPlaylistFile(url);
        }
    }

    /**
     * Assigning to the parameter keeps the hidden-entry filtering local, so the entries field
     * still holds the unfiltered list. The returned count is taken after hiding, and the view
     * receives only the groups allowed by the current selection.
     */
    private int refreshGroups(List<PlaylistEntry> entries) {
        entries = removeHiddenEntries(entries);

        groups = PlaylistGroup.groupEntries(entries);
        groupNames = PlaylistGroup.collectGroupTitles(groups);
        tagGroupStreams(groups);
        List<PlaylistGroup> visibleGroups = filterSelectedGroup(groups);
        if(view != null) {
            view.setPlaylists(visibleGroups);
        }
        return entries.size();
    }

    private void loadPlaylistFile(String file) {
        // A content URI string is read through the context's resolver; anything else is treated as
        // a file path.
        List<PlaylistEntry> loadedEntries = MediaUtils.isContentUriString(file)
                ? M3uPlaylist.readEntries(context, Uri.parse(file)) : M3uPlaylist.readEntriesFromFile(new File(file));
        int playlistSize = 0;
        if(loadedEntries != null && loadedEntries.size() > 0) {
            entries = loadedEntries;
            // Non-remote entries are removed before the silent database save starts, because the
            // task and refreshGroups share this same list.
            removeInvalidEntries(entries);
            startPlaylistTask(entries, IptvPlaylists.iptvFolderName(), false, false);
            playlistSize = refreshGroups(entries);
        }
        // Code 1 ends loading, and code 2 passes the visible entry count, or 0 when nothing was
        // read, to view.setSortMode.
        Message message = new Message();
        message.what = 1;
        handler.sendMessage(message);
        message = new Message();
        message.what = 2;
        message.obj = playlistSize;
        handler.sendMessage(message);
        // Copying the source over the saved playlist lets a later load with no URL use
        // loadIptvPlaylist on the same content.
        if(loadedEntries != null && loadedEntries.size() > 0)
            IptvPlaylists.saveIptvPlaylist(file);
    }

    /**
     * For each backup stream playlist, the method reads its path set and appends "[name]" to the
     * subtitle of every group that has an entry in it. The contains check adds each name once,
     * e.g. "[Fav]". group.subtitle must not be null here.
     */
    private void tagGroupStreams(List<PlaylistGroup> groups) {
        if(groups.size() == 0)
            return;

        List<String> playlists = PlaylistStore.getBackupPlaylistNames(MediaType.STREAM, MediaType.STREAM, false);
        for(String name : playlists) {
            File f = M3uPlaylist.getPlaylistFile(name, false);
            HashSet<String> paths = M3uPlaylist.readPathSet(f);
            for(PlaylistGroup group : groups) {
                if(group.entries != null) {
                    for(PlaylistEntry entry : group.entries) {
                        if (paths.contains(entry.path)) {
                            String label = "["+name+"]";
                            if(!group.subtitle.contains(label))
                                group.subtitle += "["+name+"]";
                        }
                    }
                }
            }
        }
    }

    @Override
    public void showPlaylists(List<PlaylistGroup> groups) {
        // Clearing checked and subtitle first stops tags from being appended a second time by
        // tagGroupStreams.
        for(PlaylistGroup group : groups) {
            group.checked = false;
            group.subtitle = "";
        }

        tagGroupStreams(groups);
        view.setPlaylists(groups);
    }

    @Override
    public void updateItems(List<PlaylistEntry> entries, String filePath, boolean showOSD) {
        PlaylistTask task = new PlaylistTask(entries, filePath, true, showOSD);
        task.execute();
    }

    @Override
    public List<String> getNames() {
        return groupNames;
    }

    @Override
    public void playAll(List<PlaylistGroup> groups, int pos) {
        if (groups != null) {
            if (groups.size() > 0) {
                if(groups.size() == 1) {
                    playItem(groups.get(0));
                }
                else {
                    Intent intent = PlayerIntents.createIntent(context, MediaType.STREAM);
                    Bundle bundle = new Bundle();
                    File destination = context.getExternalCacheDir();
                    File file = new File(destination, "_tempplaylist.m3u");
                    M3uPlaylist.writePlaylist(file, PlaylistGroup.flattenEntries(groups));
                    bundle.putString("fileName", UrlParams.appendPlayParams(file.getAbsolutePath(), pos, 0, null));
                    bundle.putBoolean("player.isIPTV", true);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void openFile(String path, MediaType type, MediaType startType, boolean execute) {
        controller.updateMediaType(path, type, startType, execute);
    }

    @Override
    public void playItem(PlaylistGroup item) {
        Intent intent = PlayerIntents.createIntent(context, MediaType.STREAM);
        Bundle bundle = new Bundle();
        String playPath = "";
        if(item.entries.size() == 1) {
            playPath = UrlParams.appendPlayParams(item.entries.get(0).path, 0, 0, item.getTitle());
        }
        else {
            File destination = context.getExternalCacheDir();
            File file = new File(destination, "_tempplaylist.m3u");
            M3uPlaylist.writePlaylist(file, item.entries);
            playPath = UrlParams.appendPlayParams(file.getAbsolutePath(), 0, 0, null);
        }
        bundle.putString("fileName", playPath);
        bundle.putBoolean("player.isIPTV", true);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Runs on the main looper so view calls happen on the UI thread. Code 0 shows progress text,
     * code 1 ends loading, code 2 passes a count and code 3 shows a title string.
     */
    private android.os.Handler handler = new android.os.Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if(view != null) {
                if (message.what == 0) {
                    if (view != null)
                        view.renameItem(0, (String) message.obj);
                } else if (message.what == 1) {
                    // This pause blocks the main thread for 500 ms before the loading-done update.
                    SystemClock.sleep(500);
                    if (view != null)
                        view.renameItem(1, null);
                } else if (message.what == 2) {
                    if (view != null)
                        view.setSortMode((Integer)message.obj);
                } else if (message.what == 3) {
                    if (view!= null)
                        view.showTitle((String)message.obj);
                }
            }
        }
    };

    @Override
    public void showError(String url) {
        playlistUrl = url;

        //Notify user that playlist is being loaded.
        {
            Message message = new Message();
            message.what = 0;
            message.obj = context.getString(R.string.loadingplaylist);
            handler.sendMessage(message);
        }


        // loadHandler is bound to the looper of the thread that built this presenter (the page's
        // main thread), and the load runs there.
        loadHandler.postDelayed(
                new Runnable() {
                    public void run() {
                        if (playlistUrl == null || playlistUrl.isEmpty())
                            loadIptvPlaylist();
                        else
                            loadPlaylistUrl(playlistUrl);
                    }
                },
                200);

    }

    @Override
    public void showMessage(String url) {
        playlistUrl = url;
    }

    @Override
    public String getTitle() {
        return selectedGroup;
    }

    @Override
    public void start() {
        showError(playlistUrl);
    }

    @Override
    public void stop() {
        // Drops messages on the main-looper handler and the delayed load queued by showError.
        handler.removeCallbacksAndMessages(null);
        loadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void showEmpty() {
        List<PlaylistGroup> visibleGroups = filterSelectedGroup(groups);
        view.setPlaylists(visibleGroups);
    }

    @Override
    public void setTitle(String group) {
        if(isAllGroups(group)) {
            selectedGroup = null;
        }
        else
            selectedGroup = group;
    }
}
