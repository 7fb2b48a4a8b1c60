/*
 * Checks that ImageHelper.copyImageFileInApp copies a file into the app's external images folder
 * and returns the copy's path, and that it returns null for a file that does not exist.
 */
package jp.garrator.couples.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The copy in the app's images folder is named to the caller; an image that can't be read gives no path. */
    @Test
    public void copyInAppGivesTheCopysPathOrNoneWhenTheImageCannotBeRead() throws Exception {
        File image = File.createTempFile("photo", ".jpg");
        // Four known bytes, so the copy's content can be compared byte for byte.
        byte[] bytes = {1, 2, 3, 4};
        Files.write(image.toPath(), bytes);

        File copy = new File(ImageHelper.copyImageFileInApp(context, image.getPath()));
        assertEquals(context.getExternalFilesDir("images"), copy.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        // Names a file beside the temp file that was never created.
        assertNull(ImageHelper.copyImageFileInApp(context, new File(image.getParentFile(), "missing.jpg").getPath()));
    }
}
