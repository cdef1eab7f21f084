// Stand-in for com.giphy.sdk.core.network.api.CompletionHandler of the GIPHY core SDK 1.0.2.
package com.giphy.sdk.core.network.api;

public interface CompletionHandler<T> {
    void onComplete(T result, Throwable e);
}
