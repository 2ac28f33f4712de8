/*
 * Each test builds one DartSide per case: its constructor wires storage and the documents provider
 * before launching MainActivity, so both are in place when the activity starts. call and the
 * listen request are synchronous sends; work on the main looper only moves on when idleUntil or
 * scan idles it, and events keeps growing across calls until a test clears it.
 */
package com.velnovex.flutterimagefinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;
import com.velnovex.flutterimagefinder.plugin.EventChannelPlugin;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Dart side and the rest of the system around MainActivity, for the tests and AppStart:
 * external storage is a real folder, served by the documents provider stand-in; MainActivity is
 * launched, and its event channel is listened to.
 */
public class DartSide {
    public static final String BASE_CHANNEL = "com.velnovex.flutterimagefinder/base_channel";
    public final MainActivity activity;
    public final BinaryMessenger messenger;
    /** What reached the Dart side through the event channel, in order. */
    public final List<Object> events = new ArrayList<>();

    public DartSide(File storage) {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Environment.isExternalStorageManager throws under Robolectric until an external dir exists.
        ShadowEnvironment.addExternalDir("external");
        // Registered under its authority, so tree and document URIs built with it, as
        // grantStorageTree and ScanTest do, resolve to files under the storage folder.
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(ExternalStorageProvider.AUTHORITY);
        // setup takes the activity through its full launch to a resumed, visible state.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Sending listen makes EventChannelPlugin's onListen run; each event its sink then sends
        // comes back through this reply and is appended to events.
        messenger.send(EventChannelPlugin.CHANNEL, new MethodCall("listen", null), events::add);
    }

    /** Plays a device of the given API level, e.g. 29 for one below Android 11. */
    public static void playSdk(int sdk) {
        // SDK_INT is a static final field, so only reflection can change it; code that reads it
        // afterwards sees the new level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Grants or withholds all-files access (Android 11+), as the system's settings screen would. */
    public void setAllFilesAccess(boolean granted) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is keyed by the app's uid and package, as the system stores it; IGNORED stands
        // for withheld.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.getApplicationInfo().uid,
                activity.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Sends a method call with the given key-value arguments; returns its Result, or null. */
    public Object call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Keys and values alternate; a trailing key with no value is dropped.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // A one-element array lets the lambda write the reply; only a reply given before send
        // returns is seen, otherwise null comes back.
        Object[] result = {null};
        messenger.send(BASE_CHANNEL, new MethodCall(method, arguments), reply -> result[0] = reply);
        return result[0];
    }

    /** Answers the document-tree picker that get_data_permission starts with the storage root. */
    public ShadowActivity.IntentForResult grantStorageTree() {
        call("get_data_permission");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Delivers RESULT_OK for the picker's request, with a tree URI for the storage root and
        // read and write grant flags, as the picker would return them.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        return picker;
    }

    /** Idles the main looper, where MainActivity's handler runs, until done holds or ms pass. */
    public boolean idleUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Each round idles the main looper, then sleeps 10 ms so background scan threads can post
        // more results; with ms 500 that is at most about 50 rounds.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return done.getAsBoolean();
    }

    /** Sends a scan call and idles until "scanFinish" arrives (20 s at the most), then 0.2 s more. */
    public List<Object> scan(String method) {
        call(method);
        idleUntil(() -> events.contains("scanFinish"), 20000);
        // The extra 0.2 s catches anything sent after scanFinish, which assertScanFound would then
        // reject.
        idleUntil(() -> false, 200);
        return events;
    }
}
