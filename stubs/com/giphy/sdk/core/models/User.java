// Stand-in for com.giphy.sdk.core.models.User of the GIPHY core SDK 1.0.2.
package com.giphy.sdk.core.models;

/**
 * Keeps only two of the SDK user's fields.
 */
public class User {
    private final String username;
    private final String displayName;

    public User(String username, String displayName) {
        this.username = username;
        this.displayName = displayName;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }
}
