/*
 * Polls DownloadManager every 2 seconds for the two video downloads whose ids are kept in
 * "app_settings" and broadcasts each one's status locally for DownloadProgressDialog. Each start
 * command stops any existing polling task and starts one for the ids currently stored, or stops
 * the service if no stored id is positive. Once a pass finds no download pending, running or
 * paused, polling ends and the service stops itself. Failures with reason 403 are handled here:
 * logged, removed from DownloadManager and preferences, and reported to the caller's
 * ResultReceiver with code 403 and the videos type.
 */
package com.lanrizo.theorytest.download;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.startscreen.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadService extends Service {

    private SharedPreferences preferences;
    private DownloadPollingTask pollingTask;
    /**
     * Held weakly, so once the receiver is collected the 403 report is skipped.
     */
    private WeakReference<ResultReceiver> resultReceiver;
    private LocalBroadcastManager broadcastManager;

    public static Intent createIntent(Context context, MainActivity.DownloadResultReceiver resultReceiver) {
        Intent serviceIntent = new Intent(context, DownloadService.class);
        serviceIntent.putExtra("result_receiver", resultReceiver);
        return serviceIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service, and the earlier receiver
        // is then kept.
        if (intent != null) {
            ResultReceiver receiver = intent.getParcelableExtra("result_receiver");
            resultReceiver = new WeakReference<ResultReceiver>(receiver);
        }
        // Stops the old task so only one thread keeps polling; the old thread exits after its
        // current sleep.
        if (pollingTask != null) {
            pollingTask.stop();
        }
        preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        long allVideosDownloadingId = preferences.getLong("all_videos_downloading_id", -1);
        long cgiExtraVideosDownloadingId = preferences.getLong("cgi_extra_videos_downloading_id", -1);

        List<Long> downloadIds = new ArrayList<Long>();
        // Only positive stored ids are polled; the -1 default marks no download.
        if (allVideosDownloadingId > 0) {
            downloadIds.add(allVideosDownloadingId);
        }
        if (cgiExtraVideosDownloadingId > 0) {
            downloadIds.add(cgiExtraVideosDownloadingId);
        }
        if (downloadIds.size() <= 0) {
            stopSelf();
            return START_NOT_STICKY;
        }

        long[] downloadIdsArray = new long[downloadIds.size()];
        for (int i = 0; i < downloadIds.size(); ++i) {
            downloadIdsArray[i] = downloadIds.get(i);
        }
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        pollingTask = new DownloadPollingTask(downloadManager, downloadIdsArray);
        new Thread(pollingTask).start();
        // START_STICKY lets the system restart the service with a null intent, handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pollingTask != null) {
            pollingTask.stop();
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class DownloadPollingTask implements Runnable {
        private DownloadManager downloadManager;
        private DownloadManager.Query query;
        /**
         * Atomic because stop is called from the service's main thread while run reads it on the
         * polling thread.
         */
        private AtomicBoolean stopped = new AtomicBoolean(false);

        DownloadPollingTask(DownloadManager downloadManager, long[] downloadIds) {
            this.downloadManager = downloadManager;
            query = new DownloadManager.Query();
            query.setFilterById(downloadIds);
        }

        public void stop() {
            stopped.set(true);
        }

        @Override
        public void run() {
            while (!stopped.get()) {
                Cursor cursor = downloadManager.query(query);
                // Polling stops once no download is pending, running or paused
                boolean stopPolling = true;
                // One status intent is broadcast per row, so the dialog filters by its own
                // download id.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        Intent statusIntent = new Intent("update_download_status_action");
                        statusIntent.putExtra("download_id", downloadId);
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        statusIntent.putExtra("download_status", status);
                        switch (status) {
                            case DownloadManager.STATUS_PAUSED:
                            case DownloadManager.STATUS_RUNNING:
                                long bytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                statusIntent.putExtra("bytes_downloaded_so_far", bytesSoFar);
                                statusIntent.putExtra("total_size_bytes", totalBytes);
                                // Only paused and running rows carry byte counts, which is what
                                // the dialog reads for those statuses.
                                stopPolling = false;
                                break;
                            case DownloadManager.STATUS_PENDING:
                                stopPolling = false;
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                break;
                            case DownloadManager.STATUS_FAILED:
                                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                // Other failure reasons are left to DownloadCompleteReceiver,
                                // which skips 403 while this service runs.
                                if (reason == 403) {
                                    AppHelper.logDownloadFailure(DownloadService.this, preferences, reason);
                                    downloadManager.remove(downloadId);
                                    // The type is looked up from preferences before the key is
                                    // removed just below, otherwise the id would no longer match.
                                    Pair<Integer, String> typeInfo = getDownloadTypeInfo(preferences, downloadId);
                                    String preferenceKey = typeInfo.second;
                                    if (preferenceKey != null) {
                                        preferences.edit().remove(preferenceKey).commit();
                                    }
                                    Integer type = typeInfo.first;
                                    if (type != null && resultReceiver != null) {
                                        ResultReceiver receiver = resultReceiver.get();
                                        if (receiver != null) {
                                            Bundle data = new Bundle();
                                            data.putInt("videos_type", type);
                                            receiver.send(403, data);
                                        }
                                    }
                                }
                                break;
                        }
                        // Sent for every row, including finished ones, so the dialog also sees
                        // success and failure.
                        broadcastManager.sendBroadcast(statusIntent);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
                // Also true when the query returns no rows, so polling stops when the downloads no
                // longer exist.
                if (stopPolling) {
                    stop();
                    stopSelf();
                }
                try {
                    // The sleep still runs after stop, and the loop then ends at its next check.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps a download id to its videos type and preference key, both null when neither stored id
     * matches, with the all-videos id checked first.
     */
    private Pair<Integer, String> getDownloadTypeInfo(SharedPreferences preferences, long downloadId) {
        long allVideosDownloadingId = preferences.getLong("all_videos_downloading_id", -1);
        long cgiExtraVideosDownloadingId = preferences.getLong("cgi_extra_videos_downloading_id", -1);
        String preferenceKey = null;
        Integer type = null;

        if (allVideosDownloadingId == downloadId) {
            type = 0;
            preferenceKey = "all_videos_downloading_id";
        } else if (cgiExtraVideosDownloadingId == downloadId) {
            type = 1;
            preferenceKey = "cgi_extra_videos_downloading_id";
        }

        return new Pair<Integer, String>(type, preferenceKey);
    }
}
