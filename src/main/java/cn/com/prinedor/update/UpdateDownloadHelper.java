/*
 * Checks a remote version list for web files that are newer than the versions recorded on the
 * device, downloads them into the app's files/www directory and then restarts the activity.
 * checkAndUpdate stores the activity and the target directory, then calls checkVersion. If the
 * check interval has passed, a background thread fetches the JSON, queues each entry whose version
 * is higher than its stored one, and posts MSG_DONE to the handler. The handler starts UpdateTask,
 * which downloads every queued file through download, records the new versions and the check time,
 * and restarts the activity. All of this state lives in the singleton's fields.
 */
package cn.com.prinedor.update;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.prinedor.camera.CustomAsyncTask;
import cn.com.prinedor.util.DeviceUtil;
import cn.com.prinedor.util.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update file download helper.
 */

public class UpdateDownloadHelper {

    /**
     * The one shared instance. Because the list, URL and flags below sit on it, they carry over
     * between checkAndUpdate calls until clean() resets them.
     */
    private static UpdateDownloadHelper mInstance;

    private static final Object syncObj = new Object();

    /**
     * The response must have "success" set to true and carry "data" and "update_url", or the check
     * stops without queuing anything.
     */
    private final String UPDATE_URL = "http://app.example/update/zgapp/versions.json";
    private final int MSG_DONE = 0;
    /**
     * Becomes true once any listed file is newer than its stored version, and the handler starts
     * downloading only while it is set.
     */
    private boolean isNeedUpdate = false;
    /**
     * Only the check thread sets this, and only clean() clears it; while it is true, checkVersion
     * returns at once.
     */
    private boolean isRunning = false;

    /**
     * 更新文件存放路径
     */
    private String file_path;
    /**
     * 更新文件URL
     */
    private String download_url;
    /**
     * 记录需要更新的文件列表
     */
    private ArrayList<UpdateInfo> mUpdateInfoList;
    /**
     * 更新任务
     */
    private UpdateTask mUpdateTask;
    /**
     * 更新对话框
     */
    private ProgressDialog mProgressDialog;
    /**
     * 更新配置类
     */
    private VersionConfig mVersionConfig;
    /**
     * 所属Activity
     */
    private CordovaActivity mActivity;

    /**
     * Creates the instance lazily and checks again inside the lock, so two threads that both pass
     * the first test still create only one instance.
     */
    public static UpdateDownloadHelper getInstance() {
        if (null == mInstance) {
            synchronized (syncObj) {
                if (mInstance == null) {
                    mInstance = new UpdateDownloadHelper();
                }
            }
        }
        return mInstance;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this instance, so the
     * check thread's MSG_DONE makes UpdateTask start on that thread.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_DONE:
                    //  Start update
                    if (mUpdateInfoList != null && mUpdateInfoList.size() != 0 && isNeedUpdate) {
                        // The task is started only when the check queued at least one newer file;
                        // an empty list or no newer versions leaves everything unchanged.
                        mUpdateTask = new UpdateTask();
                        // The parameters are ignored, because doInBackground reads the shared list
                        // instead.
                        mUpdateTask.execute(null, null);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One queued file: its path relative to both download_url and file_path, and the version it
     * will be recorded as once the download succeeds.
     */
    class UpdateInfo {
        String file;
        int version;

        private UpdateInfo(String file, int version) {
            this.file = file;
            this.version = version;
        }
    }


    private UpdateDownloadHelper() {
    }

    /**
     * 检测更新
     */
    private void checkVersion() {
        // Stops a second check while one has already set isRunning.
        if (isRunning) {
            return;
        }
        if (mActivity == null) {
            return;
        }

        // The config is created once, from the first activity passed in, and reused afterwards.
        if (mVersionConfig == null) {
            mVersionConfig = new VersionConfig(mActivity);
        }
        // Only checks again once the last recorded check time is more than the config's interval
        // in the past.
        if (mVersionConfig.isNeedUpdate()) {
            // need check update.
            new Thread() {
                public void run() {
                    // Set before the request is made, so every later early return below leaves it
                    // true until clean() is called.
                    isRunning = true;

                    HttpRequest request = new HttpRequest(UPDATE_URL);
                    String result = request.get();
                    // An empty or failed response ends the thread without posting MSG_DONE.
                    if (result == null || "".equals(result)) {
                        return;
                    }

                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        if (!jsonObj.has("success") || !jsonObj.getBoolean("success") || !jsonObj.has("data") || !jsonObj.has("update_url")) {
                            return;
                        }

                        // Used as a plain prefix with the file path appended directly, so a prefix
                        // ending in "/" plus "js/app.js" gives the file's full URL.
                        download_url = jsonObj.getString("update_url");
                        JSONArray array = jsonObj.getJSONArray("data");
                        int len = array.length();
                        JSONObject obj;
                        UpdateInfo update_info;

                        // The list is created only once and only ever appended to, so entries from
                        // an earlier check stay queued until clean() clears them.
                        if (mUpdateInfoList == null) {
                            mUpdateInfoList = new ArrayList<UpdateInfo>();
                        }

                        for (int i = 0; i < len; i++) {
                            obj = array.getJSONObject(i);
                            // Fields missing from an entry stay null or 0; an entry with version 0
                            // is never newer than the stored default of 0, so it is never queued.
                            update_info = new UpdateInfo(null, 0);
                            if (obj.has("file")) {
                                update_info.file = obj.getString("file");
                            }
                            if (obj.has("version")) {
                                update_info.version = obj.getInt("version");
                            }
                            // The stored version is keyed by the MD5 of the file path and defaults
                            // to 0, so a file never downloaded with remote version 1 is queued.
                            int oldVersion = mVersionConfig.getVersionNum(DeviceUtil.md5(update_info.file));
                            Log.d("checkVersion", update_info.file + "["+oldVersion+","+update_info.version+"]");

                            // For example, stored 3 and remote 4 queues the file; stored 4 and
                            // remote 4 does not.
                            if(update_info.version > oldVersion) {
                                mUpdateInfoList.add(update_info);
                                isNeedUpdate = true;
                            }
                        }

                        // Posted only after the whole array has parsed; a JSONException on any
                        // entry skips the message, although entries read before it stay queued.
                        handler.sendEmptyMessage(MSG_DONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

    }

    /**
     * file_path ends in "/www/", so file "js/app.js" is saved as the files dir plus
     * "/www/js/app.js".
     */
    public void checkAndUpdate(CordovaActivity mActivity){
        this.mActivity = mActivity;
        file_path = mActivity.getFilesDir().getAbsolutePath() + "/www/";
        checkVersion();
    }

    /**
     * Empties the queue, stops a running task and clears isRunning, which lets the next
     * checkAndUpdate check again.
     */
    public void clean(){
        if (mUpdateInfoList != null) {
            mUpdateInfoList.clear();
        }
        if (mUpdateTask != null) {
            mUpdateTask.stop();
        }

        isRunning = false;
    }

    /**
     * Shows a progress dialog, downloads the queued files off the calling thread, then restarts
     * the activity.
     */
    class UpdateTask extends CustomAsyncTask<Boolean, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
            }
            mProgressDialog.setMessage("检测到更新，正在下载，请稍候......");
            mProgressDialog.setCancelable(false);
            // The bar counts files, not bytes: its maximum is the queue length, and it advances by
            // one after each file.
            mProgressDialog.setMax(mUpdateInfoList.size());
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.show();

            Log.d("UpdateDownloadHelper", "Pre Update");
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            UpdateInfo update_info;
            // Turns false if any file fails, but the loop still goes on to the remaining files and
            // records the versions of those that succeeded.
            boolean success = true;
            int size = mUpdateInfoList.size();

            for (int i = 0; i < size; i++) {
                update_info = mUpdateInfoList.get(i);
                try {
                    String target = file_path + update_info.file;
                    // The canonical-path check runs before any network access, so a path that
                    // leaves the www directory is never fetched.
                    if (isWithinDir(file_path, target)
                            && download(download_url + update_info.file, target)) {
                        mVersionConfig.setVersionNum(DeviceUtil.md5(update_info.file), update_info.version);
                    } else {
                        success = false;
                    }
                    // Set to i+1, so after the third of five files the bar shows 3 of 5.
                    mProgressDialog.setProgress(i+1);
                } catch (IOException e) {
                    Log.e("UpdateDownloadHelper", e.getMessage());
                    success = false;
                }
            }

            // Written even after failures, so a failed update is not retried until the check
            // interval has passed again.
            mVersionConfig.setCheckVersionTime(System.currentTimeMillis());
            Log.d("doInBackground", "Update finished ");
            return success;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Log.d("onPostExecute", "Restart ");

            mProgressDialog.setMessage(aBoolean ? "更新成功，准备重启应用......" : "更新失败，准备重启应用......");

            if (mActivity != null) {
                // Shows the result message for 2000 ms, then dismisses the dialog and relaunches
                // the activity by finishing it and starting its own intent again.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        Intent intent = mActivity.getIntent();
                        mActivity.finish();
                        mActivity.startActivity(intent);
                    }
                }, 2000);
            }

        }
    }

    /**
     * Resolves both paths to canonical form, which removes "..", so base ".../www/" with "../x"
     * resolves to ".../x" and is rejected.
     */
    private static boolean isWithinDir(String base, String path) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        // The appended separator stops a sibling such as ".../www2/a" from matching the base
        // ".../www" by prefix alone.
        return targetPath.startsWith(basePath + File.separator);
    }

    public boolean download(String urlString, String filename) throws IOException {

        // Creates the target's parent directory, taken as everything before the last separator, so
        // nested paths like "js/lib/a.js" can be written.
        File dir = new File(filename.substring(0, filename.lastIndexOf(File.separator)));

        if (!dir.exists() || !dir.isDirectory()) {

            dir.mkdirs();

        }

        URL url = new URL(urlString);

        boolean bSuccess = true;
        OutputStream os = null;
        InputStream is = null;
        HttpURLConnection con = null;
        // Data goes to "<target>.tmp" first, so the existing file is replaced only after a
        // complete download.
        File part = new File(filename + ".tmp");
        try {
            // 打开连接
            con = (HttpURLConnection) url.openConnection();
            // Any status other than 200 returns false before the temp file is created.
            int responseCode = con.getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK){
                con.disconnect();
                return false;
            }

            is = con.getInputStream();
            if (is == null) {
                throw new RuntimeException("stream is null");
            }
            // 64K的数据缓冲
            byte[] bs = new byte[1024 * 64];
            // 读取到的数据长度
            int len;
            // 输出的文件流，下载完整后才替换原文件
            os = new FileOutputStream(part);
            // 开始读取
            while ((len = is.read(bs)) > 0) {
                os.write(bs, 0, len);
            }
            // The loop also stops when read returns 0, and only -1 means the end of the stream, so
            // a stop on 0 counts as a failure.
            if (len != -1) {
                bSuccess = false;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            bSuccess = false;
        } catch (IOException e) {
            e.printStackTrace();
            bSuccess = false;
        }

        // 完毕，关闭所有链接
        try {
            if (os != null) {
                os.close();
            }

        } catch (IOException e) {
        }
        try {
            if (is != null) {
                is.close();
            }

        } catch (Exception e) {
        }
        if (con != null) {
            con.disconnect();
        }
        // The temp file is renamed onto the target only on success; a failed rename also reports
        // failure.
        if (bSuccess && !part.renameTo(new File(filename))) {
            bSuccess = false;
        }
        // Removes a temp file left by a failed download; after a successful rename nothing is left
        // at this path.
        part.delete();

        return bSuccess;
    }
}
