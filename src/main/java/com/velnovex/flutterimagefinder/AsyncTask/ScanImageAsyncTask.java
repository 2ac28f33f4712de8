/*
 * Walks a folder tree under external storage on the worker thread and reports each .jpg, .jpeg or
 * .png file that passes the age and size filters read from settings. doInBackground picks the
 * root, getFileList lists it, and checkFileOfDirectory recurses depth-first, sending each matching
 * path to the handler under code 4000. A Timer started in onPreExecute sends the running fileCount
 * under code 3000 every 100 ms, and the string "scanFinish" under the same code marks the end.
 * doInBackground cancels the task before each return, and that cancelled state is what makes the
 * timer's next tick stop the Timer.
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

import com.velnovex.flutterimagefinder.MainActivity;
import com.velnovex.flutterimagefinder.Utils.SPUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanImageAsyncTask extends AsyncTask<String, Integer, Void> {
    /**
     * Entries visited so far, folders included; the worker thread increments it and the timer
     * thread reads it for each count message.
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
     * Both filter settings are read once here, so a settings change after construction does not
     * affect a scan already created.
     */
    public ScanImageAsyncTask(Context context, MainActivity.MyDataHandler handler) {
        this.context = context;
        this.handler = handler;
        imgScanSettingTime = SPUtils.getImgScanSettingTime(context);
        imgScanSettingSize = SPUtils.getImgScanSettingSize(context);
    }

    /**
     * Set when the task object is built, so every file age in isLegal is measured from
     * construction time rather than from the moment of the check.
     */
    long nowMills = System.currentTimeMillis();

    /**
     * Returns false as soon as one filter fails; a setting outside 1 to 4 matches no case and
     * skips that filter. Example: time setting 1 and a file last modified 8 days before nowMills
     * gives 8 days > 7 days, so it is rejected. A File whose lastModified is 0 looks older than
     * every limit and fails any time setting.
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
            // Size bands are half-open on 100 * 1024 = 102,400 and 1024 * 1024 = 1,048,576 bytes;
            // a length equal to a boundary belongs to the higher band, so exactly 102,400 bytes
            // fails setting 1 and passes setting 2.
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
                // The timer runs on its own thread; once the task is cancelled, by a caller or by
                // doInBackground itself, the next tick stops the whole Timer instead of sending.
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
        // First count after 100 ms, then every 100 ms until the cancellation check above stops it.
        timer.schedule(task, 100, 100);
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... strings) {
        String externalPath = null;
        // Only the first argument is read, so execute needs at least one string; "all" in any
        // letter case scans the whole external storage root, any other value only RestoredPhotos.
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
        // A missing root lists as an empty array and ends with a normal finish; a root that is not
        // a directory, or whose listing fails, reaches the null branch of checkFileOfDirectory.
        checkFileOfDirectory(getFileList(externalPath));
        // Skipped when checkFileOfDirectory has already sent scanFinish and cancelled, so that
        // path yields one finish message; also skipped after an outside cancel.
        if (handler != null &&  !isCancelled()) {
            scanFinish();
        }
        // Ending cancelled makes AsyncTask call onCancelled instead of onPostExecute.
        cancel(true);
        return null;
    }
    /**
     * Shares code 3000 with the timer's count; obj is this string here and an Integer there, which
     * is the only difference between the two.
     */
    private void scanFinish() {
        Message msg = Message.obtain();
        msg.what = 3000;
        msg.obj = "scanFinish";
        handler.sendMessage(msg);
    }

    /**
     * A null listing of the starting folder cancels the whole scan. An unreadable subfolder is
     * skipped.
     */
    public void checkFileOfDirectory(File[] files) {
        if(isCancelled()) {
            return;
        }
        // Clears the stored flutter.getDataPermission value, then posts the toast so it is created
        // on the handler's thread rather than the worker thread, then finishes and cancels.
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
        // Cancellation is rechecked per entry, so it takes effect at the next entry even deep in
        // the recursion, and each enclosing loop returns on its own next check.
        for (int i = 0; i < files.length; i++) {
            if(isCancelled()) {
                return;
            }
            // Counted before the type test, so folders and non-image files raise the count too.
            fileCount++;

            if (files[i].isDirectory()) {
                File[] subFiles = getFileList(files[i].getPath());
                if (subFiles != null) {
                    // Depth-first: a subfolder is walked completely before the next sibling entry.
                    checkFileOfDirectory(subFiles);
                }
            } else {
                // Matching is case-sensitive on the full path, so a name ending in .JPG is not
                // matched.
                if (files[i].getPath().endsWith(".jpg")
                        || files[i].getPath().endsWith(".jpeg")
                        || files[i].getPath().endsWith(".png")) {
                    if (handler != null) {
                        if (isLegal(files[i])) {
                            Message msg = Message.obtain();
                            msg.what = 4000;
                            msg.obj = files[i].getPath();
                            handler.sendMessage(msg);
                        }
                    }
                    // Every image-extension file pauses 10 ms whether or not it passed the
                    // filters, so 1,000 images add at least 10 seconds. cancel(true) interrupts
                    // this sleep; the exception is printed and the loop's next check returns.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    public File[] getFileList(String dirPath) {
        File f = new File(dirPath);
        // A missing folder lists as empty. Returns null for a non-directory, and listFiles can also
        // return null for a directory that cannot be read.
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
        // Forwards only values[0], under the same code 3000 as the timer's count and the finish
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
