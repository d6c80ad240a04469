package com.lanrizo.theorytest.questions;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One answer row of a question. Equality is identity, so answers of one parcelled question can key
 * a map.
 */
public class Answer implements Parcelable {

    private long id;
    private String imageName;
    private String text;
    private String acceptedId;
    private boolean correct;

    public Answer(long id, String imageName, String text, String acceptedId, boolean correct) {
        this.id = id;
        this.imageName = imageName;
        this.text = text;
        this.acceptedId = acceptedId;
        this.correct = correct;
    }

    protected Answer(Parcel in) {
        this(in.readLong(), in.readString(), in.readString(), in.readString(), in.readByte() != 0);
    }

    public long getId() {
        return id;
    }

    public String getImageName() {
        return imageName;
    }

    public String getText() {
        return text;
    }

    public boolean isCorrect() {
        return correct;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(imageName);
        dest.writeString(text);
        dest.writeString(acceptedId);
        dest.writeByte((byte) (correct ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Answer> CREATOR = new Creator<Answer>() {
        @Override
        public Answer createFromParcel(Parcel in) {
            return new Answer(in);
        }

        @Override
        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };
}
