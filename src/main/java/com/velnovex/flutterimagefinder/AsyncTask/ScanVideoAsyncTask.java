/*
 * Walks a folder tree under external storage on the worker thread and reports each .mp4 file that
 * passes the age and size filters read from the same settings getters as the image scan.
 * doInBackground picks the root, getFileList lists it, and checkFileOfDirectory recurses
 * depth-first, sending matching paths under code 4000 to the handler. A Timer from onPreExecute
 * sends fileCount under code 3000 every 100 ms; "scanFinish" under that code marks the end.
 * doInBackground cancels the task before each return, which lets the timer's next tick stop the
 * Timer.
 */
package com.velnovex.flutterimagefinder.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.velnovex.flutterimagefinder.Utils.SPUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanVideoAsyncTask extends AsyncTask<String, Integer, Void> {
    /**
     * Entries visited, folders included; incremented on the worker thread and read by the timer
     * thread.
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
     * Settings are read once, so a change after construction does not affect this scan.
     */
    public ScanVideoAsyncTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        imgScanSettingTime = SPUtils.getImgScanSettingTime(context);
        imgScanSettingSize = SPUtils.getImgScanSettingSize(context);
    }

    /**
     * Set once at construction; every age check uses this instant.
     */
    long nowMills = System.currentTimeMillis();

    /**
     * A failing age or size band returns false; settings outside 1 to 4 skip that check. Example:
     * time setting 2 allows 30 days, so a video modified 45 days before nowMills is rejected. A
     * File whose lastModified is 0 fails any time setting.
     */
    private boolean isLegal(File f) {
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
            case 3:{
                if (f.length() <  1024 * 1024 || f.length() >= 10 * 1024 * 1024){
                    return false;
                }
                break;
            }
            // Setting 4 keeps only files of at least 10 * 1024 * 1024 = 10,485,760 bytes, so a
            // 10,485,759-byte video fails and one of exactly 10,485,760 bytes passes.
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
                // Runs on the timer thread; any cancel, including the one at the end of
                // doInBackground, stops the Timer on the next tick.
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
        // First count after 100 ms, then every 100 ms.
        timer.schedule(task, 100, 100);
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... strings) {
        String externalPath = null;
        // Only the first argument is read, so execute needs at least one string; "all" in any case
        // scans the storage root, anything else only RestoredPhotos.
        if (strings[0].equalsIgnoreCase("all")) {
            externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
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
        // A missing root lists as empty and ends normally; a non-directory root, or a failed
        // listing, reaches the null branch of checkFileOfDirectory.
        checkFileOfDirectory(getFileList(externalPath));
        // Sends the same message scanFinish would, but only when the walk ended without a cancel,
        // so the null branch's own finish is not repeated.
        if (handler != null &&  !isCancelled()) {
            Message msg = Message.obtain();
            msg.what = 3000;
            msg.obj = "scanFinish";
            handler.sendMessage(msg);
        }
        // Ending cancelled means AsyncTask calls onCancelled instead of onPostExecute.
        cancel(true);
        return null;
    }

    /**
     * obj is the string here and an Integer in the timer's messages under the same code.
     */
    private void scanFinish() {
        Message msg = Message.obtain();
        msg.what = 3000;
        msg.obj = "scanFinish";
        handler.sendMessage(msg);
    }

    /**
     * Recursive walk. A null listing of the starting folder cancels the whole scan. An unreadable
     * subfolder is skipped.
     */
    public void checkFileOfDirectory(File[] files) {
        if(isCancelled()) {
            return;
        }

        // Clears the stored flutter.getDataPermission value, posts the toast so it runs on the
        // handler's thread, then finishes and cancels.
        if (files == null){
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
        // Rechecked per entry; after a cancel each enclosing recursion level returns at its own
        // next check.
        for (int i = 0; i < files.length; i++) {
            if(isCancelled()) {
                return;
            }
            // Counted before the type test, so folders and non-video files raise the count too.
            fileCount++;
            if (files[i].isDirectory()) {
                File[] subFiles = getFileList(files[i].getPath());
                // Depth-first: a subfolder is finished before the next sibling is visited.
                if (subFiles != null) {
                    checkFileOfDirectory(subFiles);
                }
            } else {
                // Case-sensitive match on the full path, so a name ending in .MP4 is not matched.
                if (files[i].getPath().endsWith(".mp4")) {
                    if (handler != null
                    ) {
                        if (isLegal(files[i])){
                            Message msg = Message.obtain();
                            msg.what = 4000;
                            msg.obj = files[i].getPath();
                            handler.sendMessage(msg);
                        }
                    }
                    // Each .mp4 pauses 200 ms whether or not it passed the filters, so 100 videos
                    // add at least 20 seconds; cancel(true) interrupts the sleep and the loop's
                    // next check returns.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    public File[] getFileList(String dirPath) {
        File f = new File(dirPath);
        // A missing folder lists as empty. listFiles may still return null for a directory that
        // cannot be read, and the caller handles that the same way as this branch.
        if (!f.exists()) {
            return new File[0];
        }
        if (!f.isDirectory()) {
            return null;
        }
        return f.listFiles();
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
        // Forwards only values[0], under the code shared with the timer's count and the finish
        // marker.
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
