/*
 * A manual driver, run as a JUnit method, that builds a DartSide, sends the calls named by system
 * properties one after another and echoes every new side effect after each. It reads all its
 * options once at the start, so they hold for the whole run.
 */
package com.velnovex.flutterimagefinder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: launches MainActivity under Robolectric, plays the Dart side and the rest of the
 * system, sends the calls given and prints what comes back. Not one of the tests.
 * <pre>
 * mvn -q test -Dtest=AppStart -Dcall=Scan_All_Photo -Dstorage=/some/folder
 *   -Dcall=A,B      the calls, sent in turn (e.g. get_data_permission,Scan_All_Photo); a scan
 *                   that comes last is followed until "scanFinish", any other call for 0.5 s
 *   -Dstorage=DIR   the folder that external storage points at (default: the current one)
 *   -Dsdk=29        play a device below Android 11 (default 35)
 *   -Dmanage=true   all-files access granted
 *   -Dvideo_path=F  for Insert_Video_Gallery, with -Drobolectric.installFakeMediaProvider=false
 *   -DimgList=A,B   for androidWm
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Counts of entries already printed per source; report starts from them so each event, toast,
     * broadcast and insert is printed once.
     */
    private int eventsPrinted;
    private int toastsPrinted;
    private int broadcastsPrinted;
    private int insertsPrinted;

    @Test
    public void start() {
        // Set before DartSide builds MainActivity, so the activity is created on the chosen API
        // level.
        DartSide.playSdk(Integer.getInteger("sdk", 35));
        DartSide dart = new DartSide(new File(System.getProperty("storage", ".")).getAbsoluteFile());
        dart.setAllFilesAccess(Boolean.getBoolean("manage"));
        ArrayList<String> imgList = new ArrayList<>(Arrays.asList(System.getProperty("imgList", "").split(",")));
        String[] calls = System.getProperty("call", "").split(",");
        for (String method : calls) {
            System.out.println("call " + method);
            // This call starts the picker and then waits for an answer, so it goes through
            // grantStorageTree, which answers with the storage root; the grant that got saved is
            // then printed.
            if (method.equals("get_data_permission")) {
                dart.grantStorageTree();
                report(dart);
                System.out.println("picker answered; flutter.getDataPermission = " + dart.activity
                        .getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.getDataPermission", null));
                continue;
            }
            // Both arguments go with every call; a call that needs neither ignores them, and
            // video_path is null when the property is not set.
            Object result = dart.call(method, "video_path", System.getProperty("video_path"), "imgList", imgList);
            System.out.println("Result: " + result);
            // report runs on every idle pass, so output shows up while the call is still working;
            // the condition looks at the whole event list, not only this call's events.
            dart.idleUntil(() -> {
                report(dart);
                return dart.events.contains("scanFinish");
            }, method.startsWith("Scan_All_") && method.equals(calls[calls.length - 1]) ? 60000 : 500);
        }
    }

    /** Prints what is new: events, started activities with their extras, toasts, broadcasts. */
    private void report(DartSide dart) {
        for (; eventsPrinted < dart.events.size(); eventsPrinted++) {
            System.out.println("event: " + dart.events.get(eventsPrinted));
        }
        Intent started;
        // getNextStartedActivity removes each intent from the queue as it returns it, so no
        // counter is needed here.
        while ((started = shadowOf(dart.activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + started + " extras " + started.getExtras());
        }
        for (; toastsPrinted < ShadowToast.shownToastCount(); toastsPrinted++) {
            // Only the latest toast's text is readable, so that text is printed once for each
            // toast shown since the last pass.
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Intent> broadcasts = shadowOf(dart.activity.getApplication()).getBroadcastIntents();
        for (; broadcastsPrinted < broadcasts.size(); broadcastsPrinted++) {
            System.out.println("broadcast: " + broadcasts.get(broadcastsPrinted).toUri(0));
        }
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(dart.activity.getContentResolver()).getInsertStatements();
        for (; insertsPrinted < inserts.size(); insertsPrinted++) {
            ShadowContentResolver.InsertStatement insert = inserts.get(insertsPrinted);
            System.out.println("inserted into " + insert.getUri() + ": " + insert.getContentValues());
        }
    }
}
