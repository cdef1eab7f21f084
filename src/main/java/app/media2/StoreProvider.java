/*
 * Returns the shared proxy, which wraps the MediaLibrary instance for the given context only on
 * the first call.
 */
package app.media2;

import android.content.Context;

import app.media3.MediaLibrary;

public class StoreProvider {

    public static MediaDatabaseProxy getStore(Context context) {
        return MediaDatabaseProxy.getInstance(MediaLibrary.getInstance(context));
    }
}
