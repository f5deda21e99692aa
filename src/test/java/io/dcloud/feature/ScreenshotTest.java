/*
 * Drives ScreenshotPlugin against a fake media store. MediaProvider answers every query with the
 * last row set by addImage and serves a blank 10 by 10 PNG. addImage then posts a change for that
 * row and pumps the main looper for about 1.5 seconds so the observer can run. The tests check
 * which rows count as screenshots, that the callback stays open until unregister, and that nothing
 * is observed without the read storage permission.
 */
package io.dcloud.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.WindowManager;

import io.dcloud.AppTestBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScreenshotTest extends AppTestBase {
    /**
     * Ids start above 100 and only rise, so each change URI names a new row.
     */
    private static final AtomicInteger ids = new AtomicInteger(100);

    /** The media store: the latest image row and its bytes. */
    public static class MediaProvider extends AppProvider {
        /**
         * Static because Robolectric creates the provider; each addImage replaces both.
         */
        static Object[] row;
        static File image;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The row is laid out as name, path, date added and id, so the plugin's projection has
            // to list its columns in that order, and addRow throws if the column counts differ.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A new image row as the media store adds it, and the change that the system then sends. */
    private void addImage(String path, long dateAdded) throws Exception {
        int id = ids.incrementAndGet();
        // dateAdded is in seconds, as now returns it.
        MediaProvider.row = new Object[] {new File(path).getName(), path, dateAdded, id};
        MediaProvider.image = new File(app.getFilesDir(), "image.png");
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", MediaProvider.image);
        // notifyChange on the row's own id URI is what tells the plugin a new image exists.
        app.getContentResolver().notifyChange(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null);
        // Fifteen rounds of idle plus a 100 ms sleep give the plugin time to query and call back.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void screenshotsAreCalledBackUntilUnregistered() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        call("ScreenshotPlugin", "register", "[\"cb\"]");
        // prohibitScreenshot adds its own callback script, so the first screenshot brings the
        // count to two and the second to three.
        call("ScreenshotPlugin", "prohibitScreenshot", "[\"p\"]");

        long added = now();
        addImage("/sdcard/Pictures/Screenshots/Screenshot_1.png", added);
        // keep is true, so the page keeps the callback for later screenshots, and the slashes in
        // the path come out escaped as \/.
        assertEquals("bridge.callback(\"cb\",1,{\"imagePath\":\"\\/sdcard\\/Pictures\\/Screenshots\\/Screenshot_1.png\",\"dateAdded\":" + added + "},true);", lastScript());
        // A path in this DCIM folder also counts as a screenshot, raising the count to three.
        addImage("/sdcard/DCIM/截屏/2.png", now());
        assertEquals(3, activity.webview.scripts.size());

        call("ScreenshotPlugin", "unregister", "[]");
        // After unregister a new screenshot adds no script.
        addImage("/sdcard/Pictures/Screenshots/Screenshot_3.png", now());
        assertEquals(3, activity.webview.scripts.size());
    }

    @Test
    public void otherImagesAreNoScreenshots() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        call("ScreenshotPlugin", "register", "[\"cb\"]");
        // A camera photo fails the path check, and a screenshot path added 60 seconds ago is too
        // old, so neither calls back.
        addImage("/sdcard/DCIM/Camera/IMG_1.jpg", now());
        addImage("/sdcard/Pictures/Screenshots/Screenshot_old.png", now() - 60);
        assertTrue(activity.webview.scripts.isEmpty());
    }

    @Test
    public void withoutStoragePermissionNothingIsObserved() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        call("ScreenshotPlugin", "register", "[\"cb\"]");
        // Without READ_EXTERNAL_STORAGE granted, register shows this toast and observes nothing.
        assertEquals("WRITE_EXTERNAL_STORAGE permission denied", ShadowToast.getTextOfLatestToast());
        addImage("/sdcard/Pictures/Screenshots/Screenshot_4.png", now());
        assertTrue(activity.webview.scripts.isEmpty());
    }

    @Test
    public void prohibitScreenshotSecuresTheWindow() throws Exception {
        call("ScreenshotPlugin", "prohibitScreenshot", "[\"cb\"]");
        // FLAG_SECURE on the window keeps its content out of screenshots.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(callback("cb", true, "禁止截屏", true), lastScript());
    }
}
