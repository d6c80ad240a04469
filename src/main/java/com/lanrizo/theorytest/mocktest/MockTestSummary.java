package com.lanrizo.theorytest.mocktest;

/**
 * Immutable value holder; timestamp is stored but has no getter here.
 */
public class MockTestSummary {

    private String title;
    private long timestamp;
    private int answered;
    private int total;
    private int score;

    public MockTestSummary(long timestamp, String title, int answered, int total, int score) {
        this.timestamp = timestamp;
        this.title = title;
        this.answered = answered;
        this.total = total;
        this.score = score;
    }

    public String getTitle() {
        return title;
    }

    public int getAnswered() {
        return answered;
    }

    public int getTotal() {
        return total;
    }

    public int getScore() {
        return score;
    }
}
