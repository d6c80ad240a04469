package com.lanrizo.theorytest.db;

import com.lanrizo.theorytest.auxiliary.AppHelper;

/**
 * One logged answer: the question's accepted id, the mark (above 0 right, below 0 wrong) and the
 * date of the test (Apple-epoch seconds).
 */
public class LearningResult {

    private long id;
    private String questionId;
    private int result;
    private long date;

    public LearningResult(long id, String questionId, int result, long date) {
        this.id = id;
        this.questionId = questionId;
        this.result = result;
        this.date = date;
    }

    public String getQuestionId() {
        return questionId;
    }

    public int getResult() {
        return result;
    }

    /** The date in Unix milliseconds. */
    public long getTimestamp() {
        return AppHelper.fromAppleTimestamp(date);
    }
}
