/*
 * Shows the progress of one DownloadManager download, whose id is passed in through the fragment
 * arguments. While resumed it listens on LocalBroadcastManager for "update_download_status_action"
 * intents, which DownloadService sends every polling pass, and ignores those for other ids.
 * Running or paused updates set the percentage and, after a few updates, an estimated time
 * remaining from the average speed since the first update. Success and failure change the labels,
 * and the dialog dismisses itself whenever it is stopped.
 */
package com.lanrizo.theorytest.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrizo.theorytest.AppResourceIds;

public class DownloadProgressDialog extends DialogFragment {

    public TextView mainLabelView;
    public TextView infoView;
    public TextView timeRemainingView;
    public ProgressBar progressBar;
    private DownloadStatusReceiver statusReceiver;
    /**
     * Replaced in onCreate; until then no broadcast can match it, because the receiver drops
     * negative ids.
     */
    private long downloadId = -10;
    /**
     * Set from the first matching broadcast and used as the start of the elapsed time for the
     * speed estimate.
     */
    private long startTime = -1;
    private int progress;
    /**
     * Bytes already downloaded at the first running or paused update; -1 until then, and the
     * baseline for the speed estimate.
     */
    private long initialBytes = -1;
    /**
     * Counts handled updates; the time estimate is shown only once more than 3 have arrived, so
     * the average has some data behind it.
     */
    int updateCount = 0;

    private String timeRemainingText;

    /**
     * The id goes into the arguments bundle so it is restored if the system recreates the
     * fragment.
     */
    public static DownloadProgressDialog newInstance(long downloadId) {
        Bundle bundle = new Bundle();
        bundle.putLong("key_for_download_id", downloadId);

        DownloadProgressDialog dialog = new DownloadProgressDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadId = getArguments().getLong("key_for_download_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResourceIds.LayoutRes.fragment_dialog_download_file, container, false);
        mainLabelView = (TextView) rootView.findViewById(AppResourceIds.IdRes.download_main_label_textview);
        infoView = (TextView) rootView.findViewById(AppResourceIds.IdRes.download_info_textview);
        timeRemainingView = (TextView) rootView.findViewById(AppResourceIds.IdRes.time_remaining_textview);
        progressBar = (ProgressBar) rootView.findViewById(AppResourceIds.IdRes.download_progressbar);
        ((ImageView) rootView.findViewById(AppResourceIds.IdRes.close_imageview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        // Semi-transparent black behind the dialog content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CC000000")));

        return rootView;
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and joins the non-zero parts with
     * commas; for 3725 seconds: sec 5, min 62 % 60 = 2, hr 1, day 0, giving "Time remaining: 1 hr,
     * 2 min, 5 sec", and 3600 gives just "1 hr".
     */
    private String formatTimeRemaining(int seconds) {
        String message = "Time remaining: ";
        int sec = seconds % 60;
        int min = (seconds / 60) % 60;
        int hr = ((seconds / 60) / 60) % 24;
        int day = ((seconds / 60) / 60) / 24;

        // Without this branch every part would be skipped and only the prefix returned.
        if (seconds == 0) {
            return message + "0 sec";
        }

        boolean addComma = false;
        if (day > 0) {
            addComma = true;
            message += day + " day";
        }
        if (hr > 0) {
            if (addComma) {
                message += ", ";
            }
            addComma = true;
            message += hr + " hr";
        }
        if (min > 0) {
            if (addComma) {
                message += ", ";
            }
            addComma = true;
            message += min + " min";
        }
        if (sec > 0) {
            if (addComma) {
                message += ", ";
            }
            message += sec + " sec";
        }

        return message;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so updates reach the views only
        // while the dialog is in the foreground.
        statusReceiver = new DownloadStatusReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("update_download_status_action"));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (statusReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        dismissAllowingStateLoss();
    }

    private class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra("download_id", -1);
            if (downloadId < 0 || downloadId != DownloadProgressDialog.this.downloadId) {
                return;
            }

            // Starts timing on the first matching broadcast, before the status is checked.
            if (startTime < 0) {
                startTime = System.currentTimeMillis();
            }

            int status = intent.getIntExtra("download_status", -1);
            if (status < 0) {
                return;
            }

            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_RUNNING:
                    long bytesSoFar = intent.getLongExtra("bytes_downloaded_so_far", 0);
                    long totalBytes = intent.getLongExtra("total_size_bytes", -1);
                    // Whole percent; 50,000,000 of 200,000,000 bytes gives 25.
                    progress = (int) (bytesSoFar * 100L / totalBytes);
                    // The first running update only records a baseline, and later ones measure
                    // bytes gained since it over time since startTime.
                    if (initialBytes < 0) {
                        initialBytes = bytesSoFar;
                    } else if (updateCount > 3) {
                        // Example: 10 s elapsed and 5,000,000 bytes gained gives 500,000 bytes per
                        // second, so 20,000,000 bytes left is 40 s, shown as "Time remaining: 40
                        // sec".
                        float timeElapsed = ((float) (System.currentTimeMillis() - startTime)) / 1000;
                        float speed = (bytesSoFar - initialBytes) / timeElapsed;
                        float remainingTime = (totalBytes - bytesSoFar) / speed;
                        timeRemainingText = formatTimeRemaining((int) remainingTime);
                        if (!TextUtils.isEmpty(timeRemainingText)) {
                            timeRemainingView.setVisibility(View.VISIBLE);
                            timeRemainingView.setText(timeRemainingText);
                        }
                    }
                    break;
                case DownloadManager.STATUS_PENDING:
                    progress = 0;
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    mainLabelView.setText("Download finished");
                    infoView.setText("Your products were successfuly downloaded!");
                    timeRemainingView.setVisibility(View.GONE);
                    progress = 100;
                    break;
                case DownloadManager.STATUS_FAILED:
                    mainLabelView.setText("Download failed");
                    infoView.setText("You can retry by going to Settings and clicking on Restore purchases");
                    timeRemainingView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
            // Uses the dialog's progress field: a finished update sets it to 100 and a pending one
            // to 0, while a failed update keeps the last value.
            if (progress > 0) {
                progressBar.setProgress(progress);
            }
            // Counted after the status check, so updates without a valid status do not move the
            // estimate threshold.
            ++updateCount;
        }
    }
}
