package com.dalbefen.nxplayer.network.httpserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * In tests the device's network address is this machine's loopback, so the URLs the server
 * advertises in its playlists lead back to the server on 127.0.0.1.
 */
@Implements(className = "com.dalbefen.nxplayer.network.httpserver.ServerConfig$Companion")
public class ShadowServerConfigCompanion {

    @Implementation
    protected String getLocalIpAddress() {
        return "127.0.0.1";
    }
}
