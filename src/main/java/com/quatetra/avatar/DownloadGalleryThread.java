/*
 * Downloads one theme archive from mUrl into mFile on a background thread, unpacks it into the
 * "gallery" external files directory and marks the theme downloaded in the content provider. While
 * it runs it keeps an ongoing notification keyed by theme_id up to date and sends local
 * ACTION_DOWNLOAD_STATUS broadcasts with the theme "id", a status and a progress value. postData
 * is built once in run, and each stage is reported by postEvent as a form post on its own
 * short-lived thread. Another thread stops a download by calling interrupt, which sets shouldStop;
 * the read loop checks it after each chunk. At the end theme_id is passed to
 * GalleryDownloadActivity.gDownloadThreads.remove, then the final status broadcast goes out.
 */
package com.quatetra.avatar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.kii.cloud.analytics.KiiAnalytics;
import com.kii.cloud.analytics.KiiEvent;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadGalleryThread extends Thread {
    File mFile;
    String mUrl;
    Context mContext;
    int theme_id = -1;
    String theme_name = null;
    /**
     * Volatile so the write made by interrupt on another thread is seen by the read loop.
     */
    volatile boolean shouldStop = false;
    /**
     * Runs from 0 to 95 while bytes arrive; this class never sets it to 100.
     */
    public int progress = 0;
    LocalBroadcastManager mLocalBroadcastManager;

    NotificationManager mNM = null;

    public static final int STATUS_DONE = 1;
    /**
     * Works out to 2.
     */
    public static final int STATUS_FAILED = STATUS_DONE + 1;
    public static final int STATUS_UPDATE_PROGRESS = 0;
    public static final String ACTION_DOWNLOAD_STATUS = "com.quatetra.avatar.download_status";
    public static final String EXTRA_STATUS = "status";

    public static final String EXTRA_PROGRESS = "progress";
    public static final String TAG = DownloadGalleryThread.class.getSimpleName();

    /**
     * Stage codes sent as the "event" field: start 0, download finished 1, cancel 2, unzip 3,
     * exception 4.
     */
    public static final int EVENT_DOWNLOAD_FINISH = 1;
    public static final int EVENT_START = 0;
    public static final int EVENT_CANCEL = EVENT_DOWNLOAD_FINISH + 1;
    public static final int EVENT_UNZIP = EVENT_DOWNLOAD_FINISH + 2;
    public static final int EVENT_EXCEPTION = EVENT_DOWNLOAD_FINISH + 3;


    public static final String POST_EVENT_URL = "http://ping.mm.avatarapp.example/taotao/";
    /**
     * Shared query string filled in run before the first postEvent; both postEvent overloads
     * append to it.
     */
    String postData;


    public DownloadGalleryThread(Context context, int tid, String name, String url, File f) {
        mContext = context;
        mUrl = url;
        mFile = f;
        theme_id = tid;
        theme_name = name;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        mNM = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // NORM_PRIORITY is 5, so the download thread runs at priority 3.
        setPriority(NORM_PRIORITY - 2);
    }

    @Override
    public void run() {
        super.run();
        // One intent is reused for every broadcast; each putExtra replaces the previous status and
        // progress.
        Intent intent = new Intent(ACTION_DOWNLOAD_STATUS);
        intent.putExtra("id", theme_id);
        Notification n = new Notification();
        Intent openIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                openIntent, 0);

        n.when = 0;
        n.icon = android.R.drawable.stat_sys_download;
        // Marked ongoing while downloading; the flag is removed again once the work ends.
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        n.setLatestEventInfo(mContext, theme_name, "下载中", contentIntent);
        mNM.notify(theme_id, n);
        // True when mUrl contains the same host name fragment as POST_EVENT_URL; it is reported
        // both to analytics and in the "direct" field.
        boolean isDirect = mUrl.contains("avatarapp.example");
        KiiEvent startEvent = KiiAnalytics.event("StartDownloadTheme");
        // event with parameters
        startEvent.set("theme_id", theme_id);
        startEvent.set("isDirect", isDirect);
        PackageManager pm = mContext.getPackageManager();
        String ver = null;
        String channel = null;
        try {
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            ver = pi.versionName;
            ApplicationInfo appi = pm.getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = appi.metaData;
            // The release channel comes from the UMENG_CHANNEL entry in the manifest meta-data; if
            // the package lookup fails, ver and channel stay null.
            channel = bundle.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
        }
        // For theme 7 over a direct URL the string starts "theme=7&" and ends "&direct=1";
        // postEvent(EVENT_START) then adds "&event=0".
        postData = "theme=" + theme_id + "&imei=" + Uri.encode(Global.IMEI) + "&ver=" + Uri.encode(ver) + "&chan=" + Uri.encode(channel) + "&model=" + Uri.encode(Utils.getDeviceName()) + "&direct=" + (isDirect ? "1" : "0");
        try {
            // An analytics push failure is ignored, so it never stops the download.
            startEvent.push();
        } catch (IOException e) {
        }
        postEvent(EVENT_START);
        try {

            // Any earlier copy is removed first, so the archive is written fresh.
            if (mFile.exists()) {
                mFile.delete();
            }
            // Open a connection to that URL.

            URL url = new URL(mUrl);
            long startTime = System.currentTimeMillis();
            URLConnection connection = url.openConnection();
            // Both timeouts are 60 seconds.
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.connect();
            // This is -1 when the server sends no length; progress then stays at its last value.
            int fileLength = connection.getContentLength();
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(mFile);

            byte data[] = new byte[1024 * 32];

            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // The flag is checked only after a read returns, so the chunk read when the stop
                // arrived is not written.
                if (shouldStop) {
                    break;
                }
                total += count;

                output.write(data, 0, count);
                intent.putExtra(EXTRA_STATUS, STATUS_UPDATE_PROGRESS);
                // the server may not report a content length
                if (fileLength > 0) {
                    // Example: after 16384 of 65536 bytes, 16384 * 95 / 65536 gives 23.
                    progress = (int) (total * 95 / fileLength);
                }
                intent.putExtra(EXTRA_PROGRESS, progress);
                // Every chunk sends one broadcast and one notification update with the current
                // percentage.
                mLocalBroadcastManager.sendBroadcast(intent);


                n.setLatestEventInfo(mContext, theme_name, "下载中 " + progress + "%",
                        contentIntent);
                mNM.notify(theme_id, n);
            }
            output.close();
            input.close();
            if (!shouldStop) {

                long time = System.currentTimeMillis() - startTime;
                // The finish event carries the download time in milliseconds, measured from just
                // before the connection opened.
                postEvent(EVENT_DOWNLOAD_FINISH,time);
                Log.d(TAG, "start  unzip:" + System.currentTimeMillis());
                File unzipDir = mContext.getExternalFilesDir("gallery");
                Log.d(TAG, "unzip:" + unzipDir.getAbsolutePath());
                // The download counts as successful only if unzip returns true; only then is the
                // provider row changed.
                if (Utils.unzip(mFile, unzipDir.getAbsolutePath())) {
                    postEvent(EVENT_UNZIP);
                    KiiEvent succEvent = KiiAnalytics.event("DownloadThemeSucc");
                    // event with parameters
                    succEvent.set("theme_id", theme_id);
                    succEvent.set("isDirect", isDirect);
                    try {
                        succEvent.push();
                    } catch (IOException e) {
                    }

                    Log.d(TAG, "finish  unzip:" + System.currentTimeMillis());
                    ContentValues values = new ContentValues();
                    // Sets download_id to 1 on the row whose theme_id matches.
                    values.put("download_id", 1);
                    mContext.getContentResolver().update(DBContentProvider.THEME_CONTENT_URI, values,
                            "theme_id=" + theme_id, null
                    );
                    intent.putExtra(EXTRA_STATUS, STATUS_DONE);
                    n.setLatestEventInfo(mContext, theme_name, "下载完成",
                            contentIntent);
                } else {
                    intent.putExtra(EXTRA_STATUS, STATUS_FAILED);
                    n.setLatestEventInfo(mContext, theme_name, "下载失败", contentIntent);
                }
            }
        } catch (Exception e) {
            // Any exception, including a failed connection, reports failure through the broadcast,
            // the notification and EVENT_EXCEPTION.
            intent.putExtra(EXTRA_STATUS, STATUS_FAILED);
            n.setLatestEventInfo(mContext, theme_name, "下载失败",
                    contentIntent);
            postEvent(EVENT_EXCEPTION);
        }
        // This runs after the catch, so for a stopped download the cancel text replaces any
        // failure text.
        if (shouldStop) {
            postEvent(EVENT_CANCEL);
            n.setLatestEventInfo(mContext, theme_name, "下载被取消", contentIntent);
        }

        n.icon = android.R.drawable.stat_sys_download_done;
        // Subtracting works because the ongoing flag was set when run began and has not been
        // cleared since.
        n.flags -= Notification.FLAG_ONGOING_EVENT;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        mNM.notify(theme_id, n);

        // Removal happens before the final broadcast, so its receivers run after the removal call.
        GalleryDownloadActivity.gDownloadThreads.remove(theme_id);

        mLocalBroadcastManager.sendBroadcast(intent);

    }

    @Override
    public void interrupt() {
        super.interrupt();
        shouldStop = true;

    }

    /**
     * Sends the event without waiting; the string is fixed before the thread starts, and the post
     * result is not checked.
     */
    public void postEvent(int event)
    {
        final String data = postData + "&event=" + event;
        new Thread()
        {
            @Override
            public void run() {
                super.run();
                Utils.doFormPost(POST_EVENT_URL, data);
            }
        }.start();
    }

    /**
     * Same as postEvent(int) but adds a "time" field, used for the download duration.
     */
    public void postEvent(int event,long time)
    {
        final String data = postData + "&event=" + event +"&time="+time;
        new Thread()
        {
            @Override
            public void run() {
                super.run();
                Utils.doFormPost(POST_EVENT_URL, data);
            }
        }.start();
    }


}
