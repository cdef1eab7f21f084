/*
 * Loads, filters and sorts media items for a LibraryView, and runs scans whose progress reaches
 * the view as messages on a main-looper Handler. All fetching, scanning and deleting goes through
 * the MediaDatabaseProxy. A load stores the current mediaType and browseMode and fetches
 * asynchronously. It then drops missing items, marks the ones the proxy lists for that filter as
 * selected, sorts, shows the list and may start an automatic rescan. Progress listeners post codes
 * to uiHandler instead of calling the view, so the view is updated on the main thread. The
 * constructor registers for playback callbacks and attaches to the view; stop unregisters and
 * clears pending messages.
 */
package app.classification;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.media.MediaType;
import app.media.PrefUtils;
import app.media.TimeUtils;
import app.media.MediaUtils;
import app.media.model.MediaItem;
import app.media2.MediaDatabase;
import app.media2.MediaDatabaseProxy;
import app.media2.PlaybackNotifierKt;
import app.sorting.CategorySort;
import app.sorting.CategoryType;
import app.sorting.SortOrder;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.network.httpserver.command.MediaCategoryManager;

import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LibraryPresenterImpl implements LibraryPresenter, MediaDatabase.PlaybackListener {

    /**
     * Single source for fetches, scans, deletions and the busy check; the presenter also registers
     * on it as a playback listener.
     */
    private MediaDatabaseProxy scanner;
    private Context context;
    private LibraryView view;
    /**
     * Filter of the most recent load; markChecked reads these fields, not loadItems arguments, to
     * ask the proxy for the saved items.
     */
    private MediaType mediaType = MediaType.ANY;
    private CategoryType browseMode = CategoryType.FOLDER;
    // Message codes: 1 = show loading, 2 = empty list, 11/12/13 = progress message of type 0/1/2
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // With no view, every message falls through to the base Handler, so nothing is shown.
            if (view != null) {
                switch (msg.what) {
                    case 1: {
                        view.setLoading(true);
                        break;
                    }
                    case 2: {
                        view.showEmpty();
                        break;
                    }
                    case 11: {
                        view.showMessage(0, (String) msg.obj);
                        break;
                    }
                    case 12: {
                        view.showMessage(1, (String) msg.obj);
                        break;
                    }
                    // Sent when each scan ends. It shows message type 2 with no text.
                    case 13: {
                        view.showMessage(2, null);
                        break;
                    }
                    default:
                        super.handleMessage(msg);
                }
            } else {
                super.handleMessage(msg);
            }
        }
    };

    LibraryPresenterImpl(MediaDatabaseProxy scanner, LibraryView view, Context context) {
        super();
        this.scanner = scanner;
        // Registration happens before the view is attached, so playback callbacks may arrive from
        // construction on; stop removes it.
        scanner.addPlaybackListener(this);
        this.context = context;
        this.view = view;
        this.view.attach(this);
    }

    // Rescans automatically when the last scan is more than a day old
    private void scheduleAutoScan() {
        // Auto scan counts as enabled when the preference was never set. A stored time of -1 means
        // no scan was recorded, so a rescan never starts here until one scan has run.
        if (PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_general_enableautoscan), true)) {
            long lastScanTime = PrefUtils.getLong2(context, "scanning.start_time", -1L);
            // A day is 24*60*60*1000 = 86,400,000 ms. A scan 90,000,000 ms ago qualifies. Math.abs
            // also treats a last time more than a day in the future as stale.
            if (lastScanTime != -1L && Math.abs(System.currentTimeMillis() - lastScanTime) > 24 * 60 * 60 * 1000L) {
                // Both branches return at once if the proxy is busy.
                if (TimeUtils.isScopedStorage()) {
                    scanMediaStore();
                } else {
                    startScan();
                }
            }
        }
    }

    private void removeUnavailable(List<MediaItem> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        MediaItem item;
        // Iterates from the end so removing index i does not shift the indexes still to visit. For
        // example, removing index 3 of 5 leaves 0..2 in place.
        for (int i = list.size() - 1; i >= 0; i--) {
            item = list.get(i);
            if (!item.exists()) {
                list.remove(i);
            }
        }
    }

    private void startFullSearch() {
        // Each listener here maps onHistoryStart to code 13, onHistoryStop to code 11 with the
        // in-progress text, and onHistoryChange to code 12 with the error text.
        scanner.insertHistory(new MediaDatabase.HistoryListener() {

            // Counters hold the latest total reported per type; they are replaced, not summed, so
            // each message can show all three types.
            int audioCount = 0;
            int videoCount = 0;
            int imageCount = 0;

            @Override
            public void onHistoryStart() {
                uiHandler.sendEmptyMessage(13);
            }

            @Override
            public void onHistoryStop() {
                Message msg = new Message();
                msg.what = 11;
                // The text is resolved when the callback runs; handleMessage casts msg.obj back to
                // String.
                msg.obj = context.getString(R.string.searchinprogress);
                uiHandler.sendMessage(msg);
            }

            @Override
            public void onHistoryChange(int totalItems) {
                Message msg = new Message();
                msg.what = 12;
                msg.obj = context.getString(R.string.searcherror);
                uiHandler.sendMessage(msg);
            }

            @Override
            public void onHistoryItem(MediaType type, int totalItems) {
                // A type other than AUDIO, VIDEO or IMAGE changes no counter but still posts a
                // message with the current totals.
                switch (type) {
                    case AUDIO: {
                        audioCount = totalItems;
                        break;
                    }
                    case VIDEO: {
                        videoCount = totalItems;
                        break;
                    }
                    case IMAGE: {
                        imageCount = totalItems;
                        break;
                    }
                    default:
                }
                Message msg = new Message();
                msg.what = 12;
                // After AUDIO 12 then VIDEO 3, the text ends with the localized labels and (12)
                // (3) (0), image still being zero.
                msg.obj = context.getString(R.string.searchinprogress) +
                        context.getString(R.string.audio) + "(" + audioCount + ") " + context.getString(R.string.video) + "(" + videoCount + ") " + context.getString(R.string.image) + "(" + imageCount + ")";
                uiHandler.sendMessage(msg);
            }
        });
    }

    private void loadItems(final MediaType mediaType, final CategoryType browseMode) {
        // The null result is swapped for an empty list, so onItemsLoaded takes its empty branch
        // instead of skipping the view update.
        this.mediaType = mediaType;
        this.browseMode = browseMode;
        scanner.fetchMediaAsync(mediaType, browseMode, new MediaDatabase.ResultCallback() {
            @Override
            public void onResult(List result) {
                if (result == null) {
                    result = new ArrayList<MediaItem>();
                }
                onItemsLoaded(result, mediaType);
            }
        });
    }

    private void scanPaths(List<String> paths, MediaType type, boolean clean) {
        // The clean flag is passed straight to deleteItems: true from scanPath, false from
        // scanFolder.
        scanner.deleteItems(paths, type, clean, new MediaDatabase.HistoryListener() {

            int audioCount = 0;
            int videoCount = 0;
            int imageCount = 0;
            // Kept in a field because the parameter of onHistoryItem is also named type and
            // shadows the outer one.
            MediaType selectedType = type;

            @Override
            public void onHistoryStart() {
                uiHandler.sendEmptyMessage(13);
            }

            @Override
            public void onHistoryStop() {
                Message msg = new Message();
                msg.what = 11;
                msg.obj = context.getString(R.string.searchinprogress);
                uiHandler.sendMessage(msg);
            }

            @Override
            public void onHistoryChange(int totalItems) {
                Message msg = new Message();
                msg.what = 12;
                msg.obj = context.getString(R.string.searcherror);
                uiHandler.sendMessage(msg);
            }

            @Override
            public void onHistoryItem(MediaType type, int totalItems) {
                switch (type) {
                    case AUDIO: {
                        audioCount = totalItems;
                        break;
                    }
                    case VIDEO: {
                        videoCount = totalItems;
                        break;
                    }
                    case IMAGE: {
                        imageCount = totalItems;
                        break;
                    }
                    default:
                }
                Message msg = new Message();
                msg.what = 12;
                // The text follows the requested type, not the reported one. Requesting VIDEO
                // while only AUDIO 5 is reported shows video(0). A type matched by no case leaves
                // msg.obj null.
                switch (selectedType) {
                    case AUDIO: {
                        msg.obj = context.getString(R.string.searchinprogress) +
                                context.getString(R.string.audio) + "(" + audioCount + ")";
                        break;
                    }
                    case VIDEO: {
                        msg.obj = context.getString(R.string.searchinprogress) +
                                context.getString(R.string.video) + "(" + videoCount + ")";
                        break;
                    }
                    case IMAGE: {
                        msg.obj = context.getString(R.string.searchinprogress) +
                                context.getString(R.string.image) + "(" + imageCount + ")";
                        break;
                    }
                    case ANY: {
                        msg.obj = context.getString(R.string.searchinprogress) +
                                context.getString(R.string.audio) + "(" + audioCount + ") " + context.getString(R.string.video) + "(" + videoCount + ") " + context.getString(R.string.image) + "(" + imageCount + ")";
                        break;
                    }
                    default:
                }
                uiHandler.sendMessage(msg);
            }
        });
    }

    private void sortList(List<MediaItem> list) {
        // Sorts in place. The sort key and order preferences are loaded once, when the comparator
        // is built, not per comparison.
        Collections.sort(list, new Comparator<MediaItem>() {

            CategorySort categorySort = CategorySort.Companion.load(context);
            SortOrder sortOrder = SortOrder.Companion.load(context, "categories");

            private int compareCategory(MediaItem o1, MediaItem o2) {
                int result = 1;
                switch (categorySort) {
                    case NAME: {
                        String name1 = o1.getLocalizedTitle(context);
                        String name2 = o2.getLocalizedTitle(context);
                        try {
                            // Locale collation orders titles by language rules; if it throws,
                            // String.compareTo orders by UTF-16 code units and is case-sensitive.
                            result = RuleBasedCollator.getInstance(Locale.getDefault()).compare(name1, name2);
                        } catch (Exception err) {
                            result = name1.compareTo(name2);
                        }
                        break;
                    }
                    default: {
                        // Any sort other than NAME orders by media id and reads titles only on
                        // equal ids. Ids 4 and 9 give -1, and equal ids fall back to lowercase
                        // titles.
                        if (o1.getMediaId() > o2.getMediaId()) {
                            result = 1;
                        } else if (o1.getMediaId() == o2.getMediaId()) {
                            String name1 = o1.getLocalizedTitle(context);
                            String name2 = o2.getLocalizedTitle(context);
                            result = name1.toLowerCase().compareTo(name2.toLowerCase());
                        } else {
                            result = -1;
                        }
                        break;
                    }
                }
                return result;
            }

            @Override
            public int compare(MediaItem o1, MediaItem o2) {
                // Selected items always come first, regardless of sort order
                if (o1.selected && !o2.selected) {
                    return -1;
                } else if (!o1.selected && o2.selected) {
                    return 1;
                } else {
                    // Only INCREASE keeps the order. Any other value negates it, which still maps
                    // ties (0) to 0 and keeps selected items first.
                    if (sortOrder == SortOrder.INCREASE) {
                        return compareCategory(o1, o2);
                    } else {
                        return -compareCategory(o1, o2);
                    }
                }
            }
        });
    }

    private void markChecked(List<MediaItem> list) {
        if (list != null && list.size() > 0) {
            // Selection comes from List.contains, so it depends on MediaItem.equals. A null saved
            // list leaves every flag as it was.
            List<MediaItem> saved = scanner.listItems(mediaType, browseMode);
            if (saved != null) {
                for (MediaItem item : list) {
                    item.selected = saved.contains(item);
                }
            }
        }
    }

    private void onItemsLoaded(List<MediaItem> result, MediaType type) {
        // Missing items are removed before marking and sorting. If all items are missing the list
        // ends empty, yet code 2 is not sent, because the size check runs before removal.
        if (result != null && result.size() > 0) {
            removeUnavailable(result);
            markChecked(result);
            sortList(result);
        } else {
            uiHandler.sendEmptyMessage(2);
        }
        // Called directly, not through uiHandler, so it runs on the thread that delivered
        // onResult, with the empty list in the empty case.
        view.showItems(result);
        // Every load, empty or not, ends by checking whether an automatic rescan is due.
        scheduleAutoScan();
    }

    @Override
    public void startScan() {
        if (isScanning()) {
            return;
        }
        long current = System.currentTimeMillis();
        // This time is what scheduleAutoScan later measures the one-day interval from.
        PrefUtils.putLong(context, "scanning.start_time", current);
        startFullSearch();
    }

    @Override
    public void onPlaylistChanged(MediaItem item) {
        // Clears loading on the view directly, while onShuffleChanged goes through uiHandler.
        view.setLoading(false);
    }

    @Override
    public void onShuffleChanged(boolean value) {
        // Only true posts code 1; false sends nothing and leaves the loading state as it is.
        if (value) {
            uiHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void scanMediaStore() {
        // Unlike startScan, this path does not write scanning.start_time.
        if (isScanning()) {
            return;
        }
        scanner.updateHistory(new MediaDatabase.HistoryListener() {
            int audioCount = 0;
            int videoCount = 0;
            int imageCount = 0;

            @Override
            public void onHistoryStart() {
                uiHandler.sendEmptyMessage(13);
            }

            @Override
            public void onHistoryStop() {
                Message msg = new Message();
                msg.what = 11;
                // Progress texts here start with the MediaStore text and an ellipsis instead of
                // the search text.
                msg.obj = context.getString(R.string.readmediastore) + "… ";
                uiHandler.sendMessage(msg);
            }

            @Override
            public void onHistoryChange(int totalItems) {
                Message msg = new Message();
                msg.what = 12;
                msg.obj = context.getString(R.string.searcherror);
                uiHandler.sendMessage(msg);
            }

            @Override
            public void onHistoryItem(MediaType type, int totalItems) {
                switch (type) {
                    case AUDIO: {
                        audioCount = totalItems;
                        break;
                    }
                    case VIDEO: {
                        videoCount = totalItems;
                        break;
                    }
                    case IMAGE: {
                        imageCount = totalItems;
                        break;
                    }
                    default:
                }
                Message msg = new Message();
                msg.what = 12;
                msg.obj = context.getString(R.string.readmediastore) + "… " +
                        context.getString(R.string.audio) + "(" + audioCount + ") " + context.getString(R.string.video) + "(" + videoCount + ") " + context.getString(R.string.image) + "(" + imageCount + ")";
                uiHandler.sendMessage(msg);
            }
        });
    }

    /**
     * When ignoreDelay is true, the load runs 200 ms later on the main looper, through uiHandler so
     * that stop drops it. Otherwise it runs at once.
     */
    @Override
    public void changeFilter(final MediaType mediaType, final CategoryType browseMode, boolean ignoreDelay) {
        if (ignoreDelay) {
            // The Runnable captures the arguments, so each pending call loads its own filter;
            // several pending calls all run in order.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadItems(mediaType, browseMode);
                }
            }, 200L);
        } else {
            loadItems(mediaType, browseMode);
        }
    }

    @Override
    public void sortItems(List<MediaItem> list) {
        // Sorts the caller's list in place with the current preferences and shows that same list
        // object.
        sortList(list);
        view.showItems(list);
    }

    @Override
    public boolean isScanning() {
        // False when no proxy is set.
        return scanner != null && scanner.isBusy();
    }

    @Override
    public String getDisplayName(MediaItem item) {
        // A new MediaCategoryManager is built around the same proxy on every call.
        MediaCategoryManager manager = new MediaCategoryManager(scanner);
        return manager.getCategoryPath(item);
    }

    @Override
    public void upgradeDatabase() {
        // Maps onStart, onStop and onChange to codes 13, 11 and 12. For example, onChange(40)
        // shows the upgrade text followed by " 40%".
        scanner.setListener(new MediaDatabase.Listener() {

            @Override
            public void onStart() {
                uiHandler.sendEmptyMessage(13);
            }

            @Override
            public void onStop() {
                Message msg = new Message();
                msg.what = 11;
                msg.obj = context.getString(R.string.upgradedatabaseinprogress);
                uiHandler.sendMessage(msg);
            }

            @Override
            public void onChange(int percent) {
                Message msg = new Message();
                msg.what = 12;
                msg.obj = context.getString(R.string.upgradedatabaseinprogress) + " " + percent + "%";
                uiHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void start() {
        // Shows loading at once; onPlaylistChanged sets it back to false.
        view.setLoading(true);
    }

    @Override
    public void stop() {
        // The view reference is kept, so a fetch already in flight can still reach showItems after
        // stop.
        scanner.removePlaybackListener(this);
        // Drops all queued progress messages and the delayed load from changeFilter.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void scanPath(String path, MediaType type) {
        if (scanner.isBusy()) {
            return;
        }
        long current = System.currentTimeMillis();
        PrefUtils.putLong(context, "scanning.start_time", current);
        List<String> allPaths = new ArrayList<>();
        // Calls equals on path, so path must not be null. The all-storage label expands to every
        // storage volume; any other path is scanned alone, with clean set to true.
        if (path.equals(context.getString(R.string.allstoragedevices))) {
            allPaths.addAll(MediaUtils.getStorageVolumes(context));
        } else {
            allPaths.add(path);
        }
        scanPaths(allPaths, type, true);
    }

    @Override
    public void scanFolder(String path, MediaType mediaType) {
        // Same busy guard as scanPath, but scanning.start_time is left unchanged and clean is
        // false.
        if (scanner.isBusy()) {
            return;
        }
        List<String> items = new ArrayList<>();
        items.add(path);
        scanPaths(items, mediaType, false);
    }

    @Override
    public void deleteItem(MediaItem item) {
        // Deletion goes to the proxy only; the shown list is not reloaded here.
        scanner.deletePlaylist(item);
    }

    @Override
    public void onPlay() {
        // This and the playback callbacks below forward to PlaybackNotifierKt, passing this
        // presenter as the first argument.
        PlaybackNotifierKt.notifyPlay(this);
    }

    @Override
    public void onItemChanged(MediaItem item) {
        PlaybackNotifierKt.notifyItemChanged(this, item);
    }

    @Override
    public void onComplete() {
        PlaybackNotifierKt.notifyComplete(this);
    }

    @Override
    public void onRequest(String path, MediaType type, boolean live) {
        PlaybackNotifierKt.notifyRequest(this, path, type, live);
    }

    @Override
    public void onError(String message) {
        PlaybackNotifierKt.notifyError(this, message);
    }

}
