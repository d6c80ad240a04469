package com.lanrizo.theorytest.case_studies;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One question of a case study: the question's accepted id, the id of its case study, the case
 * study's scenario text and the stored mark (above 0 passed).
 */
public class CaseStudyQuestion implements Parcelable {

    private String id;
    private int caseStudyId;
    private String text;
    private int marks;

    public CaseStudyQuestion(String id, int caseStudyId, String text, int marks) {
        this.id = id;
        this.caseStudyId = caseStudyId;
        this.text = text;
        this.marks = marks;
    }

    protected CaseStudyQuestion(Parcel in) {
        this(in.readString(), in.readInt(), in.readString(), in.readInt());
    }

    public String getId() {
        return id;
    }

    public int getCaseStudyId() {
        return caseStudyId;
    }

    public String getText() {
        return text;
    }

    public int getMarks() {
        return marks;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(caseStudyId);
        dest.writeString(text);
        dest.writeInt(marks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CaseStudyQuestion> CREATOR = new Creator<CaseStudyQuestion>() {
        @Override
        public CaseStudyQuestion createFromParcel(Parcel in) {
            return new CaseStudyQuestion(in);
        }

        @Override
        public CaseStudyQuestion[] newArray(int size) {
            return new CaseStudyQuestion[size];
        }
    };
}
