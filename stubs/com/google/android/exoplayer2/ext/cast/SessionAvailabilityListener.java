// Stand-in for ExoPlayer's cast extension (exoplayer-ext-cast 2.14.2) SessionAvailabilityListener, which no registry serves.
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {

    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
