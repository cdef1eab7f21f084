package app.remote;

import app.base.Attachable;
import app.playlist.PlaylistGroup;

import java.util.List;

/**
 * Each callback comes from FileListLauncher only while it holds this presenter; it stops once
 * stop() is called.
 */
interface FileListPresenter extends Attachable<FileListView> {

    /**
     * After loading a playlist file
     * @param items the grouped playlist entries
     */
    void setPlaylist(List<PlaylistGroup> items);

    /**
     * While downloading
     * @param current bytes received so far
     * @param total total size
     */
    void onProgress(long current, long total);

    /**
     * After a remote playlist failed to download
     * @param isRemote flag reported by the downloader
     */
    void setRemote(boolean isRemote);

    /**
     * After downloading
     * @param success whether the download succeeded
     * @param message the downloaded file name
     */
    void onLoaded(boolean success, String message);


}
