/*
 * Holds one playlist's name, type, subtype, backup flag and version. The package-private
 * no-argument constructor and fields let PlaylistStore fill an entry field by field while parsing.
 */
package app.media;

public class PlaylistEntry {
    String name;
    MediaType type;
    MediaType subtype;
    boolean backup;
    /**
     * Stays 0 when PlaylistStore reads an item with no version element.
     */
    int version = 0;

    PlaylistEntry() {}

    public boolean isBackup() {
        return backup;
    }

    public MediaType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public MediaType getSubtype() {
        return subtype;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }


    public PlaylistEntry(String name, MediaType type, MediaType subtype, boolean backup,
                         int version)
    {
        this.name = name;
        this.type = type;
        this.subtype = subtype;
        this.backup = backup;
        this.version = version;
    }
}
