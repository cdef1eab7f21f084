package app.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.media.MediaType;
import app.media2.MediaDatabaseProxy;
import app.media2.MediaListeners;
import app.media3.MediaLibrary;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Helpers the tests share: waiting on the main looper, a fresh media library, scanning folders
 * into it, and finding a view in a tree.
 */
public final class TestSupport {

    private TestSupport() {}

    /** Runs the main looper until the condition holds, for at most 300 rounds of 50 ms. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The library and its proxy are process singletons; this drops both so the next use makes new ones. */
    public static void resetLibrary() throws Exception {
        for (Class<?> type : new Class<?>[] {MediaDatabaseProxy.class, MediaLibrary.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Scans the folders into the library and waits, blocking, at most 20 s for the scan to end. */
    public static void scan(MediaDatabaseProxy store, List<String> paths) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        store.deleteItems(paths, MediaType.ANY, true, new MediaListeners.HistoryListener() {
            @Override
            public void onHistoryStart() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /** Scans one folder into the library, running the main looper (see waitFor) until the scan ends. */
    public static void scanWhileIdling(MediaDatabaseProxy store, String path) throws Exception {
        boolean[] done = {false};
        store.deleteItems(Collections.singletonList(path), MediaType.ANY, true,
                new MediaListeners.HistoryListener() {
                    @Override
                    public void onHistoryStart() {
                        done[0] = true;
                    }
                });
        waitFor(() -> done[0]);
    }

    /** The first view of the type in the tree, depth first, or null. */
    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper, then clicks the entry with this id in the latest popup menu. */
    public static void clickPopupItem(int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findView(popup.getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
            }
        }
    }
}
