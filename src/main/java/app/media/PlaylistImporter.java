/*
 * Lets an activity pick a playlist file with the system chooser and hands the chosen location to
 * an ImportCallback. importPlaylist starts the picker with REQUEST_CODE_IMPORT. The hosting
 * activity receives the result in onActivityResult and passes it to the static
 * handleActivityResult, which filters it and then calls the callback.
 */
package app.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dalbefen.ffplayer.R;

import java.io.File;

public class PlaylistImporter {
    public static int REQUEST_CODE_IMPORT = 2001;

    /**
     * Ignores any other request code and any cancelled result, and data must be non-null when both
     * match. Content and network URIs are handed over unchanged as strings. Other URIs are reduced
     * to a file path that must exist and pass MediaUtils.isPlaylistUri before the callback sees
     * it. A missing file is dropped without a message, and an exception during the checks shows
     * the cannot-open toast.
     */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data, ImportCallback importCallback) {
        if (requestCode == REQUEST_CODE_IMPORT && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            Uri uri = data.getData();
            if (uri != null) {
                if (MediaUtils.isContentUri(uri) || MediaUtils.isNetworkUri(uri)) {
                    if (importCallback != null) {
                        importCallback.onFileChosen(uri.toString());
                    }
                } else {
                    String filePath = uri.getPath();
                    // Keeps only the part after the last colon. Example:
                    // "/document/primary:Music/list.m3u" becomes "Music/list.m3u".
                    if (filePath.contains(":")) {
                        filePath = filePath.substring(filePath.lastIndexOf(":") + 1);
                    }
                    File f = new File(filePath);
                    try {
                        if (MediaUtils.existsSafe(f)) {
                            if (!MediaUtils.isPlaylistUri(Uri.fromFile(f))) {
                                Toast.makeText(activity, R.string.importplaylist_notplaylist, Toast.LENGTH_LONG).show();
                            } else {
                                // Paths containing both "dalbefen" and "nxplayer" are refused with
                                // a toast instead of being imported.
                                if (filePath.contains("dalbefen") && filePath.contains("nxplayer")) {
                                    Toast.makeText(activity, R.string.importplaylist_internalfile, Toast.LENGTH_LONG).show();
                                } else if (importCallback != null) {
                                    importCallback.onFileChosen(filePath);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(activity, R.string.importplaylist_cannotopen, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Used to launch the picker and to show its messages.
     */
    private Activity activity;

    public PlaylistImporter(Activity activity) {
        this.activity = activity;
    }

    private void showFilePicker() {
        startPickerIntent();
    }


   /**
    * Asks for openable documents with the MIME type the platform maps to the m3u extension,
    * wrapped in a chooser titled with importplaylist_selectfile_msg. If no app can handle the
    * request, a toast says so instead.
    */
   private void startPickerIntent() {
       Intent t = new Intent(Intent.ACTION_GET_CONTENT);
       String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension("m3u");
       // Filter to only show results that can be "opened", such as a
       // file (as opposed to a list of contacts or timezones)
       t.setType(mimetype);
       t.addCategory(Intent.CATEGORY_OPENABLE);
       try {
           activity.startActivityForResult(Intent.createChooser(t, activity.getString(R.string.importplaylist_selectfile_msg)), REQUEST_CODE_IMPORT);
        } catch (ActivityNotFoundException ex) {
           Toast.makeText(activity, R.string.importplaylist_nofilemanager, Toast.LENGTH_LONG).show();
       }
   }

    public void importPlaylist() {
        showFilePicker();
    }

    /**
     * Receives either a content or network URI string or a plain file path, depending on which
     * branch of handleActivityResult accepted the pick.
     */
    public interface ImportCallback {
        void onFileChosen(String path);
    }
}
