/*
 * Drives the three Scan_All_ calls through DartSide over a temporary folder used as external
 * storage and checks the streamed results. Each scan is tried below Android 11, where results are
 * plain paths, and on Android 11+, where they are file URIs before a tree is granted and document
 * URIs after. Other tests cover the age and size filters, cancelling a running scan, a Dart
 * listener that cancels, a listing that fails, and the picker's saved grant.
 */
package com.velnovex.flutterimagefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;
import com.velnovex.flutterimagefinder.plugin.EventChannelPlugin;

import io.flutter.plugin.common.MethodCall;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The tree URI for the root of primary storage, the same one grantStorageTree answers with.
     */
    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:");
    /**
     * Preference key under which the granted tree URI is kept.
     */
    private static final String GRANT = "flutter.getDataPermission";

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private File storage;

    /**
     * Writes size zero bytes and sets the last-modified time daysOld whole days back; daysOld 8
     * gives 8 × 86400000 = 691200000 ms.
     */
    private void write(String name, int size, long daysOld) throws IOException {
        File file = new File(storage, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(System.currentTimeMillis() - daysOld * 86400000L);
    }

    /**
     * Ten files of 10 bytes, some in a subfolder: three images, two mp4 videos, four documents and
     * f.bin, which no scan should report.
     */
    private DartSide storageWithEveryKind() throws IOException {
        storage = temporaryFolder.newFolder("storage");
        for (String name : new String[]{"a.jpg", "b.png", "c.mp4", "d.txt", "e.pdf", "f.bin",
                "sub/g.jpeg", "sub/h.mp4", "sub/i.docx", "sub/j.xlsx"}) {
            write(name, 10, 0);
        }
        return new DartSide(storage);
    }

    private SharedPreferences preferences(DartSide dart) {
        return dart.activity.getSharedPreferences("FlutterSharedPreferences", 0);
    }

    /** Each match once, counts as Integers, and "scanFinish" last and once. */
    private static void assertScanFound(List<Object> events, List<String> expected) {
        List<String> found = new ArrayList<>();
        for (Object event : events) {
            // Strings other than scanFinish are found items; anything else must be an Integer
            // count.
            if (event instanceof String && !"scanFinish".equals(event)) found.add((String) event);
            else if (!"scanFinish".equals(event)) assertTrue(event instanceof Integer);
        }
        Collections.sort(found);
        // Sorting both lists ignores order; it sorts the caller's list in place, so callers pass
        // mutable lists such as a new ArrayList.
        Collections.sort(expected);
        assertEquals(expected, found);
        assertEquals("scanFinish", events.get(events.size() - 1));
        assertEquals(1, Collections.frequency(events, "scanFinish"));
    }

    /**
     * Runs the scan below Android 11 (plain paths), then on 11+ with no grant yet (file URIs) and
     * over the granted tree (content URIs).
     */
    private void assertScanFindsOnBothBranches(String method, String... names) throws IOException {
        // Set before the DartSide is built, so MainActivity starts on the level below Android 11.
        DartSide.playSdk(29);
        DartSide dart = storageWithEveryKind();
        List<String> paths = new ArrayList<>();
        List<String> fileUris = new ArrayList<>();
        List<String> uris = new ArrayList<>();
        for (String name : names) {
            paths.add(new File(storage, name).getPath());
            fileUris.add(Uri.fromFile(new File(storage, name)).toString());
            // Document IDs are "primary:" followed by the path relative to the storage root, e.g.
            // primary:sub/g.jpeg.
            uris.add(DocumentsContract.buildDocumentUriUsingTree(TREE, "primary:" + name).toString());
        }
        assertScanFound(dart.scan(method), paths);

        DartSide.playSdk(35);
        // events keeps every earlier event, including the previous scanFinish, so it is emptied
        // before each run.
        dart.events.clear();
        assertScanFound(dart.scan(method), fileUris);
        // Granting the tree switches the 11+ scan from file URIs to document URIs.
        dart.grantStorageTree();
        dart.events.clear();
        assertScanFound(dart.scan(method), uris);
    }

    @Test
    public void scanAllPhotoReportsImagesOnce() throws IOException {
        assertScanFindsOnBothBranches("Scan_All_Photo", "a.jpg", "b.png", "sub/g.jpeg");
    }

    @Test
    public void scanAllVideoReportsMp4Once() throws IOException {
        assertScanFindsOnBothBranches("Scan_All_Video", "c.mp4", "sub/h.mp4");
    }

    @Test
    public void scanAllFileReportsDocumentsOnce() throws IOException {
        assertScanFindsOnBothBranches("Scan_All_File", "d.txt", "e.pdf", "sub/i.docx", "sub/j.xlsx");
    }

    @Test
    public void ageAndSizeSettingsLeaveOutFilesOutsideTheirBands() throws IOException {
        DartSide.playSdk(29);
        storage = temporaryFolder.newFolder("storage");
        // recent_small is 10 bytes and new, old_small 10 bytes and 8 days old, recent_big 204800
        // bytes and new.
        write("recent_small.jpg", 10, 0);
        write("old_small.jpg", 10, 8);
        write("recent_big.jpg", 200 * 1024, 0);
        DartSide dart = new DartSide(storage);
        // Setting 1 for both means 7 days and under 100 KB: old_small is too old and recent_big
        // too big, leaving recent_small; commit writes before returning, so the scan started next
        // reads these values.
        preferences(dart).edit().putLong("flutter.imgScanSettingTime", 1)
                .putLong("flutter.imgScanSettingSize", 1).commit();
        assertScanFound(dart.scan("Scan_All_Photo"),
                new ArrayList<>(List.of(new File(storage, "recent_small.jpg").getPath())));

        DartSide.playSdk(35);
        dart.grantStorageTree();
        dart.events.clear();
        // 30 days and the 100 KB-1 MB band: now only the big one passes.
        preferences(dart).edit().putLong("flutter.imgScanSettingTime", 2)
                .putLong("flutter.imgScanSettingSize", 2).commit();
        // old_small still fails: 8 days is within 30, but 10 bytes is below the band.
        assertScanFound(dart.scan("Scan_All_Photo"), new ArrayList<>(List.of(
                DocumentsContract.buildDocumentUriUsingTree(TREE, "primary:recent_big.jpg").toString())));
    }

    @Test
    public void cancelStopsTheRunningScanAndDropsItsEvents() throws IOException {
        DartSide.playSdk(29);
        storage = temporaryFolder.newFolder("storage");
        // 600 files, so a scan runs long enough to be cancelled midway.
        for (int i = 0; i < 200; i++) {
            for (String extension : new String[]{".jpg", ".mp4", ".txt"}) write(i + extension, 10, 0);
        }
        DartSide dart = new DartSide(storage);
        // Suppliers, because each field is read only after the call has created that scan's task.
        List<Supplier<AsyncTask<?, ?, ?>>> tasks = Arrays.asList(() -> dart.activity.scanImageAsyncTask,
                () -> dart.activity.scanVideoAsyncTask, () -> dart.activity.scanFileAsyncTask);
        String[] kinds = {"Photo", "Video", "File"};
        for (int i = 0; i < kinds.length; i++) {
            dart.events.clear();
            dart.call("Scan_All_" + kinds[i]);
            // Waits for a first found item, so the cancel reaches a scan that has already started.
            assertTrue(dart.idleUntil(() -> dart.events.stream().anyMatch(e -> e instanceof String), 5000));
            dart.call("Cancel_Scan_All_" + kinds[i]);
            // Events are counted once the cancel call returns; none may follow, not even
            // scanFinish.
            int before = dart.events.size();
            AsyncTask<?, ?, ?> task = tasks.get(i).get();
            assertTrue(kinds[i], dart.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 1000));
            // Another 0.3 s idle gives any late event the chance to arrive before the count is
            // compared.
            dart.idleUntil(() -> false, 300);
            assertEquals(kinds[i], before, dart.events.size());
        }
    }

    @Test
    public void eventsStopReachingDartOnceItCancelsListening() throws IOException {
        DartSide.playSdk(29);
        DartSide dart = storageWithEveryKind();
        // cancel runs onCancel, which drops the sink; the reply is null because nothing comes
        // back.
        dart.messenger.send(EventChannelPlugin.CHANNEL, new MethodCall("cancel", null), null);
        dart.call("Scan_All_Photo");
        // The task's status is waited on, since no scanFinish can arrive to wait for.
        assertTrue(dart.idleUntil(() -> dart.activity.scanImageAsyncTask.getStatus() == AsyncTask.Status.FINISHED, 5000));
        assertEquals(Collections.emptyList(), dart.events);
    }

    @Test
    public void failedListingClearsTheGrantToastsAndFinishesOnce() throws IOException {
        DartSide.playSdk(29);
        // A missing folder is no failure: it lists as empty.
        DartSide dart = new DartSide(new File(temporaryFolder.getRoot(), "missing"));
        // A grant is saved, but below Android 11 the listing uses the plain path; the grant must
        // survive scans that find nothing.
        preferences(dart).edit().putString(GRANT, TREE.toString()).commit();
        for (String kind : new String[]{"Photo", "Video", "File"}) {
            dart.events.clear();
            assertScanFound(dart.scan("Scan_All_" + kind), new ArrayList<>());
        }
        assertEquals(TREE.toString(), preferences(dart).getString(GRANT, null));
        assertNull(ShadowToast.getTextOfLatestToast());

        // A plain file as storage makes the listing fail: the saved grant is emptied, a toast is
        // shown, and scanFinish is still sent once.
        ShadowEnvironment.setExternalStorageDirectory(temporaryFolder.newFile("notAFolder").toPath());
        dart.events.clear();
        assertEquals(1, Collections.frequency(dart.scan("Scan_All_Photo"), "scanFinish"));
        assertEquals("", preferences(dart).getString(GRANT, null));
        assertEquals("权限授予有误，请重新授予。", ShadowToast.getTextOfLatestToast());

        // On 11+ the same failure sends scanFinish alone and shows the toast again; the toast
        // history is reset first so the check sees this scan's toast.
        DartSide.playSdk(35);
        ShadowToast.reset();
        dart.events.clear();
        assertEquals(Collections.singletonList("scanFinish"), dart.scan("Scan_All_Video"));
        assertEquals("", preferences(dart).getString(GRANT, null));
        assertEquals("权限授予有误，请重新授予。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getDataPermissionKeepsThePickedTree() throws IOException {
        DartSide dart = storageWithEveryKind();
        ShadowActivity.IntentForResult picker = dart.grantStorageTree();
        // Request code 11 and the tree action identify the picker that get_data_permission starts.
        assertEquals(11, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(TREE.toString(), preferences(dart).getString(GRANT, null));
        // The grant is also taken as a persisted URI permission, so it lasts beyond the current
        // process.
        assertEquals(TREE, dart.activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        dart.call("get_data_permission");
        picker = shadowOf(dart.activity).getNextStartedActivityForResult();
        // A cancelled picker with no data leaves the earlier grant in place.
        shadowOf(dart.activity).receiveResult(picker.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(TREE.toString(), preferences(dart).getString(GRANT, null));
    }
}
