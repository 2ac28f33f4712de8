/*
 * Runs the same filtered document scan as ScanFileAsyncTask, but over DocumentFile entries, so it
 * can read a tree granted through the document picker. doInBackground passes the root string to
 * checkFileOfDirectory, which walks breadth-first with a list used as a queue and sends each match
 * as message 4000. A 100 ms Timer sends counts on 3000. The walk's end is signalled with
 * "scanFinish" on 3000, after which the task cancels itself to stop that timer.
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
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.velnovex.flutterimagefinder.Utils.SPUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Android 11 variant. It walks the document tree whose URI is stored under
 * "flutter.getDataPermission" and reports each match as a URI string (a content URI in that
 * tree) instead of a file path.
 */
public class ScanFileAsyncTaskFor11 extends AsyncTask<String, Integer, Void> {
    private ProgressDialog progressDialog;
    int fileCount = 0;
    private long minSize = 100;
    private Handler handler;

    Context context;
    private final Timer timer = new Timer();
    private TimerTask task;
    private List<String> tempPaths = new ArrayList<>();
    long nowMills = System.currentTimeMillis();
    int imgScanSettingTime;
    int imgScanSettingSize;

    public ScanFileAsyncTaskFor11(Context context, Handler handler) {
        super();
        this.context = context;
        this.handler = handler;
        imgScanSettingTime = SPUtils.getImgScanSettingTime(context);
        imgScanSettingSize = SPUtils.getImgScanSettingSize(context);
    }

    /**
     * Example: size setting 3 accepts exactly 1,048,576 bytes but rejects 10,485,760. Time setting
     * 4 rejects a file last changed 361 days ago. DocumentFile reports 0 for an unknown time,
     * which fails every age window.
     */
    private boolean isLegal(DocumentFile file) {
        switch (imgScanSettingTime) {
            case 1:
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
                // Every return path of doInBackground cancels the task, so this stops the ticks
                // after a normal finish too.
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
        SharedPreferences preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String path = "";
        if (filePaths[0].equalsIgnoreCase("all")) {
            // The stored grant is read only for "all", with the storage root path as the fallback
            // when no key exists. A stored empty string, left by a failed grant, is passed on and
            // ends in the reset branch of checkFileOfDirectory.
            path = preferences.getString("flutter.getDataPermission", Environment.getExternalStorageDirectory().getAbsolutePath());
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/RestoredPhotos";// 指定目录地址
        }
        if (path == null) {
            scanFinish();
            this.cancel(true);
            return null;
        }

        checkFileOfDirectory(path);
        // Skipped after a cancel from outside, and after the empty-path branch, which has already
        // sent scanFinish and cancelled.
        if (handler != null && !isCancelled()) {
            scanFinish();
        }
        this.cancel(true);
        return null;
    }

    private void scanFinish() {
        Message msg = Message.obtain();
        msg.what = 3000;
        msg.obj = "scanFinish";// 传递给主线程的信息
        handler.sendMessage(msg);
    }

    public void checkFileOfDirectory(String path) {
        if (isCancelled()) return;
        // Because the key is cleared to an empty string, not removed, every later "all" scan lands
        // here again until MainActivity.onActivityResult stores a new grant.
        if (path == null || path.isEmpty()) {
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
        Uri parsedUri = Uri.parse(path);
        // A plain path (no stored grant, or the RestoredPhotos folder) is walked as files, and
        // its matches are reported as file URIs.
        DocumentFile documentFile = "content".equals(parsedUri.getScheme())
                ? DocumentFile.fromTreeUri(context, parsedUri) : DocumentFile.fromFile(new File(path));
        // An ArrayList used as a FIFO queue: folders are appended at the end and taken from the
        // front, so the tree is walked level by level with no recursion.
        List<DocumentFile> list = new ArrayList<>();
        list.add(documentFile);
        while (!list.isEmpty()) {// 循环语句
            DocumentFile temp = list.remove(0);//取出第一个DocumentFile，如果是文件夹，则遍历后移除，否则直接移除
            DocumentFile[] files = temp.listFiles();//先取出它的子目录
            // A null listing ends the whole walk, not just this folder; doInBackground then still
            // sends scanFinish unless the task was cancelled.
            if (files == null) return;
            for (DocumentFile docFile : files) {
                if (isCancelled())
                    return;
                // Counted for folders as well as files and before the name filter, so progress
                // runs ahead of matches.
                fileCount++;
                if (docFile.isDirectory()) {// 文件夹加入待扫描队列
                    list.add(docFile);
                } else {
                    // Names come from the document provider; a null name is skipped, and the
                    // suffix test is case-sensitive, so notes.TXT is not reported.
                    String name = docFile.getName();
                    if (name == null || (!name.endsWith(".txt") && !name.endsWith(".doc") && !name.endsWith(".xls") && !name.endsWith(".docx") && !name.endsWith(".pdf") && !name.endsWith(".xlsx")))
                        continue;
                    if (handler != null && isLegal(docFile)) {
                        Message msg = Message.obtain();
                        msg.what = 4000;
                        // For a tree grant this is a content URI, which has to be opened through a
                        // ContentResolver rather than as a File.
                        msg.obj = docFile.getUri().toString();// 传递给主线程的信息
                        handler.sendMessage(msg);
                    }
                    try {
                        // Unlike ScanFileAsyncTask, the 10 ms pause follows every file whose name
                        // matched a suffix, reported or not: 500 such files cost at least 5
                        // seconds even if the filters reject them all.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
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
