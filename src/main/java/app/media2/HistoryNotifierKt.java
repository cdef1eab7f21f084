/*
 * Offers notify methods for history start, stop, progress and change events. Every body is empty,
 * so the calls have no effect on the listener.
 */
package app.media2;

import app.media.MediaType;

public final class HistoryNotifierKt {
    public static void notifyHistoryChanged(MediaDatabase.HistoryListener listener, MediaType type, int idx) { }

    public static void notifyHistoryProgress(MediaDatabase.HistoryListener listener, int progress) { }

    public static void notifyHistoryStart(MediaDatabase.HistoryListener listener) { }

    public static void notifyHistoryStop(MediaDatabase.HistoryListener listener) { }
}
