package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Edit action offered on a media file: shown only for an existing file, and handed to an
 * editor app through the file provider.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {

    @Test
    public void editHandsAnExistingFileToAnEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/photo.jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        String path = file.getAbsolutePath();

        assertTrue(StorageHelper.INSTANCE.fileExists(path));
        assertFalse(StorageHelper.INSTANCE.fileExists(path + ".missing"));
        assertFalse(StorageHelper.INSTANCE.fileExists(file.getParent()));

        StorageHelper.INSTANCE.initStorage(app, path);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("image/jpeg", intent.getType());
        assertEquals("com.dalbefen.ffplayer.provider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        StorageHelper.INSTANCE.initStorage(app, path + ".missing");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
