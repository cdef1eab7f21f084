// Stand-in for Google's datatransport (com.google.android.datatransport transport-api/runtime/backend-cct), which play-services-cast-framework links and no Maven Central package serves; it sends nothing.
package com.google.android.datatransport.cct;

import com.google.android.datatransport.runtime.Destination;

public final class CCTDestination implements Destination {

    public static final CCTDestination INSTANCE = new CCTDestination();

    private CCTDestination() {
    }

    @Override
    public String getName() {
        return "cct";
    }

    @Override
    public byte[] getExtras() {
        return null;
    }
}
