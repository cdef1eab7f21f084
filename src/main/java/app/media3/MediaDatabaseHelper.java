/*
 * Opens and versions the SQLite database mediafiles.db. onCreate builds a files table of scanned
 * media and five views over it that count files per folder, artist, album, extension and genre.
 * onUpgrade drops the views, moves the old table to files_prev and calls onCreate, so each version
 * change starts from an empty files table. Both paths record their progress as boolean preferences
 * through the stored context.
 */
package app.media3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.media.PrefUtils;

public class MediaDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	public static final int DATABASE_VERSION = 6;

	private Context context;

	public MediaDatabaseHelper(Context context) {
		super(context, "mediafiles.db", null, DATABASE_VERSION);

		this.context = context;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// Errors are rethrown, so a failed statement aborts the open and the upgraded flag below
		// is not set.
		try {
			// TABLE FILES
			String FILES_TABLE = "CREATE TABLE files (" +
				"_id INTEGER PRIMARY KEY," +
				"name TEXT COLLATE LOCALIZED," +
				"path TEXT," +
				"absolutename TEXT," +
				"contenturi TEXT," +
				"storage TEXT," +
				"type TEXT," +
				"extension TEXT," +
				"artist TEXT," +
				"album TEXT," +
				"genre TEXT," +
				"subtype TEXT," +
				"width INTEGER," +
				"height INTEGER," +
				"duration INTEGER," +
				"length INTEGER," +
				"date_modified INTEGER," +
				"title TEXT COLLATE LOCALIZED,"+
				"playlist TEXT "+
				")";
			// name and title use COLLATE LOCALIZED, so ORDER BY on them follows the device
			// locale's collation.
			db.execSQL(FILES_TABLE);

			// VIEW FOLDERS
			String FOLDERS_VIEW = "CREATE VIEW folders" +
				" AS SELECT path" +
				",storage" +
				",absolutename" +
				",contenturi" +
				",COUNT(path) AS count" +
				",type" +
				",subtype" +
				" FROM files" +
				" GROUP BY path,type,subtype" +
				" ORDER BY type DESC,count DESC";
			// Unlike the other views, this one does not group by storage. Columns outside GROUP
			// BY, such as absolutename, take their value from one row of each group, as SQLite
			// allows.
			db.execSQL(FOLDERS_VIEW);

			// VIEW ARTISTS
			String ARTISTS_VIEW = "CREATE VIEW artists" +
				" AS SELECT artist" +
				",storage" +
				",absolutename" +
				",contenturi" +
				",COUNT(artist) AS count" +
				",type" +
				",subtype" +
				" FROM files" +
				" GROUP BY artist,storage,type,subtype" +
				" ORDER BY type DESC,count DESC";
			// COUNT(artist) skips NULLs, so files without an artist form one group whose count is
			// 0.
			db.execSQL(ARTISTS_VIEW);


			// VIEW ALBUMS
			String ALBUMS_VIEW = "CREATE VIEW albums" +
				" AS SELECT album" +
				",storage" +
				",absolutename" +
				",contenturi" +
				",COUNT(album) AS count" +
				",type" +
				",subtype" +
				" FROM files" +
				" GROUP BY album,storage,type,subtype" +
				" ORDER BY type DESC,count DESC";
			db.execSQL(ALBUMS_VIEW);

			// VIEW FILETYPES
			String FILETYPES_VIEW = "CREATE VIEW filetypes" +
				" AS SELECT extension" +
				",storage" +
				",absolutename" +
				",contenturi" +
				",COUNT(extension) AS count" +
				",type" +
				",subtype" +
				" FROM files" +
				" GROUP BY extension,storage,type,subtype" +
				" ORDER BY type DESC,count DESC";
			db.execSQL(FILETYPES_VIEW);

			// VIEW GENRES
			String GENRES_VIEW = "CREATE VIEW genres" +
				" AS SELECT genre" +
				",storage" +
				",absolutename" +
				",contenturi" +
				",COUNT(genre) AS count" +
				",type" +
				",subtype" +
				" FROM files" +
				" GROUP BY genre,storage,type, subtype" +
				" ORDER BY genre DESC,count DESC";
			db.execSQL(GENRES_VIEW);

		} catch (Exception e) {
			throw e;
		}

		// Mark files table as upgraded
		PrefUtils.putBoolean(context, "database.upgraded", true);
	}

	// Backup old files table
	private void backupFilesTable(SQLiteDatabase db) {
		// Dropping an earlier backup first keeps the rename from failing on an existing
		// files_prev.
		db.execSQL("DROP TABLE IF EXISTS files_prev");
		db.execSQL("ALTER TABLE files RENAME TO files_prev");
		PrefUtils.putBoolean(context, "database.backup", true);
	}


	// App upgrading version, re-create tables
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Failures here are swallowed so onCreate still runs. If the rename did not happen,
		// creating files there fails and the exception leaves onUpgrade.
		try {
			// Drop views
			db.execSQL("DROP VIEW IF EXISTS artists");
			db.execSQL("DROP VIEW IF EXISTS albums");
			db.execSQL("DROP VIEW IF EXISTS filetypes");
			db.execSQL("DROP VIEW IF EXISTS genres");
			db.execSQL("DROP VIEW IF EXISTS folders");

			// Backup old files table
			backupFilesTable(db);

		} catch (Exception e) {
		}

		// Create table and views from scratch
		onCreate(db);
	}

    /**
     * Overriding keeps SQLiteOpenHelper's default, which throws on a downgrade, from running, and
     * the schema is left as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades are ignored
    }
}
