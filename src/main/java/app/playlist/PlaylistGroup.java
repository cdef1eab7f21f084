package app.playlist;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import app.media.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaylistGroup {
	public List<PlaylistEntry> entries = new ArrayList<>(); // Entries of group
	public String tvgId;  // Group EPG
	public String logo;   // Group logo url
	private String title;  // Group title ( common words of entries titles )
	public String groupTitle; // Group title
	public boolean hasInfo;   // Group entries have extended infos
	public boolean isRemote = false;  // Group of url(s)
	/**
	 * Position of the group in the list returned by groupEntries.
	 */
	public int index = 0; // Group index
	public boolean checked = false;
	public String subtitle = "";

	// Constructor initializer
	PlaylistGroup() {
		this.checked = false;
		this.subtitle = "";
	}

	/** Convert all playlist items in an entry list
	 * @param items grouped entries
	 * @return entries of all items
	 */
	public static List<PlaylistEntry> flattenEntries(List<PlaylistGroup> items) {
		List<PlaylistEntry> entries = new ArrayList<>();
		if (items != null && items.size() > 0) {
			for (PlaylistGroup item: items) {
				if (item.entries != null && item.entries.size() > 0)
					entries.addAll(item.entries);
			}
		}
		return entries;
	}

	/** Collect all group titles in a list
	 * @param items playlist grouped entries
	 * @return list of titles
	 */
	public static List<String> collectGroupTitles(List<PlaylistGroup> items) {
		List<String> titles = new ArrayList<>();
		if (items != null && items.size() > 0) {
			for (PlaylistGroup item: items) {
				if (item.groupTitle != null && !item.groupTitle.isEmpty()) {
					// Duplicates are dropped and first-seen order is kept.
					if (!titles.contains(item.groupTitle))
						titles.add(item.groupTitle);
				}
			}
		}
		return titles;
	}

	// Helper to get the words shared at the same positions by 2 strings
	private static String commonPrefix(String a, String b) {
		// Compares words at the same positions, not only leading ones: "News 1" and "News 2" give
		// "News". Any exception, such as from a null title, gives "", which leaves the group title
		// unchanged.
		try {
			String[] as = a.split(" ");
			String[] bs = b.split(" ");

			int length = as.length < bs.length ? as.length : bs.length;

			String out = "";
			for (int i = 0; i < length; i++) {
				if (as[i].equals(bs[i])) {
					if (out.isEmpty())
						out = as[i];
					else
						out +=  " " + as[i];
				}
			}

			return out;

		} catch (Exception e) {
			return "";
		}
	}

	/** Group entries in a playlist
	 * @param entries The current entries of the opened playlist
	 * @return playlist grouped entries
	 */
	public static List<PlaylistGroup> groupEntries(List<PlaylistEntry> entries)
	{
		List<PlaylistGroup> items = new ArrayList<>();
		PlaylistGroup item = null;

		if (entries != null) {

			if (entries.size() > 0) {

				// Last non-empty group title, kept for following groups
				String title = null;

				// Only consecutive entries are merged. A matching entry later in the list starts a
				// new group.
				for (PlaylistEntry entry : entries) {

					// Continue previous group
					boolean sameGroup = false;
					boolean newGroup = false;

					// Try first by identifier
					if (item != null) {

						// Check equal catalog numbers
						if (entry.hasInfo && item.hasInfo) {
							// Both need extended info, the same non-empty tvgId and the same logo,
							// where two nulls count as equal. Other entries always start their own
							// group.
							if (isNonEmpty(entry.tvgId) && isNonEmpty(item.tvgId)) {
								if (equalsNullable(entry.tvgId, item.tvgId)) {
									if (equalsNullable(entry.logoUrl, item.logo))
										sameGroup = true;
								}
							}
						}
					}

					// Add entry to same group??
					if (sameGroup) {

						if (item != null)
							item.entries.add(entry);

						newGroup = false;
					}
					else {
						newGroup = true;
					}

					if (newGroup) {
						// new item
						item = new PlaylistGroup();
						item.hasInfo = entry.hasInfo;

						// Add entry to item
						item.entries.add(entry);
						item.tvgId = entry.tvgId;
						item.logo = entry.logoUrl;

						String path = entry.getPath();
						item.title = entry.title; // Common prefix of Entries

						MediaUtils.getPathMediaType(path);
						boolean remote = MediaUtils.isRemoteUrl(path);
						item.isRemote = remote;

						String groupTitle = entry.group;

						// A group without its own group title inherits the last non-empty one seen
						// before it.
						if (groupTitle != null)
							if (!groupTitle.isEmpty())
								title = entry.group;

						item.groupTitle = title;

						// Add new group to list
						items.add(item);
					}
				}
			}

			// Commont group title checking ( any common subname of each group entry title )
			int count = 0;

			for (PlaylistGroup item_ : items) {
				// Every group holds at least one entry here, which getTitle relies on.
				computeCommonTitle(item_);
				item_.index = count;
				count += 1;
			}
		}

		return items;
	}

	private static boolean isNonEmpty(String v) {
		return v != null && !v.isEmpty();
	}

	private static boolean equalsNullable(String a, String b) {
		return (a == null && b == null) || (a != null && a.equals(b));
	}

	// Compute common title of multiple entries in group
	private static void computeCommonTitle(PlaylistGroup item) {

		if (item.entries.size() > 1) {
			// The candidate comes from the first two titles only. It is kept only if every trimmed
			// title contains it.
			String commonTitle = commonPrefix(item.entries.get(0).title, item.entries.get(1).title);

			if (!commonTitle.isEmpty()) {
				boolean isPrefixValid = true;
				for (PlaylistEntry entry : item.entries) { // Check for entries with empty common string
					if (entry.title == null || !entry.title.trim().contains(commonTitle)) { // Switch values
						isPrefixValid = false;
						break;
					}
				}

				if (isPrefixValid) { // Switch values
					item.title = commonTitle;

					for (PlaylistEntry entry : item.entries) {
						String trackSuffix = entry.title.trim();
						// Example: titles "News 1" and "News 2" give group title "News" and
						// suffixes "1" and "2".
						trackSuffix = trackSuffix.substring(trackSuffix.indexOf(commonTitle) + commonTitle.length());
						entry.trackSuffix = trackSuffix.trim();
					}
				}
			}
		}
		else if (item.entries.size() == 1) {

			if (item.title == null || item.title.isEmpty()) {
				String path = item.getFirstPath();
				// A lone entry without a title is named after its file.
				item.title = new File(path).getName();
			}

		}
	}

	// Get path of first entry
	public String getFirstPath() {

		String path = null;

		if (entries.size() > 0)
			path = entries.get(0).getPath();

		return path;
	}

	// Get html spanned visual string for view
	public Spanned toSpanned(Context context, Boolean detailedInfoEnabled) {

		// A single local entry shows its own metadata. Otherwise the group title is rendered as
		// HTML, and null means nothing to show.
		if (!isRemote && entries.size() == 1)
			return entries.get(0).toSpanned(context, detailedInfoEnabled);

		if (groupTitle != null) {

			if (!groupTitle.isEmpty()) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					return Html.fromHtml(groupTitle, Html.FROM_HTML_MODE_LEGACY);
				}
				else {
					//noinspection deprecation
					return Html.fromHtml(groupTitle);
				}

			}
		}

		return null;
	}

	// Get item title ( Common sub-string of multiple entries )
	public String getTitle() {

		if (entries.size() > 1) {

			return title;
		}

		// The group must hold at least one entry.
		PlaylistEntry entry = entries.get(0);
		return entry.getTitleOrName();
	}

}
