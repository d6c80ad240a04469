/*
 * Holds one keyframe of the red circle: center and inner radius as fractions of the view, plus the
 * time in seconds. It implements Parcelable so it can be written to a Parcel and rebuilt from one.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.os.Parcel;
import android.os.Parcelable;

public class RedCircleFrame implements Parcelable {
    public int frameId;
    public double centerX;
    public double centerY;
    public double innerRadius;
    public double time;

    public RedCircleFrame(int frameId, double centerX, double centerY, double innerRadius, double time) {
        this.frameId = frameId;
        this.centerX = centerX;
        this.centerY = centerY;
        this.innerRadius = innerRadius;
        this.time = time;
    }

    // Parcelling part
    private RedCircleFrame(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them: the int id, then
        // centerX, centerY, innerRadius and time; a change on one side must be mirrored on the
        // other.
        frameId = in.readInt();
        centerX = in.readDouble();
        centerY = in.readDouble();
        innerRadius = in.readDouble();
        time = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(frameId);
        dest.writeDouble(centerX);
        dest.writeDouble(centerY);
        dest.writeDouble(innerRadius);
        dest.writeDouble(time);
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so no content flags are reported.
        return 0;
    }

    /**
     * The Parcelable framework looks up this CREATOR by name and rebuilds instances through the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<RedCircleFrame> CREATOR
            = new Parcelable.Creator<RedCircleFrame>() {
        public RedCircleFrame createFromParcel(Parcel in) {
            return new RedCircleFrame(in);
        }

        public RedCircleFrame[] newArray(int size) {
            return new RedCircleFrame[size];
        }
    };
}
