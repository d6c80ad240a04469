package com.lanrizo.theorytest.questions;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One row of the questions table with its answers. The streak is last_correct_attempts: above 0
 * the run of right answers, below 0 the run of wrong ones, 0 never answered.
 */
public class Question implements Parcelable {

    private long id;
    private String acceptedId;
    private String imageName;
    private String text;
    private String explanation;
    private List<Answer> answers;
    private long categoryId;
    private boolean flagged;
    private int streak;
    private int caseStudyId;
    private String caseStudyText;
    private String caseStudyDetails;

    public Question(long id, String acceptedId, String imageName, String text, String explanation, List<Answer> answers, long categoryId, boolean flagged, int lastCorrectAttempts) {
        this.id = id;
        this.acceptedId = acceptedId;
        this.imageName = imageName;
        this.text = text;
        this.explanation = explanation;
        this.answers = answers;
        this.categoryId = categoryId;
        this.flagged = flagged;
        this.streak = lastCorrectAttempts;
    }

    protected Question(Parcel in) {
        this(in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.createTypedArrayList(Answer.CREATOR), in.readLong(), in.readByte() != 0, in.readInt());
        caseStudyId = in.readInt();
        caseStudyText = in.readString();
        caseStudyDetails = in.readString();
    }

    public long getId() {
        return id;
    }

    public String getAcceptedId() {
        return acceptedId;
    }

    public String getName() {
        return acceptedId;
    }

    public String getImageName() {
        return imageName;
    }

    public String getText() {
        return text;
    }

    public String getExplanation() {
        return explanation;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    /** Puts the answers back in their database order (by id). */
    public void prepareAnswers() {
        Collections.sort(answers, new Comparator<Answer>() {
            @Override
            public int compare(Answer a, Answer b) {
                return Long.compare(a.getId(), b.getId());
            }
        });
    }

    public long getCategoryId() {
        return categoryId;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public int getStreak() {
        return streak;
    }

    public void setStreak(int streak) {
        this.streak = streak;
    }

    public void setCaseStudyId(int caseStudyId) {
        this.caseStudyId = caseStudyId;
    }

    public void setCaseStudyText(String caseStudyText) {
        this.caseStudyText = caseStudyText;
    }

    public void setCaseStudyDetails(String caseStudyDetails) {
        this.caseStudyDetails = caseStudyDetails;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(acceptedId);
        dest.writeString(imageName);
        dest.writeString(text);
        dest.writeString(explanation);
        dest.writeTypedList(answers);
        dest.writeLong(categoryId);
        dest.writeByte((byte) (flagged ? 1 : 0));
        dest.writeInt(streak);
        dest.writeInt(caseStudyId);
        dest.writeString(caseStudyText);
        dest.writeString(caseStudyDetails);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Question> CREATOR = new Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };
}
