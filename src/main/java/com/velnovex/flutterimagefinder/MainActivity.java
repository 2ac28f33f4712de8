/*
 * Hosts the Flutter UI and answers calls on one MethodChannel: opening image editors, adding a
 * video to the MediaStore, starting and cancelling the document, photo and video scans, and
 * handling storage permissions. Every scan task gets the same MyDataHandler. That handler forwards
 * the tasks' count, match and finish messages to Dart through eventChannelPlugin.send, unless the
 * shared isCancel flag is set. A document-tree pick started with request code 11 comes back in
 * onActivityResult, which persists the grant and stores its URI where ScanFileAsyncTaskFor11 reads
 * it.
 */
package com.velnovex.flutterimagefinder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.hzw.doodle.DoodleActivity;
import cn.hzw.doodle.DoodleParams;

import com.velnovex.flutterimagefinder.AsyncTask.ScanFileAsyncTask;
import com.velnovex.flutterimagefinder.AsyncTask.ScanFileAsyncTaskFor11;
import com.velnovex.flutterimagefinder.AsyncTask.ScanImageAsyncTask;
import com.velnovex.flutterimagefinder.AsyncTask.ScanImageAsyncTaskFor11;
import com.velnovex.flutterimagefinder.AsyncTask.ScanVideoAsyncTask;
import com.velnovex.flutterimagefinder.AsyncTask.ScanVideoAsyncTaskFor11;
import com.velnovex.flutterimagefinder.Utils.FileUriUtils;
import com.velnovex.flutterimagefinder.plugin.EventChannelPlugin;
import com.velnovex.flutterimagefinder.wm.TestWM;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FlutterActivity {
    /**
     * Must match the channel name used on the Dart side, or calls never reach this handler.
     */
    private static final String CHANNEL = "com.velnovex.flutterimagefinder/base_channel";

    private static final String Method_Insert_Video_Gallery = "Insert_Video_Gallery";
    private static final String Method_Scan_All_Video = "Scan_All_Video";
    private static final String Method_Scan_All_File = "Scan_All_File";
    private static final String Method_Cancel_Scan_All_Video = "Cancel_Scan_All_Video";
    private static final String Method_Cancel_Scan_All_Photo = "Cancel_Scan_All_Photo";
    private static final String Method_Cancel_Scan_All_File = "Cancel_Scan_All_File";
    private static final String Method_Scan_All_Photo = "Scan_All_Photo";
    private static final String Method_Open_MANAGE_EXTERNAL_Permission = "open_manage_permission";
    private static final String Method_Check_MANAGE_EXTERNAL_Permission = "check_manage_permission";
    private static final String Method_Get_Data_Permission = "get_data_permission";
    EventChannelPlugin eventChannelPlugin;
    /**
     * Each incoming call replaces this with its reply object; only check_manage_permission
     * answers, and it does so through the lambda's own parameter.
     */
    MethodChannel.Result result;

    ScanVideoAsyncTaskFor11 scanVideoAsyncTaskFor11;
    ScanVideoAsyncTask scanVideoAsyncTask;
    ScanImageAsyncTaskFor11 scanImageAsyncTaskFor11;
    ScanImageAsyncTask scanImageAsyncTask;
    ScanFileAsyncTaskFor11 scanFileAsyncTaskFor11;
    ScanFileAsyncTask scanFileAsyncTask;
    private MyDataHandler myDataHandler;
    MethodChannel methodChannel;

    /**
     * One flag for all three scan kinds: any scan start clears it, any cancel call sets it, and
     * MyDataHandler drops every message while it is set. Cancelling the video scan therefore also
     * silences a photo or file scan that is still running, until the next start call.
     */
    private boolean isCancel = false;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Created on the thread running configureFlutterEngine, the UI thread, so every scan
        // message and the scanners' posted toasts are handled there.
        myDataHandler = new MyDataHandler();
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        methodChannel.setMethodCallHandler((call, result) -> {
            this.result = result;
            switch (call.method) {
                case "androidWm":
                    // One image opens the doodle editor under request code 23; any other count,
                    // including zero, opens TestWM with the whole list.
                    List<String> imgList = call.argument("imgList");
                    if (imgList.size() == 1) {
                        String imgPath = imgList.get(0);
                        final DoodleParams params = new DoodleParams();
                        params.mIsFullScreen = true;
                        params.mImagePath = imgPath;
                        params.mPaintUnitSize = 6;
                        // 0xffff0000 is opaque red in ARGB.
                        params.mPaintColor = 0xffff0000;
                        params.mSupportScaleItem = true;
                        // onActivityResult handles only request code 11, so the edited image is
                        // not read back here.
                        DoodleActivity.startActivityForResult(this,params ,23);

                    } else {
                        Intent intent = new Intent(MainActivity.this, TestWM.class);
                        // The cast relies on the channel codec decoding a Dart list as an
                        // ArrayList.
                        intent.putStringArrayListExtra("imgList", (ArrayList<String>) imgList);
                        startActivity(intent);
                    }
                    break;
                case Method_Insert_Video_Gallery:
                    String video_path = call.argument("video_path");
                    File file=new File(video_path);
                    saveVideo(getApplicationContext(), file );
                    break;
                case Method_Scan_All_Video:
                    // Cleared before starting, so messages from the new task reach Dart even if an
                    // earlier cancel set the flag.
                    isCancel = false;
                    // API 30 and up use the For11 tasks; for documents that means walking the tree
                    // stored by onActivityResult instead of File listings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // A scan of the same kind still running from an earlier call is cancelled.
                        if (scanVideoAsyncTaskFor11 != null) scanVideoAsyncTaskFor11.cancel(true);
                        scanVideoAsyncTaskFor11 = new ScanVideoAsyncTaskFor11(MainActivity.this, myDataHandler);
                        scanVideoAsyncTaskFor11.execute("all");
                    } else {
                        if (scanVideoAsyncTask != null) scanVideoAsyncTask.cancel(true);
                        scanVideoAsyncTask = new ScanVideoAsyncTask(MainActivity.this, myDataHandler);
                        scanVideoAsyncTask.execute("all");
                    }
                    break;
                case Method_Scan_All_Photo:
                    isCancel = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (scanImageAsyncTaskFor11 != null) scanImageAsyncTaskFor11.cancel(true);
                        scanImageAsyncTaskFor11 = new ScanImageAsyncTaskFor11(MainActivity.this, myDataHandler);
                        scanImageAsyncTaskFor11.execute("all");
                    } else {
                        if (scanImageAsyncTask != null) scanImageAsyncTask.cancel(true);
                        scanImageAsyncTask = new ScanImageAsyncTask(MainActivity.this, myDataHandler);
                        scanImageAsyncTask.execute("all");
                    }
                    break;
                case Method_Scan_All_File:
                    isCancel = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (scanFileAsyncTaskFor11 != null) scanFileAsyncTaskFor11.cancel(true);
                        scanFileAsyncTaskFor11 = new ScanFileAsyncTaskFor11(MainActivity.this, myDataHandler);
                        scanFileAsyncTaskFor11.execute("all");
                    } else {
                        if (scanFileAsyncTask != null) scanFileAsyncTask.cancel(true);
                        scanFileAsyncTask = new ScanFileAsyncTask(this, myDataHandler);
                        scanFileAsyncTask.execute("all");
                    }
                    break;
                case Method_Cancel_Scan_All_Photo:
                    // Both variants are cancelled, whichever is running. Setting isCancel
                    // afterwards also drops count or match messages the task queued before it saw
                    // the cancel.
                    if (scanImageAsyncTask != null) {
                        scanImageAsyncTask.cancel(true);
                    }
                    if (scanImageAsyncTaskFor11 != null) {
                        scanImageAsyncTaskFor11.cancel(true);
                    }
                    isCancel = true;
                    break;
                case Method_Cancel_Scan_All_Video:
                    if (scanVideoAsyncTask != null) {
                        scanVideoAsyncTask.cancel(true);
                    }
                    if (scanVideoAsyncTaskFor11 != null) {
                        scanVideoAsyncTaskFor11.cancel(true);
                    }
                    isCancel = true;
                    break;
                case Method_Cancel_Scan_All_File:
                    if (scanFileAsyncTask != null) {
                        scanFileAsyncTask.cancel(true);
                    }
                    if (scanFileAsyncTaskFor11 != null) {
                        scanFileAsyncTaskFor11.cancel(true);
                    }
                    isCancel = true;
                    break;
                case Method_Get_Data_Permission:
                    // Request code 11 is the one onActivityResult matches to persist and store the
                    // picked tree URI.
                    FileUriUtils.startForRoot(this, 11);
                    break;
                case Method_Check_MANAGE_EXTERNAL_Permission:
                    // Below API 30 there is no all-files-access permission, so the answer is true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (Environment.isExternalStorageManager()) {
                            result.success(true);
                        } else {
                            result.success(false);
                        }
                    } else {
                        result.success(true);
                    }
                    break;

                case Method_Open_MANAGE_EXTERNAL_Permission:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//Android 11的特殊判断
                        // Opens the settings page only when access is missing; when it is already
                        // granted, nothing is shown and no reply is sent.
                        if (!Environment.isExternalStorageManager()) {//未授权 跳转到授权页面
                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Toast.makeText(MainActivity.this, "您的设备是android11，扫描前需要所有文件扫描权限。", Toast.LENGTH_LONG).show();
                            MainActivity.this.startActivity(intent);
                        }
                    }
                    break;
            }
        });
        //获取eventchannel实例
        eventChannelPlugin = EventChannelPlugin.registerWith(flutterEngine.getDartExecutor().getBinaryMessenger());
    }

    /**
     * Builds the MediaStore row from the file, inserts it into the external video collection, then
     * broadcasts a media-scan intent carrying the URI the insert returned.
     */
    public static void saveVideo(Context context, File targetFile) {
        ContentResolver resolver = context.getContentResolver();
        long dateTaken = System.currentTimeMillis();
        ContentValues content = getVideoContentValues(targetFile, dateTaken);
        Uri insertedUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insertedUri);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * All three time columns get the same millisecond value, and the MIME type is video/mp4
     * whatever the file's extension; a missing file gives size 0.
     */
    public static ContentValues getVideoContentValues(File file, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put("title", file.getName());
        values.put("_display_name", file.getName());
        values.put("mime_type", "video/mp4");
        values.put("datetaken", dateTaken);
        values.put("date_modified", dateTaken);
        values.put("date_added", dateTaken);
        values.put("_data", file.getAbsolutePath());
        values.put("_size", file.length());
        return values;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no intent data is ignored for every request code.
        if (data == null) return;
        switch (requestCode) {
            case 11:
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    // The mask keeps only the read and write grants the returned intent carries:
                    // if it grants read alone, only read is persisted.
                    getContentResolver().takePersistableUriPermission(treeUri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION) & data.getFlags());
                    //把Uri转成String保存。
                    SharedPreferences preferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                    // Same file and key that ScanFileAsyncTaskFor11 reads for an "all" scan and
                    // clears to an empty string when the grant fails.
                    preferences.edit().putString("flutter.getDataPermission", treeUri.toString()).apply();
                }
        }
    }

    /**
     * Forwards the message value unchanged to the event channel for codes 3000 and 4000 and
     * ignores other codes. The receiver has only the value's type and content to tell an Integer
     * count, the string scanFinish and a path or URI apart.
     */
    public class MyDataHandler extends android.os.Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3000:
                case 4000:
                    if (isCancel) return;
                    eventChannelPlugin.send(msg.obj);
                    break;
            }
        }
    }

}
