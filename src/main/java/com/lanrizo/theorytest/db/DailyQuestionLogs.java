package com.lanrizo.theorytest.db;

import java.util.Map;

/**
 * The answers of one test from the old questions_logs table: its date (Apple-epoch seconds), the
 * vehicle index and the marks by accepted id.
 */
public class DailyQuestionLogs {

    private long date;
    private int vehicleIndex;
    private Map<String, Object> answers;

    public DailyQuestionLogs(long date, int vehicleIndex, Map<String, Object> answers) {
        this.date = date;
        this.vehicleIndex = vehicleIndex;
        this.answers = answers;
    }
}
