package com.lanrizo.theorytest.case_studies;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A scenario with the questions that belong to it. Its id is kept as a String wherever it keys a
 * selection; its questions are keyed by their accepted ids.
 */
public class CaseStudy implements Parcelable {

    private int id;
    private String scenario;
    private boolean locked;
    private List<CaseStudyQuestion> questions;

    public CaseStudy(int id, String scenario, boolean locked, List<CaseStudyQuestion> questions) {
        this.id = id;
        this.scenario = scenario;
        this.locked = locked;
        this.questions = questions;
    }

    protected CaseStudy(Parcel in) {
        this(in.readInt(), in.readString(), in.readByte() != 0, in.createTypedArrayList(CaseStudyQuestion.CREATOR));
    }

    public String getId() {
        return String.valueOf(id);
    }

    public String getScenario() {
        return scenario;
    }

    public boolean isLocked() {
        return locked;
    }

    public List<CaseStudyQuestion> getQuestions() {
        return questions;
    }

    /** The question with the given accepted id, or null when it is not part of this case study. */
    public CaseStudyQuestion findQuestion(String acceptedId) {
        for (CaseStudyQuestion question : questions) {
            if (question.getId().equals(acceptedId)) {
                return question;
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(scenario);
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeTypedList(questions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CaseStudy> CREATOR = new Creator<CaseStudy>() {
        @Override
        public CaseStudy createFromParcel(Parcel in) {
            return new CaseStudy(in);
        }

        @Override
        public CaseStudy[] newArray(int size) {
            return new CaseStudy[size];
        }
    };
}
