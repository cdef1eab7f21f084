// Stand-in for Google's datatransport (com.google.android.datatransport transport-api/runtime/backend-cct), which play-services-cast-framework links and no Maven Central package serves; it sends nothing.
package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportFactory;

public class TransportRuntime {

    private static volatile TransportRuntime instance;

    public static void initialize(Context applicationContext) {
        if (instance == null) {
            synchronized (TransportRuntime.class) {
                if (instance == null)
                    instance = new TransportRuntime();
            }
        }
    }

    public static TransportRuntime getInstance() {
        if (instance == null)
            throw new IllegalStateException("Not initialized!");
        return instance;
    }

    /** Transports from this factory drop every event: there is no backend to send them to. */
    public TransportFactory newFactory(Destination destination) {
        return new TransportFactory() {
            @Override
            public <T> Transport<T> getTransport(String name, Class<T> payloadType, Transformer<T, byte[]> payloadTransformer) {
                return new Transport<T>() {
                    @Override
                    public void send(Event<T> event) {
                    }
                };
            }
        };
    }
}
