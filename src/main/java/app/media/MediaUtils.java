/*
 * Static helpers for media files and URIs: sorting paths by extension into audio, video, image,
 * stream or playlist, turning URIs into paths and MIME types, copying and deleting files, and
 * finding storage volumes. Four static codec flags widen the extension sets for wma, wmv/asf, ra
 * and rm/rmvb; detectCodecSupport fills them from the device's decoders or from cached
 * preferences, and until then they stay false. The *Safe wrappers turn exceptions into false or
 * null so callers get a plain answer. The private extension checks use case-sensitive endsWith, so
 * the public callers lowercase the path first.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import app.media2.MediaDatabase;
import app.media2.StoreProvider;

import com.dalbefen.nxplayer.app.App;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class MediaUtils
{
    /**
     * Appended to the external storage root by getAppDirectory when storage is not scoped; its two
     * segments also name the folder that isScannableDirectory skips.
     */
    private static String   appDirectoryName      = "/examplevendor/ffplayer";
    /**
     * The four codec flags are written only by detectCodecSupport and read by the extension
     * checks, so the related extensions count as unknown until detection or cached settings load.
     */
    private static boolean  wmaSupported          = false;      // WMA codec supported
    private static boolean  wmvSupported          = false;      // WMV codec supported
    private static boolean  raSupported           = false;      // RA codec supported
    private static boolean  rvSupported           = false;      // RV codec supported

    /**
     * Keeps the text after the last slash only when that slash lies past index 0: "dir/a.mp3"
     * gives "a.mp3", while "/a.mp3" is returned whole because its only slash is at index 0.
     */
    public static String getFileName(String path)
    {
        return (path.lastIndexOf("/") > 0 ? path.substring(path.lastIndexOf("/")+1) : path);
    }

    /**
     * The file's absolute path, or "" for a null file.
     */
    public static String getFileName(File file)
    {
        return (file != null ? file.getAbsolutePath() : "");
    }

    /**
     * The name without its extension: "song.mp3" gives "song".
     */
    public static String getTitle(String fileName)
    {
        // A dot at index 0 is not taken as an extension separator, so ".nomedia" comes back
        // unchanged.
        return (fileName.lastIndexOf(".") > 0 ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName);
    }

    /**
     * True only for an existing directory that holds an entry named ".nomedia"; a missing path or
     * a plain file gives false.
     */
    public static boolean isNoMediaDirectory(File directory)
    {
        if ((existsSafe(directory)) && (isDirectorySafe(directory)))
        {
            File noMedia = new File(directory.getAbsoluteFile(), ".nomedia");

            if (existsSafe(noMedia)) { return (true); }
        }

       return (false);
    }

    /**
     * Expects a lowercase name. The base list always applies, while ".wma" and ".ra" count only
     * once their codec flags are set.
     */
    private static boolean isAudioFileName(String path)
    {
        if ((path.endsWith(".mp3"))  ||  (path.endsWith(".aac"))  ||  (path.endsWith(".m4a"))   ||
            (path.endsWith(".mid"))  ||  (path.endsWith(".midi"))  ||  (path.endsWith(".mka")) ||
            (path.endsWith(".ogg"))  ||  (path.endsWith(".wav"))  ||  (path.endsWith(".flac")) ||
            (path.endsWith(".amr")))
        {
            return (true);
        }

        if (wmaSupported)
        {
            if (path.endsWith(".wma")) { return (true); }
        }

        if (raSupported)
        {
            if (path.endsWith(".ra")) { return (true); }
        }

        return (false);
    }

    public static boolean isContentUri(Uri uri)
    {
        String scheme = uri.getScheme();

        if (scheme != null) { scheme = scheme.toLowerCase(); }

        return ("content".equals(scheme));
    }

    public static boolean isContentUriString(String uri)
    {
        // A null string gives false. Otherwise this is a case-insensitive prefix test on the raw
        // text, with no parsing.
        return ((uri != null) && (uri.toLowerCase().startsWith("content://")));
    }

    /**
     * Wraps File.isDirectory so that any exception reads as false; isFileSafe, canReadSafe,
     * canWriteSafe and existsSafe follow the same pattern.
     */
    public static boolean isDirectorySafe(File file)
    {
        try
        {
            return (file.isDirectory());
        }
        catch (Exception e)
        {
        }

        return (false);
    }

    public static boolean isFileSafe(File file)
    {
        try
        {
            return (file.isFile());
        }
        catch (Exception e)
        {
        }

        return (false);
    }

    public static boolean isPlayableSource(String uri)
    {
        if (uri.startsWith("#"))
        {
            return (false);
        }

        Uri vu = Uri.parse(uri);
        String scheme = vu.getScheme();

        if (scheme != null)
        {
            return (isNetworkUri(vu) || ("file".equals(scheme)) || ("content".equals(scheme)));
        }

        return (true);
    }

    public static boolean isGifUri(Uri uri)
    {
        return (uriEndsWith(uri, ".gif"));
    }

    public static boolean isGifPath(String path)
    {
        return (endsWithIgnoreCase(path, ".gif"));
    }

    /**
     * True only on API 28 or later, for names ending in ".heic" or ".heif" in any letter case.
     */
    public static boolean isHeicImage(String path)
    {
        return (isHeicPath(path));
    }

    private static boolean isHeicPath(String path)
    {
        return (Build.VERSION.SDK_INT >= 28) && (path != null) && ((path.toLowerCase().endsWith(".heic")) || (path.toLowerCase().endsWith(".heif")));
    }

    /**
     * Needs remote scheme text somewhere in the URL and a final ".m3u"; a ".m3u8" name does not
     * match.
     */
    public static boolean isRemoteM3uPlaylist(String url)
    {
        return ((url != null) && (!url.isEmpty()) && isRemoteUrl(url) && url.toLowerCase().endsWith(".m3u"));
    }

    /**
     * Expects lowercase input. HEIC and HEIF count as images only from API 28, the same gate that
     * isHeicPath uses.
     */
    private static boolean isImagePath(String path)
    {
        return ((path.endsWith(".jpg")) || (path.endsWith(".jpeg")) || (path.endsWith(".bmp")) || (path.endsWith(".webp")) || (path.endsWith(".png")) || (path.endsWith(".gif")))
               || ((Build.VERSION.SDK_INT >= 28) && ((path.endsWith(".heic")) || (path.endsWith(".heif"))));
    }

    /**
     * Covers both ".mkv" and ".webm" names, compared on the uriToPath form in any letter case.
     */
    public static boolean isMatroskaUri(Uri uri)
    {
        return (uriEndsWith(uri, ".mkv") || uriEndsWith(uri, ".webm"));
    }

    public static boolean isM3uPlaylist(String path)
    {
        return ((path != null) && (!path.isEmpty()) && path.toLowerCase().endsWith(".m3u"));
    }

    /**
     * Case-insensitive scheme test for http, https, udp and rtsp; a URI with no scheme gives
     * false.
     */
    public static boolean isNetworkUri(Uri uri)
    {
        String scheme = uri.getScheme();

        if (scheme != null) { scheme = scheme.toLowerCase(); }

        return ("http".equals(scheme) || "https".equals(scheme) || "udp".equals(scheme) || "rtsp".equals(scheme));
    }

    /**
     * Looks for the scheme text anywhere in the string, not only at its start, after lowercasing
     * it.
     */
    public static boolean isRemoteUrl(String url)
    {
        String u = url.toLowerCase();

        return ((u.contains("http:")) || (u.contains("https:")) || (u.contains("udp:")) || (u.contains("rtsp:")));
    }

    public static boolean isRemotePlaylist(String url)
    {
        return (isRemoteUrl(url) && isM3uPlaylist(url));
    }

    /**
     * Any exception while converting or comparing becomes false; a null path also gives false
     * through endsWithIgnoreCase.
     */
    private static boolean uriEndsWith(Uri uri, String suffix)
    {
        try
        {
            return endsWithIgnoreCase(uriToPath(uri), suffix);
        }
        catch (Exception e)
        {
        }

        return (false);
    }

    private static boolean endsWithIgnoreCase(String path, String suffix)
    {
        return ((path != null) && (path.toLowerCase().endsWith(suffix)));
    }

    /**
     * A scannable directory is readable, has no leading dot in its name and is not the app's own
     * folder. An exception from the file checks leaves the result false.
     */
    public static boolean isScannableDirectory(File file)
    {
        boolean isDirectory = false;
        String name = file.getName().toLowerCase();

        try
        {
            isDirectory = ((!name.startsWith(".")) && (file.isDirectory()) && (file.canRead()));
        }
        catch (Exception e)
        {
        }

        // Skip the app's own directory
        if ((isDirectory) && (name.equals("ffplayer")))
        {
            // The folder is skipped only when its parent's name matches the first segment of
            // appDirectoryName; a folder of that name with no parent stays scannable.
            File parent = file.getParentFile();

            isDirectory =  ((parent == null) || (!parent.getName().equals("examplevendor")));
        }

        return (isDirectory);
    }

    /**
     * Scannable directories and visible ".m3u" files count as media at once. Any other file must
     * be visible and have an audio, video or image extension, so a stream URL or an unknown
     * extension gives false.
     */
    public static boolean isMediaUri(Uri uri)
    {
        String path             = uriToPath(uri);
        File file               = new File(path);
        boolean isMediaFile     = false;

        isMediaFile = isScannableDirectory(file) || isPlaylistUri(uri);

        if ((!isMediaFile) && (isVisibleFile(file)))
        {
            MediaType mediaType = getPathMediaType(path);

            switch (mediaType)
            {
                case VIDEO :
                case AUDIO :
                case IMAGE :
                {
                    isMediaFile = true;

                    break;
                }

                default :
                {
                    break;
                }
            }
        }

        return (isMediaFile);
    }

    /**
     * Visible means a readable regular file whose name does not start with a dot: "a.mp3"
     * qualifies, ".hidden.mp3" does not.
     */
    public static boolean isVisibleFile(File file)
    {
        boolean isVisibleFile = false;
        String name = file.getName().toLowerCase();

        try
        {
            isVisibleFile   = ((!name.startsWith(".")) && (file.isFile()) && (file.canRead()));
        }
        catch (Exception e)
        {
        }

        return (isVisibleFile);
    }

    /**
     * Used to filter volume paths. The path must be an existing directory, and it must also be
     * readable only when TimeUtils.isScopedStorage() is false.
     */
    private static boolean isUsableStorage(File file)
    {
        boolean isOk = false;

        try
        {
            if ((existsSafe(file)) && (isDirectorySafe(file)))
            {
                isOk = (TimeUtils.isScopedStorage() || (canReadSafe(file)));
            }
        }
        catch (Exception e)
        {
        }

        return (isOk);
    }

    /**
     * Requires an existing visible file, so an ".m3u" URL or a missing file gives false; the name
     * check ignores letter case.
     */
    public static boolean isPlaylistUri(Uri uri)
    {
        File file = new File(uriToPath(uri));

        if (isVisibleFile(file))
        {
            return (isM3uPlaylist(file.getName()));
        }
        else
        {
            return (false);
        }
    }

    /**
     * Returns null for a missing path, a non-directory or an exception, and otherwise hands back
     * File.listFiles. Callers treat null as nothing to list.
     */
    private static File[] listFilesSafe(File directory)
    {
        try
        {
            return (existsSafe(directory) && isDirectorySafe(directory) ? directory.listFiles() : null);
        }
        catch (Exception e)
        {
        }

        return (null);
    }

    /**
     * Three routes mark a source as legacy video. An existing local file must first pass
     * isVideoFileName, and then its wmv/asf and rm/rmvb matches depend on the codec flags. Any
     * HEIC or HEIF name counts on API 28 or later. A network URI counts when it uses rtsp, when
     * its text holds a flagged wmv, asf or wma name or an avi name, or when it ends in a flagged
     * rm or rmvb.
     */
    public static boolean isLegacyVideoUri(Uri uri)
    {
        File file = new File(uriToPath(uri));

        if (isVideoFileUri(uri))
        {
            String fileName = file.getName().toLowerCase();

            return (((wmvSupported)  && ((fileName.endsWith(".wmv")) || (fileName.endsWith(".asf"))))  ||
                    (fileName.endsWith(".avi"))  ||
                    ((rvSupported)  && ((fileName.endsWith(".rm")) || (fileName.endsWith(".rmvb"))))
                   );
        }
        else if (isHeicPath(uri.toString()))
        {
            return (true);
        }
        else if (isNetworkUri(uri))
        {
            String scheme       = uri.getScheme();
            String fileName     = uri.toString().toLowerCase();

            return (("rtsp".equals(scheme))
                    ||  (((wmvSupported)  && ((fileName.contains(".wmv"))  ||  (fileName.contains(".asf"))  ||  (fileName.contains(".wma")))))
                    ||  (fileName.contains(".avi"))
                    ||  (((rvSupported)  && ((fileName.endsWith(".rm"))  ||  (fileName.endsWith(".rmvb"))))));
        }

        return (false);
    }

    /**
     * Both arguments are taken as plain file system paths. The whole file is copied from position
     * 0 with repeated transferTo calls. A source that is not an existing regular file gives false.
     */
    public static boolean copyFile(String uriSource, String uriTarget)
    {
        FileInputStream is = null;
        FileOutputStream os = null;

        try
        {
            File source = new File(uriSource);
            File target = new File(uriTarget);

            // A missing source or a directory skips the copy and returns false. FileOutputStream
            // truncates an existing target and writes over it.
            if ((existsSafe(source)) && (isFileSafe(source)))
            {
                is = new FileInputStream(source);
                os = new FileOutputStream(target);

                FileChannel iC = is.getChannel();
                FileChannel oC = os.getChannel();

                transferAll(iC, oC);

                is.close();
                os.close();

                return (true);
            }
        }
        catch (Exception e)
        {
            // On an exception both streams are closed quietly and the method falls through to
            // return false.
            e.printStackTrace();

            closeSafe(is);
            closeSafe(os);
        }

        return (false);
    }

    /**
     * Only existing regular files qualify, and they are matched by their lowercased name.
     */
    private static boolean isVideoFileUri(Uri uri)
    {
        File file = new File(uriToPath(uri));

        if (isFileSafe(file))
        {
            String fileName = file.getName().toLowerCase();

            return (isVideoFileName(fileName));
        }
        else
        {
            return (false);
        }
    }

    /**
     * Copies the files into a directory that must not exist beforehand. With emptyDirectory set,
     * an existing directory is deleted first, and if it is still there the call returns false. The
     * new directory gets a ".nomedia" marker. Entries that are missing or not regular files are
     * skipped but still reported: three files give onMoved(1,3), (2,3), (3,3). Any exception while
     * copying removes the whole directory and returns false.
     */
    public static boolean copyFilesToDirectory(List<String> files, String uriDirectory, MediaDatabase.MoveListener progressListener, boolean emptyDirectory)
    {
        File directory = new File(uriDirectory);

        if ((emptyDirectory) && (existsSafe(directory)))
        {
            deleteRecursive(uriDirectory);
        }

        if (existsSafe(directory))
        {
            return (false);
        }

        try
        {
            directory.mkdirs();
        }
        catch (SecurityException e)
        {
            return (false);
        }

        // The marker tells media scanners to skip the folder. A failure to create it is ignored
        // and copying goes on.
        File nomedia = new File(directory, ".nomedia");

        try
        {
            nomedia.createNewFile();
        }
        catch (Exception e)
        {
        }

        FileInputStream is = null;
        FileOutputStream os = null;

        try
        {
            for (int i = 0; i < files.size(); i++)
            {
                File source = new File(files.get(i));
                // The target keeps the source's file name, so two sources with the same name from
                // different folders map to one target, and the later copy replaces the earlier.
                File target = new File(directory, source.getName());

                if ((existsSafe(source)) && (isFileSafe(source)))
                {
                    is = new FileInputStream(source);
                    os = new FileOutputStream(target);

                    FileChannel iC = is.getChannel();
                    FileChannel oC = os.getChannel();

                    transferAll(iC, oC);

                    is.close();
                    os.close();
                }

                if (progressListener != null)
                {
                    progressListener.onMoved(i+1, files.size());
                }
            }

            return (true);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            closeSafe(is);
            closeSafe(os);

            // Removes everything copied so far, so a failed run leaves no partial directory
            // behind.
            deleteRecursive(uriDirectory);
        }

        return (false);
    }

    /**
     * Expects lowercase names. The base set is fixed; wmv/asf and rm/rmvb are added only when
     * their codec flags are set.
     */
    private static boolean isVideoFileName(String path)
    {
        if ((path.endsWith(".mp4")) || (path.endsWith(".3gp")) || (path.endsWith(".3gpp")) ||
            (path.endsWith(".3g2")) || (path.endsWith(".3gpp2")) ||(path.endsWith(".webm")) ||
            (path.endsWith(".mkv")) || (path.endsWith(".flv")) ||
            (path.endsWith(".mpeg")) || (path.endsWith(".mpg")) || (path.endsWith(".mov")) ||
            (path.endsWith(".ts")) || (path.endsWith(".trp")))
        {
            return (true);
        }

        if (wmvSupported)
        {
            if ((path.endsWith(".wmv")) || (path.endsWith(".asf"))) { return (true); }
        }

        if (rvSupported)
        {
            if ((path.endsWith(".rm")) || (path.endsWith(".rmvb"))) { return (true); }
        }

        return (false);
    }

    /**
     * Deletes only a file that exists and is writable, and returns File.delete's result; otherwise
     * it returns false without trying.
     */
    public static boolean deleteIfWritable(File file)
    {
        if ((file.exists()) && (file.canWrite()))
        {
            return (file.delete());
        }
        else
        {
            return (false);
        }
    }

    /**
     * Depth first: children go before their parent because File.delete fails on a non-empty
     * directory. A plain file has no listing and is deleted directly, and a failed delete is not
     * reported.
     */
    public static void deleteRecursive(String dir)
    {
        File f          = new File(dir);
        File childs[]   = listFilesSafe(f);

        if (childs != null)
        {
            for (File child : childs)
            {
                deleteRecursive(child.getAbsolutePath());
            }
        }

        f.delete();
    }

    /**
     * Fills the four codec flags. Unless forced, a stored detection marker makes it reload the
     * cached flags from preferences. Otherwise it sets the marker first, clears the flags and
     * walks every decoder, matching its MIME types by substring and storing each hit both in a
     * flag and in preferences. A wmv or VC-1 decoder also turns on wma, and a realvideo or "/rm"
     * decoder also turns on ra. An exception ends the scan and keeps what was found so far.
     */
    public static void detectCodecSupport(Context context, boolean forceDetection)
    {
        // Get the media extension settings
        if ((!forceDetection) && (PrefUtils.getBoolean2(context, "mediaextension.detected", false)))
        {
            wmaSupported        = PrefUtils.getBoolean2(context, "mediaextension.wma", false);
            wmvSupported        = PrefUtils.getBoolean2(context, "mediaextension.wmv", false);
            raSupported         = PrefUtils.getBoolean2(context, "mediaextension.ra", false);
            rvSupported         = PrefUtils.getBoolean2(context, "mediaextension.rv", false);
        }
        else
        {
            // Detect media extension settings
            PrefUtils.putBoolean(context, "mediaextension.detected", true);

            wmvSupported        = false;
            wmaSupported        = false;
            MediaUtils.raSupported = false;
            MediaUtils.rvSupported = false;

            try
            {
                int         codecCount = 0;
                MediaCodecInfo[] codecs = new MediaCodecInfo[0];

                // Before API 21 codecs are read by index through the static MediaCodecList
                // methods. From API 21 the ALL_CODECS instance list is used, and the loop below
                // picks its source per index the same way.
                if (Build.VERSION.SDK_INT < 21)
                {
                    codecCount = MediaCodecList.getCodecCount();
                }
                else
                {
                    codecs = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();

                    codecCount = codecs.length;
                }

                for (int i = 0; i < codecCount; i++)
                {
                    MediaCodecInfo info = Build.VERSION.SDK_INT < 21 ? MediaCodecList.getCodecInfoAt(i) : codecs[i];

                    Log.d("Codec", info.getName());

                    String name = info.getName().toLowerCase();

                    // Only decoders are looked at, and a codec with an empty name or no type list
                    // is passed over.
                    if (!info.isEncoder())
                    {
                        String[] types = info.getSupportedTypes();

                        if ((types != null) && (!name.isEmpty()))
                        {
                            // Check for supported extensions
                            for (String type : types)
                            {
                                if (type.contains("wma"))
                                {
                                    PrefUtils.putBoolean(context, "mediaextension.wma", true);

                                    wmaSupported = true;
                                }
                                else if ((type.contains("wmv")) || (type.contains("vc1")) || (type.contains("vc-1")))
                                {
                                    PrefUtils.putBoolean(context, "mediaextension.wmv", true);
                                    PrefUtils.putBoolean(context, "mediaextension.wma", true);

                                    wmaSupported = true;
                                    wmvSupported = true;
                                }
                                else if (type.contains("realaudio"))
                                {
                                    PrefUtils.putBoolean(context, "mediaextension.ra", true);

                                    MediaUtils.raSupported = true;
                                }
                                else if ((type.contains("realvideo")) || (type.contains("/rm")))
                                {
                                    PrefUtils.putBoolean(context, "mediaextension.ra", true);
                                    PrefUtils.putBoolean(context, "mediaextension.rv", true);

                                    MediaUtils.raSupported = true;
                                    MediaUtils.rvSupported = true;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public static boolean canReadSafe(File file)
    {
        try { return (file.canRead()); } catch (Exception e) { return (false); }
    }

    public static boolean canWriteSafe(File file)
    {
        try { return (file.canWrite()); } catch (Exception e) { return (false); }
    }

    public static boolean existsSafe(File file)
    {
        try { return (file.exists()); } catch (Exception e) { return (false); }
    }

    /**
     * One transferTo call may move fewer bytes than asked, so it is repeated until the whole
     * source is copied.
     */
    private static void transferAll(FileChannel iC, FileChannel oC) throws IOException
    {
        // The loop asks for the remaining bytes each time: for a size of 100, a first call that
        // moves 60 leaves position 60, and the next call asks for 40.
        long size = iC.size();
        long position = 0;

        while (position < size)
        {
            long n = iC.transferTo(position, size - position, oC);

            // Stops when transferTo reports no progress, so the loop cannot spin forever on a
            // channel that moves nothing.
            if (n <= 0) { break; }

            position += n;
        }
    }

    /**
     * Accepts null and drops close errors, so it can run in catch blocks without raising a second
     * exception.
     */
    private static void closeSafe(Closeable c)
    {
        try { if (c != null) { c.close(); } } catch (Exception e) { }
    }

    /**
     * Asks StorageManager for its volume paths by calling getVolumePaths through reflection. It
     * keeps each distinct path that isUsableStorage accepts, and uses findStorageVolumesFallback
     * when none remain, including when the reflection call fails.
     */
    public static List<String> getStorageVolumes(Context context)
    {
        List<String> volumes = new ArrayList();
        StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);

        if (sm != null)
        {
            // Get the path for each storage volume
            String paths[] = null;

            try
            {
                paths = (String[]) sm.getClass().getMethod("getVolumePaths").invoke(sm);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (paths != null)
            {
                for (String path : paths)
                {
                    File file = new File(path);

                    if ((!volumes.contains(path)) && (isUsableStorage(file))) { volumes.add(path); }
                }
            }
        }

        return (volumes.size() == 0 ? findStorageVolumesFallback() : volumes);
    }

    /**
     * Builds the list from /storage entries whose canonical path contains "/sdcard", "/usb" or a
     * hyphen and which can be listed. It then adds the external storage directory and
     * /storage/emulated/0 when they can be listed and are not present yet. Paths are compared and
     * stored in canonical form, so a link and its target appear once.
     */
    private static List<String> findStorageVolumesFallback()
    {
        List<String> potentialPaths = new ArrayList();
        File storage                = new File("/storage");
        File storages[]             = listFilesSafe(storage);

        if (storages != null)
        {
            if (storages.length > 0)
            {
                for (File file : storages)
                {
                    if ((getCanonicalPathSafe(file).toLowerCase().contains("/sdcard")) ||
                            (getCanonicalPathSafe(file).toLowerCase().contains("-")) ||
                            (getCanonicalPathSafe(file).toLowerCase().contains("/usb")))
                    {
                        if (!potentialPaths.contains(getCanonicalPathSafe(file)))
                        {
                            if (listFilesSafe(file) != null)
                            {
                                potentialPaths.add(getCanonicalPathSafe(file));
                            }
                        }
                    }
                }
            }
        }

        File sdcard = Environment.getExternalStorageDirectory();

        if (!potentialPaths.contains(getCanonicalPathSafe(sdcard)))
        {
            if (listFilesSafe(sdcard) != null)
            {
                potentialPaths.add(getCanonicalPathSafe(sdcard));
            }
        }

        sdcard = new File("/storage/emulated/0");

        if ((existsSafe(sdcard)) && (!potentialPaths.contains(getCanonicalPathSafe(sdcard))))
        {
            if (listFilesSafe(sdcard) != null)
            {
                potentialPaths.add(getCanonicalPathSafe(sdcard));
            }
        }

        return (potentialPaths);
    }

    /**
     * Under scoped storage, returns the app's external files directory, or null if that is
     * unavailable. Otherwise it builds appDirectoryName under the external storage root and
     * creates it with a ".nomedia" marker on first use. Creation errors are ignored, and the path
     * is returned either way.
     */
    public static String getAppDirectory()
    {
        if (TimeUtils.isScopedStorage())
        {
            File appFilesDirectory = App.Companion.getApplication().getExternalFilesDir(null);

            return (appFilesDirectory != null ? appFilesDirectory.getAbsolutePath() : null);
        }
        else
        {
            File sdcard = Environment.getExternalStorageDirectory();
            File directory = new File(sdcard.getAbsoluteFile()+appDirectoryName);

            if (!existsSafe(directory))
            {
                try
                {
                    directory.mkdirs();

                    File noMedia = new File(directory, ".nomedia");

                    noMedia.createNewFile();
                }
                catch (Exception e)
                {
                }
            }

            return (directory.getAbsolutePath());
        }
    }

    /**
     * Returns the uriToPath form. The exception is scoped storage with a local file that exists
     * but cannot be read: the path is then looked up in StoreProvider's store, and a found item's
     * getDisplayName value is returned instead. Content and remote sources skip the lookup.
     */
    public static String resolveMediaPath(String filePath)
    {
        String mediaPath = uriToPath(Uri.parse(filePath));

        if (TimeUtils.isScopedStorage() && (!isContentUriString(filePath)) && (!isRemoteUrl(filePath)))
        {
            File mediaFile = new File(mediaPath);

            if (existsSafe(mediaFile) && isFileSafe(mediaFile) && (!canReadSafe(mediaFile)))
            {
                MediaItem item = StoreProvider.getStore(App.Companion.getApplication()).findMediaByPath(mediaPath);

                if (item != null)
                {
                    return (item.getDisplayName());
                }
            }
        }

        return (mediaPath);
    }

    /**
     * Lowercases the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name
     * is returned, so "README" gives "readme". A null file gives null.
     */
    public static String getFileExtension(File file)
    {
        String extension = null;

        if (file != null)
        {
            String name = file.getName();

            extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
        }

        return(extension);
    }

    public static String uriToPath(Uri uri)
    {
        String path;

        if (uri != null)
        {
            String scheme = uri.getScheme();

            if ((!"file".equals(scheme)) && (scheme != null))
            {
                path = uri.toString();

                // Drop the "?nxext=1" suffix
                if (path.contains("?nxext=1"))
                {
                    path = path.substring(0, path.indexOf("?nxext=1"));
                }

                if (isRemoteUrl(path))
                {
                    path = path.replace(" ", "%20");
                }
            }
            else
            {
                path = uri.getPath();
            }
        }
        else
        {
            path = null;
        }

        return(path);
    }

    /**
     * Falls back to the absolute path when resolving the canonical path throws; a null file gives
     * null.
     */
    public static String getCanonicalPathSafe(File file)
    {
        if (file != null)
        {
            try
            {
                return(file.getCanonicalPath());
            }
            catch (Exception e)
            {
                return(file.getAbsolutePath());
            }
        }

        return(null);
    }

    /**
     * The string is parsed as a URI first, so a plain path like "/sdcard/a.mp3" comes back
     * unchanged through the no-scheme branch.
     */
    public static String stringToPath(String source)
    {
        return (uriToPath(Uri.parse(source)));
    }

    /**
     * Only for content URIs, it queries the resolver and reads the first row. It tries the columns
     * "_data", "path", "filename" and "_display_name" in that order, so a path column wins over a
     * bare name when the provider offers one. A failure, a non-content URI or a missing value
     * falls back to uriToPath.
     */
    public static String getDisplayName(Context context, Uri uri)
    {
        String displayName = null;

        if ((context != null) && ("content".equals(uri.getScheme())))
        {
            try
            {
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

                if (( cursor != null ) && (cursor.getCount() > 0))
                {
                    if (cursor.moveToFirst())
                    {
                        int columnIndex = cursor.getColumnIndex("_data");

                        if ( columnIndex < 0 )
                        {
                            columnIndex = cursor.getColumnIndex("path");
                        }

                        if ( columnIndex < 0 )
                        {
                            columnIndex = cursor.getColumnIndex("filename");
                        }

                        if ( columnIndex < 0 )
                        {
                            columnIndex = cursor.getColumnIndex("_display_name");
                        }

                        if ( columnIndex >= 0 )
                        {
                            displayName = cursor.getString(columnIndex);
                        }
                    }
                }

                if ( cursor != null )
                {
                    cursor.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        return( (displayName == null) ? uriToPath(uri) : displayName);
    }

    /**
     * Sums the lengths of entries that are regular files. Missing paths and directories add
     * nothing, and an empty list gives 0.
     */
    public static long getTotalSize(List<String> files)
    {
        long totalSize = 0;

        for (String path : files)
        {
            File file = new File(path);

            if (isFileSafe(file)) { totalSize += file.length(); }
        }

        return (totalSize);
    }

    /**
     * Defaults to IMAGE and asks MediaMetadataRetriever only from API 28. VIDEO is returned only
     * when the has-video key reads "yes"; below API 28, or on any retriever error, the answer
     * stays IMAGE.
     */
    public static MediaType probeMediaType(String uri)
    {
        MediaType type = MediaType.IMAGE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try
            {
                Uri u = Uri.parse(uri);

                retriever.setDataSource(App.Companion.getApplication(), u);

                String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);

                if ((hasVideo != null) && (hasVideo.equals("yes")))
                {
                    type = MediaType.VIDEO;
                }
            }
            catch (Exception e)
            {
                Log.d("db", e.toString());
            }
            finally
            {
                // The retriever is released on every path, including after a failed setDataSource.
                try { retriever.release(); } catch (java.io.IOException e) { }
            }
        }

        return (type);
    }

    public static MediaType getUriMediaType(Uri uri)
    {
        return (getPathMediaType(uriToPath(uri)));
    }

    public static MediaType getPathMediaType(String path)
    {
        MediaType mediaType = MediaType.ANY;

        if ((path != null) && (!path.isEmpty()))
        {
            String file = path.toLowerCase();

            if (isAudioFileName(file))
            {
                mediaType = MediaType.AUDIO;
            }
            else if (isVideoFileName(file))
            {
                mediaType = MediaType.VIDEO;
            }
            else if (isImagePath(file))
            {
                mediaType = MediaType.IMAGE;
            }
            else if (isRemoteUrl(file))
            {
                mediaType = MediaType.STREAM;
            }
        }

        return(mediaType);
    }

    /**
     * Maps the lowercased uriToPath form through getMimeTypeForPath.
     */
    public static String getMimeType(Uri uri)
    {
        return (getMimeTypeForPath(uriToPath(uri).toLowerCase()));
    }

    public static String getMimeTypeForPath(String path)
    {
        String file = path.toLowerCase();

        if (file.contains(".m3u8"))
        {
            return "application/x-mpegURL";
        }
        else if (file.contains(".mpd"))
        {
            return "application/dash+xml";
        }
        else if (file.contains(".ism"))
        {
            return "application/vnd.ms-sstr+xml";
        }
        else if (file.endsWith(".mp4"))
        {
            return "video/mp4";
        }
        else if ((file.endsWith(".3gp")) || (file.endsWith(".3gpp")))
        {
            return "video/3gpp";
        }
        else if ((file.endsWith(".webm")) || (file.endsWith(".mkv")))
        {
            return "video/webm";
        }
        else if ((file.endsWith(".ts")) || (file.endsWith(".trp")))
        {
            return "video/mp2ts";
        }
        else if (file.endsWith(".wmv"))
        {
            return "video/wvc1";
        }
        else if (file.endsWith(".avi"))
        {
            return "video/avi";
        }
        else if ((file.endsWith(".rm")) || (file.endsWith(".rmvb")))
        {
            return ("video/x-pn-realvideo");
        }
        else if (file.endsWith(".mp3"))
        {
            return "audio/mpeg";
        }
        else if (file.endsWith(".wma"))
        {
            return "audio/x-ms-wma";
        }
        else if (file.endsWith(".ra"))
        {
            return "audio/x-pn-realaudio";
        }
        else if (file.endsWith(".wav"))
        {
            return "audio/x-wav";
        }
        else if ((file.endsWith(".mid")) || (file.endsWith(".midi")))
        {
            return "audio/midi";
        }
        else if (file.endsWith(".gif"))
        {
            return "image/gif";
        }
        else if ((file.endsWith(".jpg")) || (file.endsWith(".jpeg")))
        {
            return "image/jpeg";
        }
        else if (file.endsWith(".bmp"))
        {
            return "image/x-ms-bmp";
        }
        else if ((file.endsWith(".heic")) || (file.endsWith(".heif")))
        {
            return "image/heif";
        }
        else if (file.endsWith(".png"))
        {
            return "image/png";
        }
        else if (file.endsWith(".webp"))
        {
            return "image/webp";
        }
        else
        {
            return "application/octet-stream";
        }
    }

    public static MediaType resolveUriMediaType(Uri uri)
    {
        return (resolvePathMediaType(uriToPath(uri)));
    }

    /**
     * Sorts the path the same way as getPathMediaType, then refines the result twice. A local HEIC
     * or HEIF that came out as IMAGE is probed with probeMediaType and may turn into VIDEO. A GIF
     * still marked IMAGE is then treated as VIDEO, so "/sdcard/anim.GIF" goes from IMAGE to VIDEO.
     */
    public static MediaType resolvePathMediaType(String path)
    {
        MediaType mediaType = MediaType.ANY;

        if ((path != null) && (!path.isEmpty()))
        {
            String file = path.toLowerCase();

            if (isAudioFileName(file))
            {
                mediaType = MediaType.AUDIO;
            }
            else if (isVideoFileName(file))
            {
                mediaType = MediaType.VIDEO;
            }
            else if (isImagePath(file))
            {
                mediaType = MediaType.IMAGE;
            }
            else if (isRemoteUrl(file))
            {
                mediaType = MediaType.STREAM;
            }

            // The remote check runs on the original path, so HEIC URLs are never probed; HEIC
            // names reach IMAGE only from API 28 anyway.
            if ((mediaType == MediaType.IMAGE) && (isHeicPath(file)) && (!isRemoteUrl(path)))
            {
                mediaType = probeMediaType(path);
            }

            if ((mediaType == MediaType.IMAGE) && (isGifPath(file)))
            {
                mediaType = MediaType.VIDEO;
            }
        }

        return(mediaType);
    }
}
