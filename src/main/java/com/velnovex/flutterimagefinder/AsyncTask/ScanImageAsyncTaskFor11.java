/*
 * Scans for files whose MIME type ends in jpg, jpeg or png through DocumentFile, so the root may
 * be a granted storage tree URI or a plain folder path. doInBackground takes the root from the
 * stored flutter.getDataPermission value for "all", or the RestoredPhotos folder otherwise, and
 * checkFileOfDirectory walks it level by level with a queue of folders. Matches that pass the age
 * and size filters reach the handler as URI strings under code 4000. A Timer from onPreExecute
 * reports fileCount under code 3000 every 100 ms until the task ends cancelled, which
 * doInBackground does before each return.
 */
package com.velnovex.flutterimagefinder.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.velnovex.flutterimagefinder.MainActivity;
import com.velnovex.flutterimagefinder.Utils.SPUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanImageAsyncTaskFor11 extends AsyncTask<String, Integer, Void> {
    /**
     * Entries visited, folders included; written by the worker thread and read on each timer tick.
     */
    int fileCount = 0;
    Context context;
    private Handler handler;
    private ProgressDialog progressDialog;
    int imgScanSettingTime;
    int imgScanSettingSize;
    private long minSize = 100;
    private TimerTask task;
    private final Timer timer = new Timer();

    private List<String> tempPaths = new ArrayList<>();
    /**
     * The filter settings are read once, so later settings changes do not reach this task.
     */
    public ScanImageAsyncTaskFor11(Context context, MainActivity.MyDataHandler handler) {
        this.context = context;
        this.handler = handler;
        imgScanSettingTime = SPUtils.getImgScanSettingTime(context);
        imgScanSettingSize = SPUtils.getImgScanSettingSize(context);
    }

    /**
     * Fixed at construction; all ages in isLegal are measured against this instant.
     */
    long nowMills = System.currentTimeMillis();

    /**
     * Same bands as the File-based check, but lastModified and length come from DocumentFile.
     * Example: time setting 3 allows 180 days, so a file modified 200 days before nowMills returns
     * false; a setting outside 1 to 4 skips that filter.
     */
    private boolean isLegal(DocumentFile f) {
        // 判断时间
        switch (imgScanSettingTime) {
            case 1 : {
                if (nowMills - f.lastModified() >  7 * DateUtils.DAY_IN_MILLIS){
                    return false;
                }
                break;
            }
            case 2 :{
                if (nowMills - f.lastModified() >  30 * DateUtils.DAY_IN_MILLIS){
                    return false;
                }
                break;
            }
            case 3 :{
                if (nowMills - f.lastModified() >  180 * DateUtils.DAY_IN_MILLIS){
                    return false;
                }
                break;
            }
            case 4 :{
                if (nowMills - f.lastModified() >  360 * DateUtils.DAY_IN_MILLIS){
                    return false;
                }
                break;
            }
        }
        // 判断大小
        switch (imgScanSettingSize) {
            case 1 :{
                if (f.length() >=  100 * 1024){
                    return false;
                }
                break;
            }
            case 2:{
                if (f.length() <  100 * 1024 || f.length() >= 1024 * 1024){
                    return false;
                }
                break;
            }
            // Setting 3 accepts 1,048,576 up to but not including 10,485,760 bytes: a
            // 5,242,880-byte file passes, one of exactly 10,485,760 bytes fails.
            case 3:{
                if (f.length() <  1024 * 1024 || f.length() >= 10 * 1024 * 1024){
                    return false;
                }
                break;
            }
            case 4 :{
                if (f.length() <  10 * 1024 * 1024 ){
                    return false;
                }
                break;
            }
        }

        return true;
    }

    @Override
    protected void onPreExecute() {
        // 创建一个每100ms发送一次已扫描文件数的定时任务
        task = new TimerTask() {
            @Override
            public void run() {
                // Checked on the timer thread; a cancel from any source stops the Timer on the
                // next tick.
                if (isCancelled()) {
                    timer.cancel();
                    return;
                }
                Message message = Message.obtain();
                message.what = 3000;
                message.obj = fileCount;
                handler.sendMessage(message);
            }
        };
        // 100 ms initial delay, then a fixed 100 ms period.
        timer.schedule(task, 100, 100);
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... strings) {
        String externalPath = null;
        SharedPreferences prefs =  context.getSharedPreferences("FlutterSharedPreferences",
                Context.MODE_PRIVATE);
        if (strings[0].equalsIgnoreCase("all")) {
            String defaultValue = Environment.getExternalStorageDirectory().getAbsolutePath();
            // getString returns the default only when the key is absent. After a failed scan
            // stores "", the next "all" scan reads "" and goes straight to the empty-path branch
            // of checkFileOfDirectory.
            externalPath = prefs.getString("flutter.getDataPermission", defaultValue);
        } else {
            // 只扫描本地 RestoredPhotos 目录
            externalPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/RestoredPhotos";
        }
        if (externalPath == null) {
            scanFinish();
            cancel(true);
            return null;
        }
        // The root stays a string here because checkFileOfDirectory decides between tree URI and
        // plain file from its scheme.
        checkFileOfDirectory(externalPath);
        // No second finish when the empty-path branch already sent one and cancelled, nor after an
        // outside cancel.
        if (handler != null &&  !isCancelled()) {
            scanFinish();
        }
        // Leaves the task cancelled, so onCancelled runs instead of onPostExecute and the timer
        // stops itself.
        cancel(true);
        return null;
    }
    /**
     * obj is the string "scanFinish" here, while count messages under the same code carry an
     * Integer.
     */
    private void scanFinish() {
        Message msg = Message.obtain();
        msg.what = 3000;
        msg.obj = "scanFinish";
        handler.sendMessage(msg);
    }

    public void checkFileOfDirectory(String path) {
        if(isCancelled()) {
            return;
        }
        // Clears the stored value to "", posts the toast to the handler's thread, sends the finish
        // message and cancels.
        if (path == null || path.isEmpty()){
            SharedPreferences prefs =  context.getSharedPreferences("FlutterSharedPreferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("flutter.getDataPermission", "");
            editor.apply();
            handler.post(() -> {
                Toast.makeText(context, "权限授予有误，请重新授予。", Toast.LENGTH_LONG).show();
            });
            scanFinish();
            cancel(true);
            return;
        }

        // A plain path parses with no content scheme, which selects the File-based branch below.
        Uri uri = Uri.parse(path);
        // A plain path (no stored grant, or the RestoredPhotos folder) is walked as files, and
        // its matches are reported as file URIs.
        DocumentFile folder = "content".equals(uri.getScheme())
                ? DocumentFile.fromTreeUri(context, uri) : DocumentFile.fromFile(new File(path));

        // 按层遍历目录树
        List<DocumentFile> folderList = new ArrayList<>();
        // remove(0) takes the oldest queued folder and subfolders are appended, so folderList
        // works as a FIFO queue.
        folderList.add(folder);
        while (!folderList.isEmpty()) {
            DocumentFile[] files = folderList.remove(0).listFiles();
            // A null listing ends the whole walk, dropping folders still queued; doInBackground
            // then sends its normal finish, not the permission branch.
            if (files == null) {
                break;
            }
            for (DocumentFile file : files) {
                // Checked per entry, so a cancel takes effect before the next entry is counted.
                if (isCancelled()) {
                    return;
                }
                // Folders are counted as well as files.
                fileCount++;
                if (file.isDirectory()) {
                    folderList.add(file);
                } else {
                    // Matched on the MIME type suffix, not the name: image/jpeg ends in jpeg and
                    // image/png in png.
                    if (file.getType().endsWith("jpg")
                            || file.getType().endsWith("jpeg")
                            || file.getType().endsWith("png")) {
                        if (handler != null) {

                            if (isLegal(file)) {
                                Message msg = Message.obtain();
                                msg.what = 4000;
                                // A content URI for a tree grant, a file URI for a plain path.
                                msg.obj = file.getUri().toString();

                                handler.sendMessage(msg);
                            }
                        }


                        // Each matching file pauses 10 ms whether it passed the filters or not;
                        // cancel(true) interrupts the sleep and the next loop check returns.
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * 将进度数值发送给 handler。
     *
     * @param values The values indicating progress.
     * @see #publishProgress
     * @see #doInBackground
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Sends only values[0], under the same code as the timer's count.
        if(isCancelled()) {
            // 任务已取消，不再更新界面或发送消息
            return;
        }
        // 发送消息更新UI
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 3000;
            msg.obj = values[0];
            handler.sendMessage(msg);
        }
    }

}
