/*
 * Loads M3U playlists from a local path or a remote URL, downloading remote ones into the external
 * cache first, and hands the grouped entries to FileListPresenter. Playing starts a player
 * activity from PlayerIntents with the target in a "fileName" extra. The media type comes from the
 * group title, then the path, and remote audio from another host becomes STREAM. loadSource sets
 * localPath and remoteUrl, and playFromList reads them, so a playlist must have finished loading
 * before an index is played. stop() nulls context and presenter; most entry points and download
 * callbacks check for null and then do nothing.
 */
package app.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.media.MediaType;
import app.media.MediaUtils;
import app.media.PrefUtils;
import app.media.UrlParams;
import app.media.mapping.FileDownloader;
import app.media.mapping.MediaDownloader;
import app.media2.HistoryNotifierKt;
import app.media2.MediaDatabase;
import app.media2.MediaDatabaseProxy;
import app.media2.StoreProvider;
import app.playlist.M3uPlaylist;
import app.playlist.PlaylistEntry;
import app.playlist.PlaylistGroup;
import com.dalbefen.nxplayer.network.httpserver.ServerConfig;
import com.dalbefen.nxplayer.player.PlayerIntents;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListLauncher implements FileListView {

    private FileListPresenter presenter;
    private Context context;
    /**
     * Path of the playlist file that was loaded, either the local path given or the downloaded
     * copy. playFromList prefers it when it is usable.
     */
    private String localPath;
    /**
     * Set only by loadSource for remote addresses and cleared for local files. localPath is set
     * after that download succeeds, or directly for a local file.
     */
    private String remoteUrl = null;

    FileListLauncher(FileListPresenter fileListPresenter, Context context) {
        this.context = context;
        this.presenter = fileListPresenter;
        presenter.attach(this);
    }


    @Override
    public void start() {}

    /**
     * A group with one entry plays that path directly with the group title. A group with several
     * entries is written to the shared temporary M3U in the cache and starts at position 0.
     */
    private void playItem(PlaylistGroup item) {
        if (context == null) return;
        MediaType mediaType = resolveMediaType(item);
        if (mediaType == MediaType.ANY) {
            mediaType = MediaUtils.getPathMediaType(item.getFirstPath());
        }


        // Remote audio not served by the configured host is played as a stream
        if (mediaType == MediaType.AUDIO && MediaUtils.isRemoteUrl(item.getFirstPath())) {
            String ip = PrefUtils.getString2(context, "remote.ip", "");
            // An empty or missing "remote.ip" preference leaves the type unchanged. Otherwise a
            // path that does not contain that value is played as STREAM.
            if (ip != null && !ip.isEmpty() && !item.getFirstPath().contains(ip)) mediaType = MediaType.STREAM;
        }
        Intent player = PlayerIntents.createIntent(context, mediaType);

        Bundle bundle = new Bundle();

        String inputFile;

        if (item.entries.size() == 1) {
            inputFile = item.entries.get(0).path;
            inputFile = UrlParams.appendPlayParams(inputFile, 0, 0, item.getTitle());
        }
        else {
            File backupFile = context.getExternalCacheDir();
            backupFile = new File(backupFile, "_tempplaylist.m3u");
            M3uPlaylist.writePlaylist(backupFile, item.entries);
            inputFile = UrlParams.appendPlayParams(backupFile.getAbsolutePath(), 0, 0, null);
        }


        try {
            bundle.putString("fileName", inputFile);
        } catch (Exception e) {
            e.printStackTrace();
        }


        player.putExtras(bundle);
        context.startActivity(player);
    }

    /**
     * Starts the player on the given file with no play parameters added.
     */
    private void launchPlayer(String filename, MediaType mediaType) {
        if (context == null) return;
        Intent player = PlayerIntents.createIntent(context, mediaType);

        Bundle bundle = new Bundle();

        try {
            bundle.putString("fileName", filename);
        } catch (Exception e) {
            e.printStackTrace();
        }

        player.putExtras(bundle);
        context.startActivity(player);
    }

    // downloads a remote m3u playlist, then plays it
    private void downloadThenPlay(final PlaylistGroup item) {
        if (context == null) return;
        final String fileName = item.getFirstPath();
        // Only remote M3U paths are handled here. play() routes only remote M3U groups to this
        // method.
        if (MediaUtils.isM3uPlaylist(fileName) && MediaUtils.isRemoteUrl(fileName)) {
            File targetFolder = context.getExternalCacheDir();

            final MediaType mediaType = resolveMediaType(item);
                // The last path segment names the cached copy; for example, a path ending in
                // "/lists/a.m3u" is saved as "a.m3u".
                String title = fileName.substring(fileName.lastIndexOf("/") + 1);
                final String targetFile = MediaUtils.getCanonicalPathSafe(new File(targetFolder, title));

                // Spaces in the URL are sent as %20.
                FileDownloader downloader = new FileDownloader(fileName.replace(" ","%20"), targetFile, new FileDownloader.DownloadListener() {
                    @Override
                    public void onProgress(long current, long fileSize) {
                    }

                    @Override
                    public void onFinished(boolean success, boolean isOfflineData) {
                        // After a successful download the cached file is played with the type
                        // resolved from the group. A failed download gives no feedback.
                        if (success) {
                            launchPlayer(targetFile, mediaType);
                        }
                    }

                    @Override
                    public void onFileReady(String fileName, boolean isExist) {
                    }
                });
            }
    }

    /**
     * Reads the entries, groups them with PlaylistGroup.groupEntries and hands the groups to the
     * presenter, if one is still attached.
     */
    private void loadPlaylistFile(String fileName) {
        List<PlaylistEntry> entries = M3uPlaylist.readEntriesFromFile(new File(fileName));
        List<PlaylistGroup> data = PlaylistGroup.groupEntries(entries);
        if (presenter != null) presenter.setPlaylist(data);
    }

    private void fetchMetadata() {
        if (context != null) {
            // Calls deleteItems on the download directory for every media type, and sends each
            // history event to HistoryNotifierKt through the listener. Nothing happens without a
            // context.
            final MediaDatabaseProxy mediaDatabaseProxy = StoreProvider.getStore(context.getApplicationContext());

            List<String> folders = new ArrayList<>();
            folders.add(MediaDownloader.Companion.getDownloadDirectory());

            MediaDatabase.HistoryListener lst = new MediaDatabase.HistoryListener() {
                @Override
                public void onHistoryStart() {
                    HistoryNotifierKt.notifyHistoryStart(this);
                }

                @Override
                public void onHistoryStop() {
                    HistoryNotifierKt.notifyHistoryStop(this);
                }

                @Override
                public void onHistoryChange(int newItems) {
                    HistoryNotifierKt.notifyHistoryProgress(this, newItems);
                }

                @Override
                public void onHistoryItem(MediaType mediaType, int itemType) {
                    HistoryNotifierKt.notifyHistoryChanged(this, mediaType, itemType);
                }
            };

            mediaDatabaseProxy.deleteItems(folders, MediaType.ANY, false, lst);
        }
    }

    /**
     * A non-empty group title is parsed first. If that gives ANY, the first entry's path decides,
     * so the group needs at least one entry.
     */
    private MediaType resolveMediaType(PlaylistGroup item) {
        MediaType mediaType = MediaType.ANY;
        if (item.groupTitle != null && !item.groupTitle.isEmpty()) {
            mediaType = ServerConfig.Companion.parseMediaType(item.groupTitle);
        }
        if (mediaType == MediaType.ANY) {
            mediaType = MediaUtils.resolvePathMediaType(item.entries.get(0).path);
        }
        return mediaType;
    }

    @Override
    public void stop() {
        // After this, pending download callbacks and delayed loads see null fields and do nothing.
        presenter = null;
        context = null;
    }


    // Receives direct file OR URL Address
    private void loadSource(String url) {
        if (context == null) return;
        // For remote addresses, remoteUrl is recorded at once, while localPath changes only after
        // a successful download.
        if (MediaUtils.isRemoteUrl(url)) {
            remoteUrl = url;
            File targetFolder = context.getExternalCacheDir();
            String title = url.substring(url.lastIndexOf("/") + 1);
            final String targetFile = MediaUtils.getCanonicalPathSafe(new File(targetFolder, title));


            FileDownloader downloader = new FileDownloader(url.replace(" ","%20"), targetFile, new FileDownloader.DownloadListener() {
                @Override
                public void onProgress(long current, long fileSize) {
                }

                @Override
                public void onFinished(boolean success, boolean isOfflineData) {
                    if (success) {
                        // The playlist is handed over before localPath is set, so playFromList
                        // works only once the download has completed.
                        loadPlaylistFile(targetFile);
                        localPath = targetFile;
                    }
                    else {
                        if (presenter != null) {
                            // On failure the presenter gets an empty list and the downloader's
                            // offline flag.
                            presenter.setPlaylist(new ArrayList<PlaylistGroup>());
                            presenter.setRemote(isOfflineData);
                        }
                    }
                }

                @Override
                public void onFileReady(String fileName, boolean isExist) {
                }
            });
        }
        else {
            // Clearing remoteUrl makes playFromList use this local path.
            remoteUrl = null;
            localPath = url;
            loadPlaylistFile(url);
        }

    }

    @Override
    public void playFromList(List<PlaylistGroup> items, int pos) {
        // pos is not range-checked; it must be a valid index into items.
        if (context != null && items != null && !items.isEmpty()) {
            MediaType mediaType = resolveMediaType(items.get(pos));
            if (mediaType == MediaType.ANY) {
                mediaType = MediaUtils.getPathMediaType(items.get(pos).getFirstPath());
            }

            // Remote audio not served by the configured host is played as a stream
            if (mediaType == MediaType.AUDIO && MediaUtils.isRemoteUrl(items.get(pos).getFirstPath())) {
                String ip = PrefUtils.getString2(context, "remote.ip", "");
                if (ip != null && !ip.isEmpty() && !items.get(pos).getFirstPath().contains(ip)) mediaType = MediaType.STREAM;
            }

            Intent player = PlayerIntents.createIntent(context, mediaType);

            String fileName;

            // The loaded file is used when there is no remote URL, or when the remote URL counts
            // as a remote playlist and a local copy exists. Otherwise the remote URL is played.
            // For example, with remoteUrl null, a loaded localPath and pos 3, the player gets
            // localPath with start index 3.
            if ((remoteUrl == null || MediaUtils.isRemotePlaylist(remoteUrl)) && localPath != null) {
                fileName = UrlParams.appendPlayParams(localPath, pos, 0, null);
            }
            else {
                fileName = UrlParams.appendPlayParams(remoteUrl, pos, 0, null);
            }

            Bundle bundle = new Bundle();

            try {
                bundle.putString("fileName", fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }


            player.putExtras(bundle);
            context.startActivity(player);
        }
    }



    @Override
    public void play(PlaylistGroup item) {
        // Only a remote M3U is downloaded before playing. Everything else plays straight from its
        // path.
        if (MediaUtils.isM3uPlaylist(item.getFirstPath()) && MediaUtils.isRemoteUrl(item.getFirstPath())) {
            downloadThenPlay(item);
        }
        else {
            playItem(item);
        }
    }

    @Override
    public boolean isDownloaded(PlaylistGroup item) {
        // Checks whether a file exists at the cache path that MediaDownloader maps the group's
        // first path to.
        File targetFile = new File(MediaDownloader.Companion.getLocalPath(item.getFirstPath()));
        return MediaUtils.existsSafe(targetFile);
    }

    @Override
    public void openUrl(final String url) {
        // Loading starts 50 ms later on the calling thread's looper, which must exist.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSource(url);
            }
        },50);

    }

    @Override
    public void download(final PlaylistGroup group) {
        // Unlike the other entry points, this does not check context first. Once finished, it
        // reports the file name to the presenter and then calls fetchMetadata.
        new MediaDownloader(context, group.getFirstPath(), new MediaDownloader.Callback() {
            @Override
            public void onProgress(long current, long total) {
                if (presenter != null) presenter.onProgress(current, total);
            }

            @Override
            public void onFinished(boolean success) {
                if (presenter != null) presenter.onLoaded(success, MediaUtils.getFileName(group.getFirstPath()));
                fetchMetadata();
            }
        });
    }
}
