/*
 * Handles the system's download-complete broadcast for the two video downloads whose ids are kept
 * in the "app_settings" preferences. The finished id is matched against both stored ids to choose
 * a type, 0 for all videos or 1 for the extra videos, and the final status is then read back from
 * DownloadManager. On success a background thread hashes the downloaded file and logs whether its
 * MD5 equals the expected value in MainActivity.videoFiles at that type's index. On failure it
 * logs, removes the download and its stored id, and shows a notification, unless the reason is 403
 * while DownloadService runs.
 */
package com.lanrizo.theorytest.download;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.startscreen.MainActivity;

import java.io.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    /**
     * Set on each broadcast: -1 means neither stored id matched, and 0 or 1 is also the index into
     * MainActivity.videoFiles that the hashing thread reads.
     */
    public int videosType;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Reset here so a match from an earlier broadcast is not reused for an unrelated download.
        videosType = -1;
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        final SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        final long allVideosDownloadingId = preferences.getLong("all_videos_downloading_id", -1);
        final long cgiExtraVideosDownloadingId = preferences.getLong("cgi_extra_videos_downloading_id", -1);
        String preferenceKey = null;
        final StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("download completed: ");

        // Checked in this order, so if both stored ids were equal the all-videos type would win.
        if (allVideosDownloadingId == downloadId) {
            videosType = 0;
            preferenceKey = "all_videos_downloading_id";
            logBuilder.append("all videos: ");
        } else if (cgiExtraVideosDownloadingId == downloadId) {
            videosType = 1;
            preferenceKey = "cgi_extra_videos_downloading_id";
            logBuilder.append("cgi extra videos: ");
        }
        if (videosType >= 0) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            // These stay -1 when the query returns no row, so neither status branch below runs and
            // nothing is logged.
            int status = -1;
            int reason = -1;
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_FAILED) {
                    reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                AppHelper.appendLog(context, logBuilder.append("success").toString());
                // Hashing a whole video file can take long, and onReceive runs on the main thread,
                // so the check runs on its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String filePath = null;
                        switch (videosType) {
                            case 0:
                                filePath = AppHelper.getObbFilePath(context);
                                break;
                            case 1:
                                filePath = AppHelper.getExtraVideosZipPath(context);
                                break;
                        }
                        boolean isMd5Same = TextUtils.equals(AppHelper.computeMd5(new File(filePath)), MainActivity.videoFiles[videosType].md5);
                        AppHelper.appendLog(context, "is md5 the same for " + filePath + ": " + isMd5Same);
                    }
                }).start();
            } else if (status == DownloadManager.STATUS_FAILED) {
                AppHelper.appendLog(context, logBuilder.append("fail").toString());
                // A 403 failure is handled by DownloadService while it is running
                if (reason == 403 &&
                        isServiceRunning(context, DownloadService.class)) {
                    return;
                }
                // The failure is logged before the download and its stored id are removed, and the
                // key is chosen above from whichever stored id matched.
                AppHelper.logDownloadFailure(context, preferences, reason);
                downloadManager.remove(downloadId);
                preferences.edit().remove(preferenceKey).commit();
                AppHelper.showDownloadFailedNotification(context);
            }
        }
    }

    /**
     * Scans every running service reported by ActivityManager and matches on the fully qualified
     * class name.
     */
    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
