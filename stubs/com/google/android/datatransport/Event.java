// Stand-in for Google's datatransport (com.google.android.datatransport transport-api/runtime/backend-cct), which play-services-cast-framework links and no Maven Central package serves; it sends nothing.
package com.google.android.datatransport;

public final class Event<T> {

    private final Integer code;
    private final T payload;

    private Event(Integer code, T payload) {
        this.code = code;
        this.payload = payload;
    }

    public static <T> Event<T> ofData(int code, T payload) {
        return new Event<>(code, payload);
    }

    public static <T> Event<T> ofTelemetry(int code, T payload) {
        return new Event<>(code, payload);
    }
}
