// Stand-in for com.giphy.sdk.core.models.enums.MediaType of the GIPHY core SDK 1.0.2 (only gif is used).
package com.giphy.sdk.core.models.enums;

public enum MediaType {
    gif
}
