// Stand-in for Google's datatransport (com.google.android.datatransport transport-api/runtime/backend-cct), which play-services-cast-framework links and no Maven Central package serves; it sends nothing.
package com.google.android.datatransport;

public interface TransportFactory {

    <T> Transport<T> getTransport(String name, Class<T> payloadType, Transformer<T, byte[]> payloadTransformer);
}
