// Stand-in for com.giphy.sdk.core.models.Image of the GIPHY core SDK 1.0.2.
package com.giphy.sdk.core.models;

public class Image {
    private final String gifUrl;
    private final String mp4Url;
    private final int width;
    private final int height;
    private final int gifSize;

    public Image(String gifUrl, String mp4Url, int width, int height, int gifSize) {
        this.gifUrl = gifUrl;
        this.mp4Url = mp4Url;
        this.width = width;
        this.height = height;
        this.gifSize = gifSize;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public String getMp4Url() {
        return mp4Url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGifSize() {
        return gifSize;
    }
}
