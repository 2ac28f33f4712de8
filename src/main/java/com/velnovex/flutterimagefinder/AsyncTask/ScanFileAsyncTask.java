/*
 * Walks external storage on a background thread for files ending in .txt, .doc, .xls, .docx, .pdf
 * or .xlsx, and reports to a Handler each one that passes the stored age and size filters.
 * onPreExecute starts a Timer that sends the running entry count as message 3000 every 100 ms.
 * doInBackground picks the root and lists it with getFileList, then checkFileOfDirectory recurses
 * depth-first and sends each match's path as message 4000. At the end the string "scanFinish" goes
 * out on 3000, and the task cancels itself, which is what stops the timer.
 */
package com.velnovex.flutterimagefinder.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velnovex.flutterimagefinder.Utils.SPUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The String argument selects the root, and nothing leaves as a result: matches, counts and the
 * finish signal all go out through the handler.
 */
public class ScanFileAsyncTask extends AsyncTask<String, Integer, Void> {
    private ProgressDialog progressDialog;
    /**
     * Counts every entry visited, folders and skipped files included, so it runs ahead of the
     * number of matches; the scan thread increments it and the timer thread reads it on each tick.
     */
    int fileCount = 0;
    private long minSize = 100;
    private Handler handler;

    Context context;
    private final Timer timer = new Timer();
    private TimerTask task;
    private List<String> tempPaths = new ArrayList<>();

    /**
     * Taken once when the task is built, so every file's age is measured from that moment, not
     * from when the walk reaches it.
     */
    long nowMills = System.currentTimeMillis();
    int imgScanSettingTime;
    int imgScanSettingSize;

    public ScanFileAsyncTask(Context context, Handler handler) {
        super();
        this.context = context;
        this.handler = handler;
        imgScanSettingTime = SPUtils.getImgScanSettingTime(context);
        imgScanSettingSize = SPUtils.getImgScanSettingSize(context);
    }

    /**
     * Returns true when the file fits both the age window and the size band; a setting outside 1
     * to 4 puts no limit on that side. Example: time setting 2 with size setting 2 accepts a
     * 512,000-byte file changed 10 days ago, but rejects a 2 MiB file or one changed 40 days ago.
     */
    private boolean isLegal(File file) {
        switch (imgScanSettingTime) {
            case 1:
                // Windows are 7, 30, 180 (90 × 2) and 360 (90 × 4) days. File.lastModified gives 0
                // when it cannot read the time, which makes the age equal to nowMills, so such a
                // file fails every window.
                if (nowMills - file.lastModified() > 1 * 1000 * 60 * 60 * 24 * 7)
                    return false;
                break;
            case 2:
                if (nowMills - file.lastModified() > 1L * 1000 * 60 * 60 * 24 * 30)
                    return false;
                break;
            case 3:
                if (nowMills - file.lastModified() > 1L * 1000 * 60 * 60 * 24 * 90 * 2)
                    return false;
                break;
            case 4:
                if (nowMills - file.lastModified() > 1L * 1000 * 60 * 60 * 24 * 90 * 4)
                    return false;
                break;
        }
        // Bands include their lower bound and exclude their upper one: under 100 KiB, 100 KiB to 1
        // MiB, 1 to 10 MiB, 10 MiB and up. A file of exactly 102,400 bytes therefore falls in band
        // 2, not band 1.
        switch (imgScanSettingSize) {
            case 1:
                if (file.length() >= 100 * 1024) return false;
                break;
            case 2:
                if (file.length() < 100 * 1024 || file.length() >= 1 * 1024 * 1024)
                    return false;
                break;
            case 3:
                if (file.length() < 1 * 1024 * 1024 || file.length() >= 10 * 1024 * 1024)
                    return false;
                break;
            case 4:
                if (file.length() < 10 * 1024 * 1024)
                    return false;
                break;
        }
        return true;
    }

    @Override
    protected void onPreExecute() {
        task = new TimerTask() {
            public void run() {
                // Every return path of doInBackground cancels this task, so this check ends the
                // ticks after a normal finish as well as after a cancel from outside.
                if (isCancelled()) {
                    timer.cancel();
                    return;
                }
                Message msg = Message.obtain();
                msg.what = 3000;
                msg.obj = fileCount;// 传递给主线程的信息
                handler.sendMessage(msg);
            }
        };
        timer.schedule(task, 100, 100);
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... filePaths) {
        String path = "";
        // Any argument other than "all" (matched ignoring case) scans the RestoredPhotos folder
        // under the storage root instead.
        if (filePaths[0].equalsIgnoreCase("all")) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();// 指定目录地址
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/RestoredPhotos";// 指定目录地址
        }
        if (path == null) {
            scanFinish();
            this.cancel(true);
            return null;
        }

        checkFileOfDirectory(getFileList(path));
        // Skipped after a cancel from outside, and after the null-listing branch, which has
        // already sent scanFinish and cancelled; so at most one finish message goes out per run.
        if (handler != null && !isCancelled()) {
            scanFinish();
        }
        // Cancelling even after a normal finish lets the timer task see isCancelled and stop;
        // AsyncTask then calls onCancelled instead of onPostExecute.
        this.cancel(true);
        return null;
    }

    private void scanFinish() {
        Message msg = Message.obtain();
        msg.what = 3000;
        msg.obj = "scanFinish";// 传递给主线程的信息
        handler.sendMessage(msg);
    }

    public void checkFileOfDirectory(File[] contentFiles) {
        if (isCancelled()) return;
        // A null listing means the starting folder is not a readable directory (a missing one lists
        // as empty). This clears the stored grant, shows a toast on the handler's thread and
        // cancels the whole scan. An unreadable subfolder is skipped.
        if (contentFiles == null) {
            SharedPreferences preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            preferences.edit().putString("flutter.getDataPermission", "").apply();
            handler.post(() -> {
                        Toast.makeText(context, "权限授予有误，请重新授予。", Toast.LENGTH_LONG).show();
                    }
            );
            scanFinish();
            this.cancel(true);
            return;
        }
        for (int i = 0; i < contentFiles.length; i++) {
            // 若取消扫描，则停止
            if (isCancelled())
                return;
            fileCount++;
            if (contentFiles[i].isDirectory()) {// 递归扫描文件夹
                File[] subFiles = getFileList(contentFiles[i].getPath());
                if (subFiles != null)
                    checkFileOfDirectory(subFiles);
            } else {
                // The test is case-sensitive on the full path, so a file named REPORT.PDF is
                // skipped.
                if (!contentFiles[i].getPath().endsWith(".txt") && !contentFiles[i].getPath().endsWith(".doc") && !contentFiles[i].getPath().endsWith(".xls") && !contentFiles[i].getPath().endsWith(".docx") && !contentFiles[i].getPath().endsWith(".pdf") && !contentFiles[i].getPath().endsWith(".xlsx"))
                    continue;
                File file = contentFiles[i];
                if (handler != null && isLegal(file)) {
                    Message msg = Message.obtain();
                    msg.what = 4000;
                    msg.obj = contentFiles[i].getPath();// 传递给主线程的信息
                    handler.sendMessage(msg);
                    try {
                        // Pauses 10 ms after each reported match only, so 300 matches add at least
                        // 3 seconds to the scan.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public File[] getFileList(String path) {
        File dirs = new File(path);
        if (!dirs.exists()) return new File[0];
        if (!dirs.isDirectory()) return null;
        return dirs.listFiles();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (isCancelled())
            return;
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 3000;
            msg.obj = values[0];// 传递给主线程的信息
            handler.sendMessage(msg);
        }
    }
}
