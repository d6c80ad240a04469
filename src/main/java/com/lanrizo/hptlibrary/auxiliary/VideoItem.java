/*
 * One row of the videos table: the id (also the obstacle id of its red circles and the number shown
 * on its tile), the video name (the file name the RateAction looks up, whose "cgi" or "clip" prefix
 * picks its group), the thumbnail drawable name, frame rate, original size, length in seconds, the
 * user's star score and the lock flag. Parcelable so it can travel between the video screens.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoItem implements Parcelable {
    private int id;
    private String videoName;
    private String thumbnailName;
    private float fps;
    private int originalWidth;
    private int originalHeight;
    private double lengthSec;
    private int userScore;
    private boolean locked;

    public VideoItem(int id, String videoName, String thumbnailName, float fps, int originalWidth,
                     int originalHeight, double lengthSec, int userScore, boolean locked) {
        this.id = id;
        this.videoName = videoName;
        this.thumbnailName = thumbnailName;
        this.fps = fps;
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        this.lengthSec = lengthSec;
        this.userScore = userScore;
        this.locked = locked;
    }

    public int getId() {
        return id;
    }

    public int getNumber() {
        return id;
    }

    public String getVideoId() {
        return videoName;
    }

    public String getName() {
        return videoName;
    }

    public String getFileName() {
        return videoName;
    }

    public String getThumbnail() {
        return thumbnailName;
    }

    public float getFps() {
        return fps;
    }

    /**
     * Length in seconds.
     */
    public double getDuration() {
        return lengthSec;
    }

    public int getStars() {
        return userScore;
    }

    public boolean isLocked() {
        return locked;
    }

    // Parcelling part; read in the order writeToParcel writes.
    private VideoItem(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readFloat(), in.readInt(),
                in.readInt(), in.readDouble(), in.readInt(), in.readInt() != 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(videoName);
        dest.writeString(thumbnailName);
        dest.writeFloat(fps);
        dest.writeInt(originalWidth);
        dest.writeInt(originalHeight);
        dest.writeDouble(lengthSec);
        dest.writeInt(userScore);
        dest.writeInt(locked ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
}
