// Stand-in for com.giphy.sdk.core.models.Images of the GIPHY core SDK 1.0.2 (the renditions read).
package com.giphy.sdk.core.models;

public class Images {
    private final Image original;
    private final Image fixedHeight;
    private final Image fixedWidth;
    private final Image fixedHeightStill;
    private final Image fixedWidthStill;
    private final Image looping;

    public Images(Image original, Image fixedHeight, Image fixedWidth, Image fixedHeightStill,
                  Image fixedWidthStill, Image looping) {
        this.original = original;
        this.fixedHeight = fixedHeight;
        this.fixedWidth = fixedWidth;
        this.fixedHeightStill = fixedHeightStill;
        this.fixedWidthStill = fixedWidthStill;
        this.looping = looping;
    }

    public Image getOriginal() {
        return original;
    }

    public Image getFixedHeight() {
        return fixedHeight;
    }

    public Image getFixedWidth() {
        return fixedWidth;
    }

    public Image getFixedHeightStill() {
        return fixedHeightStill;
    }

    public Image getFixedWidthStill() {
        return fixedWidthStill;
    }

    public Image getLooping() {
        return looping;
    }
}
