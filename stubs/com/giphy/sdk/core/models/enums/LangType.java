// Stand-in for com.giphy.sdk.core.models.enums.LangType of the GIPHY core SDK 1.0.2 (callers pass null).
package com.giphy.sdk.core.models.enums;

public enum LangType {
}
