package com.lanrizo.theorytest.auxiliary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.lanrizo.hptlibrary.auxiliary.RateAction;
import com.lanrizo.theorytest.startscreen.UnlockFullVersionFragment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The app's RateAction for the hazard perception screens. Videos are the STORED (uncompressed)
 * entries "<name>.mp4" of the downloaded expansion file or, failing that, of the extra-videos zip;
 * each is played through a descriptor into the zip. Rating opens the store listing.
 */
public class VideoRateAction implements RateAction {

    /**
     * The videos are only reachable inside the zips, so there is never a plain URI.
     */
    @Override
    public Uri getUri(Context context, String name) {
        return null;
    }

    @Override
    public AssetFileDescriptor getAssetFileDescriptor(Context context, String name) {
        try {
            AssetFileDescriptor afd = findStoredEntry(AppHelper.getObbFilePath(context), name + ".mp4");
            if (afd == null) {
                afd = findStoredEntry(AppHelper.getExtraVideosZipPath(context), name + ".mp4");
            }
            return afd;
        } catch (IOException e) {
            AppHelper.appendLog(context, "[VideoRateAction] can't read video " + name + ": " + e);
            return null;
        }
    }

    /**
     * Looks the entry up in the zip's central directory and returns a descriptor for its bytes,
     * which start after the entry's local header; null when the file, the entry or a STORED entry
     * of that name is missing.
     */
    private static AssetFileDescriptor findStoredEntry(String zipPath, String entryName) throws IOException {
        File file = new File(zipPath);
        if (!file.isFile()) return null;
        RandomAccessFile zip = new RandomAccessFile(file, "r");
        try {
            // The end of central directory record is the last 22 bytes plus a comment of at most 64 KB.
            int tailLength = (int) Math.min(zip.length(), 22 + 65535);
            ByteBuffer tail = read(zip, zip.length() - tailLength, tailLength);
            int end = tailLength - 22;
            while (end >= 0 && tail.getInt(end) != 0x06054b50) end--;
            if (end < 0) return null;
            int entries = tail.getShort(end + 10) & 0xffff;
            ByteBuffer directory = read(zip, tail.getInt(end + 16) & 0xffffffffL, tail.getInt(end + 12));
            for (int i = 0, p = 0; i < entries; i++) {
                int nameLength = directory.getShort(p + 28) & 0xffff;
                String name = new String(directory.array(), p + 46, nameLength, "UTF-8");
                if (name.equals(entryName) && directory.getShort(p + 10) == 0) {
                    long localHeader = directory.getInt(p + 42) & 0xffffffffL;
                    ByteBuffer header = read(zip, localHeader, 30);
                    long start = localHeader + 30 + (header.getShort(26) & 0xffff) + (header.getShort(28) & 0xffff);
                    return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                            start, directory.getInt(p + 20) & 0xffffffffL);
                }
                p += 46 + nameLength + (directory.getShort(p + 30) & 0xffff) + (directory.getShort(p + 32) & 0xffff);
            }
            return null;
        } finally {
            zip.close();
        }
    }

    /**
     * The index in MainActivity.videoFiles of the file that holds the video: the extra-videos zip
     * holds the CGI clips, the expansion file the introduction and the other clips.
     */
    public static int getFileIndex(String name) {
        return name.startsWith("cgi") ? 1 : 0;
    }

    private static ByteBuffer read(RandomAccessFile file, long position, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(position);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public void rate(Context context) {
        UnlockFullVersionFragment.rateApp(context, context.getSharedPreferences("app_settings", Context.MODE_PRIVATE));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<VideoRateAction> CREATOR = new Parcelable.Creator<VideoRateAction>() {
        public VideoRateAction createFromParcel(Parcel in) {
            return new VideoRateAction();
        }

        public VideoRateAction[] newArray(int size) {
            return new VideoRateAction[size];
        }
    };
}
