/*
 * Value object for a saved playback point: a path, a media type, and a position and duration that
 * start at zero.
 */
package app.media;

/**
 * Playback point for one path; position and duration are milliseconds, the unit
 * TimeUtils.formatDuration expects.
 */
public class ResumePoint {
    String name;
    MediaType type = MediaType.ANY;
    long position = 0;
    long duration = 0;

    public ResumePoint() {
    }


    public long getDuration() {
        return duration;
    }


    /**
     * Empty when the length is unknown. Example: position 65000, duration 3723000 gives "[01:05/
     * 1:02:03]".
     */
    public String formatProgress() {
        if (duration > 0)
            return "[" + TimeUtils.formatDuration((int) position) + "/" + TimeUtils.formatDuration((int) duration) + "]";
        else
            return "";
    }


    public String getName() {
        return name;
    }


    public MediaType getType() {
        return type;
    }


    public long getPosition() {
        return position;
    }


    /**
     * Starts with no progress, so formatProgress returns an empty string.
     */
    public ResumePoint(MediaType type, String filePath) {
        this.type = type;
        name = filePath;
        position = 0;
        duration = 0;
    }

    /**
     * The third argument is stored as position and the fourth as duration, and both are kept only
     * when the fourth is positive. Example: (type, path, 65000, 3723000) keeps both values, while
     * (type, path, 65000, 0) stores zeros.
     */
    public ResumePoint(MediaType type, String filePath, long index, long position) {
        this.type = type;
        name = filePath;
        if (position > 0) {
            this.position = index;
            this.duration = position;
        }
        else {
            this.position = 0;
            this.duration = 0;
        }
    }
}
