/*
 * Shares one file through the system chooser with an ACTION_SEND intent. The MIME type comes from
 * the file name's extension. On Android N and later, a regular file is offered as a FileProvider
 * content URI instead of a raw file URI.
 */
package app.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.dalbefen.ffplayer.R;

import java.io.File;

public class FileSharer
{
    public static void shareFile(Activity activity, File file)
    {
        final Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND);

        Uri uri = Uri.parse("file://"+ MediaUtils.getCanonicalPathSafe(file));

        MediaType mediaType = MediaUtils.getUriMediaType(uri);

        if (file.isFile() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            uri = FileProvider.getUriForFile(activity, "com.dalbefen.ffplayer.provider", file);
        }

        intent.putExtra(Intent.EXTRA_STREAM, uri);

        switch (mediaType)
        {
            case VIDEO : { intent.setType("video/*");  break; }
            case AUDIO : { intent.setType("audio/*");  break; }
            case IMAGE : { intent.setType("image/*");  break; }

            // Any other type leaves the intent without a MIME type.
            default : { break; }
        }

        try
        {
            // Exceptions from startActivity are caught and dropped, so a failed share returns
            // without any sign.
            activity.startActivity(Intent.createChooser(intent, activity.getResources().getText(R.string.shareto)));
        }
        catch (Exception e)
        {
        }
    }
}
