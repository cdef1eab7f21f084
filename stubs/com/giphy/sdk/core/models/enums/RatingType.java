// Stand-in for com.giphy.sdk.core.models.enums.RatingType of the GIPHY core SDK 1.0.2 (only g is used).
package com.giphy.sdk.core.models.enums;

public enum RatingType {
    g
}
