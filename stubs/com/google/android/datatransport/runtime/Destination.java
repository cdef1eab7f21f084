// Stand-in for Google's datatransport (com.google.android.datatransport transport-api/runtime/backend-cct), which play-services-cast-framework links and no Maven Central package serves; it sends nothing.
package com.google.android.datatransport.runtime;

public interface Destination {

    String getName();

    byte[] getExtras();
}
