// Stand-in for com.giphy.sdk.core.models.Media of the GIPHY core SDK 1.0.2.
package com.giphy.sdk.core.models;

public class Media {
    private final String id;
    private final String title;
    private final String url;
    private final String sourceTld;
    private final Images images;
    private final User user;

    public Media(String id, String title, String url, String sourceTld, Images images, User user) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.sourceTld = sourceTld;
        this.images = images;
        this.user = user;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getSourceTld() {
        return sourceTld;
    }

    public Images getImages() {
        return images;
    }

    public User getUser() {
        return user;
    }
}
