// Stand-in for com.giphy.sdk.core.network.api.GPHApiClient of the GIPHY core SDK 1.0.2: answers from the GIF files of the folder named by the system property "giphy.folder" (or env GIPHY_FOLDER).
package com.giphy.sdk.core.network.api;

import android.os.Handler;
import android.os.Looper;

import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Images;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.Pagination;
import com.giphy.sdk.core.models.enums.LangType;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.network.response.ListMediaResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class GPHApiClient implements GPHApi {
    public static final String FOLDER_PROPERTY = "giphy.folder";
    private static final int DEFAULT_LIMIT = 25;
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The API key is ignored in this stub, unlike the real client, which sends it with each
     * request to the GIPHY API.
     */
    public GPHApiClient(String apiKey) {
    }

    @Override
    public Future search(String searchQuery, MediaType type, Integer limit, Integer offset,
                         RatingType rating, LangType lang,
                         CompletionHandler<ListMediaResponse> completionHandler) {
        // Media type, rating and language are ignored here; the real search sends them to GIPHY,
        // while this one only matches GIF file names.
        return query(searchQuery, limit, offset, completionHandler);
    }

    @Override
    public Future trending(MediaType type, Integer limit, Integer offset, RatingType rating,
                           CompletionHandler<ListMediaResponse> completionHandler) {
        return query(null, limit, offset, completionHandler);
    }

    private Future query(final String searchQuery, final Integer limit, final Integer offset,
                         final CompletionHandler<ListMediaResponse> completionHandler) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return executor.submit(new Callable<ListMediaResponse>() {
            @Override
            public ListMediaResponse call() {
                ListMediaResponse result = null;
                Throwable error = null;
                try {
                    result = listPage(searchQuery, limit, offset);
                } catch (Throwable e) {
                    error = e;
                }
                final ListMediaResponse r = result;
                final Throwable t = error;
                // Like the SDK, the handler is called on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        completionHandler.onComplete(r, t);
                    }
                });
                return result;
            }
        });
    }

    private static File folder() throws IOException {
        String path = System.getProperty(FOLDER_PROPERTY);
        if (path == null || path.isEmpty()) path = System.getenv("GIPHY_FOLDER");
        if (path == null || path.isEmpty()) {
            // With no folder set, every query fails and the handler gets a null result with this
            // IOException, where the real client would query the network.
            throw new IOException("No GIF folder set (system property " + FOLDER_PROPERTY + ")");
        }
        File dir = new File(path);
        if (!dir.isDirectory()) throw new IOException("Not a folder: " + path);
        return dir;
    }

    // The GIF files whose names hold every word of the query (all of them without a query),
    // in name order, cut to the page that limit and offset ask for.
    private static ListMediaResponse listPage(String searchQuery, Integer limit, Integer offset)
            throws IOException {
        File[] files = folder().listFiles();
        if (files == null) throw new IOException("Cannot list the GIF folder");
        Arrays.sort(files);
        String[] words = searchQuery == null ? new String[0]
                : searchQuery.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<File> matches = new ArrayList<>();
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (!file.isFile() || !name.endsWith(".gif")) continue;
            boolean all = true;
            for (String word : words) {
                if (!word.isEmpty() && !name.contains(word)) {
                    all = false;
                    break;
                }
            }
            if (all) matches.add(file);
        }
        int start = offset == null ? 0 : Math.max(0, offset);
        int count = limit == null ? DEFAULT_LIMIT : Math.max(0, limit);
        int end = Math.min(matches.size(), start + count);
        List<Media> data = new ArrayList<>();
        for (int i = start; i < end; i++) {
            data.add(toMedia(matches.get(i)));
        }
        return new ListMediaResponse(data, new Pagination(matches.size(), data.size(), start));
    }

    private static Media toMedia(File gif) throws IOException {
        String name = gif.getName();
        String baseName = name.substring(0, name.length() - ".gif".length());
        File mp4 = new File(gif.getParentFile(), baseName + ".mp4");
        String gifUrl = "file://" + gif.getAbsolutePath();
        // Without a clip beside it, the GIF itself stands for the MP4 (the video player plays GIFs).
        String mp4Url = mp4.isFile() ? "file://" + mp4.getAbsolutePath() : gifUrl;
        int[] size = readGifSize(gif);
        Image image = new Image(gifUrl, mp4Url, size[0], size[1], (int) gif.length());
        // One file serves every rendition; there is no still frame and no looping clip.
        Images images = new Images(image, image, image, null, null, null);
        return new Media(baseName, baseName, gifUrl, null, images, null);
    }

    // Logical screen width and height from the GIF header (little-endian, bytes 6 to 9).
    private static int[] readGifSize(File gif) throws IOException {
        byte[] header = new byte[10];
        InputStream in = new FileInputStream(gif);
        try {
            int read = 0;
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                if (n < 0) break;
                read += n;
            }
            if (read < header.length || header[0] != 'G' || header[1] != 'I' || header[2] != 'F') {
                return new int[] {0, 0};
            }
        } finally {
            in.close();
        }
        int width = (header[6] & 0xff) | (header[7] & 0xff) << 8;
        int height = (header[8] & 0xff) | (header[9] & 0xff) << 8;
        return new int[] {width, height};
    }
}
