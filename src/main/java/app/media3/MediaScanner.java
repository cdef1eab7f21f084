package app.media3;

import android.content.Context;

import app.media.MediaType;
import app.media.MediaUtils;
import app.media.PrefUtils;

import com.dalbefen.ffplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScanner {

    /** Interface for scanning progress callback
      */
    public interface ScanListener {
        void onPathStart(String path);
        void onFileFound(File file, MediaType type);
        void onFolderDone(File folder, int filesCount);
        void onPathDone(String path);
        void onFinished();
    }

    private static int MAX_DEPTH = 8;

    /** Scan for files in path(s) of a specific type
     * @param paths folders to scan
     * @param type file type
     * @param recursive deeper levels
     * @param listener callback interface
     */
    public static void scan(Context context, List<String> paths, MediaType type, boolean recursive, ScanListener listener) {
        // Always ends with onFinished, even when paths is null or none of them exist. The listener
        // must not be null.
        List<String> finalPaths = new ArrayList<>();

        // Add only existing folders to scan list
        if (paths != null && paths.size() > 0) {
            for (String path : paths) {
                File file = new File(path);
                if (MediaUtils.existsSafe(file)) {
                    finalPaths.add(path);
                }
            }
        }

        if (finalPaths.size() >0) {
            for (String path : finalPaths) {
                File file = new File(path);
                listener.onPathStart(path);
                // Root folders start at depth 1.
                scanDirectory(context, type, recursive, file, 1, listener);
                listener.onPathDone(path);
            }
        }

        listener.onFinished();
    }

    private static void scanDirectory(Context context, MediaType type, boolean recursive, File dir, int depth, ScanListener listener){
        // Determine whether folders tagged as no-media are scanned anyway
        boolean ignorenomediaDir = PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_general_ignorenomediatag), true);

        // The preference is read again at every folder level. Its default of true means folders
        // tagged no-media are scanned unless the user turns this off.
        if (ignorenomediaDir == false){
            if (MediaUtils.isNoMediaDirectory(dir)) return;
        }

        if (MediaUtils.isScannableDirectory(dir)) {
            // Counts only direct files of this folder. Subfolders report their own onFolderDone
            // first, and their files are not added here.
            int filesCount = 0;
            File[] files = dir.listFiles();
            if(files != null) {
                // With recursive off, subfolders fall through to the visible-file branch and are
                // reported only if their path maps to a media type.
                for(File file : files) {
                    // Recursive directories
                    if (MediaUtils.isDirectorySafe(file) && recursive) {
                        // With MAX_DEPTH 8, folders down to depth 8 are scanned, but folders at
                        // depth 8 are not entered.
                        if (depth < MAX_DEPTH)
                            scanDirectory(context, type, recursive, file, depth + 1, listener);
                    }
                    // Directory contents, ignore hidden files
                    else if (MediaUtils.isVisibleFile(file)) {
                        // Notify only desired file types to scanner listener
                        String path = MediaUtils.getCanonicalPathSafe(file);
                        MediaType fileType = MediaUtils.getPathMediaType(path);
                        // Other media types are never reported, even when type is ANY.
                        if (fileType == MediaType.AUDIO || fileType == MediaType.VIDEO || fileType == MediaType.IMAGE) {
                            if (type == fileType || type==MediaType.ANY) {
                                listener.onFileFound(file, fileType);
                                filesCount++;
                            }
                        }
                    }
                }
            }

            // Notify current folder when it contains found files
            if (filesCount > 0)
                listener.onFolderDone(dir, filesCount);
        }
    }

}
