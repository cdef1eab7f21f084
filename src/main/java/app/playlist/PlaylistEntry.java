/*
 * Holds one playlist item: its path plus what an m3u info line gave (group, title, duration, logo,
 * tvg id). Flags tell which kind of info line it carries, and a MediaItem is created lazily from
 * the path for display text.
 */
package app.playlist;

import android.content.Context;
import android.text.Spanned;

import app.media.MediaItem;
import app.media.MediaUtils;

import java.io.File;

public class PlaylistEntry
{
	public String path;
	public String group;
	public String logoUrl;
	public String title;
	public long duration;
	public String trackSuffix = null;
	/**
	 * Set for extended tvg info lines, while hasMetadata is set for any parsed info line.
	 */
	public boolean hasInfo;
	public String tvgId;
	public boolean hasMetadata = false;

	// Metadata
	private MediaItem metadata = null;

	public String getPath() {
		return path;
	}

	/**
	 * Group "Album" and title "Track" give "Album - Track"; with both null or empty the result is
	 * null.
	 */
	public String getFullTitle() {
		
		String str = null;

		// Album
		if (group != null && !group.isEmpty())
			str = group;
		
		// Title
		if (title != null && !title.isEmpty()) {
			if (str != null)
				str += " - " + title;
			else
				str = title;
		}

		return str;
	}
	
	// get formated html string
	public Spanned toSpanned(Context context, Boolean detailedInfoEnabled) {

		// load metadata first time
		loadMetadata();

		// return html formatted
		return metadata.getInfoHtml(context, detailedInfoEnabled);
	}


	/** Return title or filename string (depends on metadata)
	  * @return title or filename string
	  */
	public String getTitleOrName() {

		String name = null;

		// Use title if present
		if (title != null && !title.isEmpty()) {
			name = title;
		}
		else {
			name = MediaUtils.getFileName(path);
		}

		return name;
	}

	public void loadMetadata() {
		// The MediaItem is built once from the path, but its loadMetadata runs on every call.
		if (metadata == null) {
			metadata = new MediaItem();
			String str = getPath();
			metadata.assignFile(new File(str));
		}
		metadata.loadMetadata();
	}


	public void setInfo(long newDuration, String newGroup, String newTitle)
	{
		duration = newDuration;
		group = newGroup;
		title = newTitle;
		hasMetadata = true;
	}

	public PlaylistEntry() {
		hasMetadata = false;
	}

	public PlaylistEntry(String currentFile) {
		path = currentFile;
		hasMetadata = false;
	}
}
