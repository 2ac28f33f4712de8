/*
 * Covers the MainActivity calls for all-files access and for adding a video to the gallery, each
 * sent through DartSide with its result or side effect checked right after the call.
 */
package com.velnovex.flutterimagefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionAndGalleryTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /** Robolectric's fake media provider refuses the _data column that saveVideo writes. */
    @BeforeClass
    public static void withoutFakeMediaProvider() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void restoreFakeMediaProvider() {
        // Cleared after the class so later test classes in the same run get the fake provider
        // again.
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Test
    public void checkManagePermissionAnswersAllFilesAccess() {
        DartSide dart = new DartSide(temporaryFolder.getRoot());
        // On API level 35 with access withheld the check answers false.
        dart.setAllFilesAccess(false);
        assertEquals(false, dart.call("check_manage_permission"));
        // Below Android 11 the answer is true even with the app-op still withheld.
        DartSide.playSdk(29);
        assertEquals(true, dart.call("check_manage_permission"));
        // Back to 35 so the last check runs the Android 11+ branch again, now with access granted.
        DartSide.playSdk(35);
        dart.setAllFilesAccess(true);
        assertEquals(true, dart.call("check_manage_permission"));
    }

    @Test
    public void openManagePermissionOpensSettingsOnlyWithoutAccess() {
        DartSide dart = new DartSide(temporaryFolder.getRoot());
        dart.setAllFilesAccess(false);
        dart.call("open_manage_permission");
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(dart.activity).getNextStartedActivity().getAction());
        // Opening the settings screen also shows a toast.
        assertEquals("您的设备是android11，扫描前需要所有文件扫描权限。", ShadowToast.getTextOfLatestToast());

        dart.setAllFilesAccess(true);
        dart.call("open_manage_permission");
        // With access already granted nothing is started.
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
    }

    @Test
    public void insertVideoGalleryInsertsAndBroadcastsAScan() throws Exception {
        DartSide dart = new DartSide(temporaryFolder.getRoot());
        File video = temporaryFolder.newFile("clip.mp4");
        // 1234 bytes, so the _size value checked below comes from the real file length.
        Files.write(video.toPath(), new byte[1234]);
        ShadowContentResolver resolver = shadowOf(dart.activity.getContentResolver());
        dart.call("Insert_Video_Gallery", "video_path", video.getPath());

        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // The file's name, path and size are checked on the first insert into the video
        // collection.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals("clip.mp4", values.getAsString("_display_name"));
        assertEquals(video.getAbsolutePath(), values.getAsString("_data"));
        assertEquals(Long.valueOf(1234), values.getAsLong("_size"));
        Intent scan = shadowOf(dart.activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The broadcast points at the inserted row: removing its trailing ID leaves the video
        // collection URI.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(scan.getData()));
    }
}
