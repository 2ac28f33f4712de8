/*
 * Scans for files whose MIME type ends in mp4 through DocumentFile, so the root may be a granted
 * storage tree URI or a plain folder path. doInBackground takes the root from the stored
 * flutter.getDataPermission value for "all", or RestoredPhotos otherwise, and checkFileOfDirectory
 * walks it level by level with a folder queue. Matches passing the age and size filters reach the
 * handler as URI strings under code 4000. A Timer from onPreExecute reports fileCount under code
 * 3000 every 100 ms until the task ends cancelled, which doInBackground does before each return.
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

import com.velnovex.flutterimagefinder.Utils.SPUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanVideoAsyncTaskFor11 extends AsyncTask<String, Integer, Void> {
    /**
     * Entries visited, folders included; the timer thread reads it while the worker thread
     * increments it.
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
     * Reads the filter settings once through the same getters as the image scans.
     */
    public ScanVideoAsyncTaskFor11(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        imgScanSettingTime = SPUtils.getImgScanSettingTime(context);
        imgScanSettingSize = SPUtils.getImgScanSettingSize(context);
    }

    /**
     * Set at construction; ages are measured from this instant, not from each check.
     */
    long nowMills = System.currentTimeMillis();

    /**
     * Same bands as the File-based check, with lastModified and length taken from DocumentFile.
     * Example: time setting 4 allows 360 days, so a video modified 400 days before nowMills
     * returns false.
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
            // Setting 2 accepts 102,400 up to but not including 1,048,576 bytes: a 512,000-byte
            // file passes, a 1,048,576-byte file fails.
            case 2:{
                if (f.length() <  100 * 1024 || f.length() >= 1024 * 1024){
                    return false;
                }
                break;
            }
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
                // A cancel from any source makes the next tick stop the Timer instead of sending.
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
        // 100 ms initial delay, then a 100 ms period.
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
            // The default applies only when the key is absent; once a failed scan has stored "",
            // an "all" scan reads "" and goes straight to the empty-path branch.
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
        // Passed as a string so checkFileOfDirectory can choose tree URI or plain file from the
        // scheme.
        checkFileOfDirectory(externalPath);
        // No second finish after the empty-path branch has sent one and cancelled, nor after an
        // outside cancel.
        if (handler != null &&  !isCancelled()) {
            scanFinish();
        }
        // Leaves the task cancelled so onCancelled runs and the timer stops on its next tick.
        cancel(true);
        return null;
    }

    /**
     * Same code as the count messages; obj is this string instead of an Integer.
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


        // A plain path has no content scheme and selects DocumentFile.fromFile below.
        Uri uri = Uri.parse(path);
        // A plain path (no stored grant, or the RestoredPhotos folder) is walked as files, and
        // its matches are reported as file URIs.
        DocumentFile folder = "content".equals(uri.getScheme())
                ? DocumentFile.fromTreeUri(context, uri) : DocumentFile.fromFile(new File(path));

        // 按层遍历目录树
        List<DocumentFile> folderList = new ArrayList<>();
        // remove(0) takes the oldest queued folder and subfolders are appended, so folderList acts
        // as a FIFO queue.
        folderList.add(folder);
        while (!folderList.isEmpty()) {
            DocumentFile[] files = folderList.remove(0).listFiles();
            // A null listing ends the whole walk, dropping queued folders; doInBackground then
            // sends the normal finish.
            if (files == null) {
                break;
            }
            for (DocumentFile file : files) {
                // Checked per entry, so a cancel stops the walk before the next entry.
                if (isCancelled()) {
                    return;
                }
                // Folders count as well as files.
                fileCount++;
                if (file.isDirectory()) {
                    folderList.add(file);
                } else {
                    // Matched on the MIME type suffix, so video/mp4 matches whatever the file name
                    // is.
                    if (file.getType().endsWith("mp4")) {
                        if (handler != null) {
                            if (isLegal(file)) {
                                Message msg = Message.obtain();
                                msg.what = 4000;
                                // A content URI for a tree grant, a file URI for a plain path.
                                msg.obj = file.getUri().toString();
                                handler.sendMessage(msg);
                            }

                        }
                        // Each mp4 pauses 100 ms whether it passed the filters or not, so 50
                        // videos add at least 5 seconds; cancel(true) interrupts the sleep and the
                        // next loop check returns.
                        try {
                            Thread.sleep(100);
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
        // Sends only values[0], under the code shared with the timer's count.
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
