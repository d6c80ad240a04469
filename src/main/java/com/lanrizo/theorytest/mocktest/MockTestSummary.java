/*
 * Holds the summary values of one mock test attempt, set once through the constructor.
 */
package com.lanrizo.theorytest.mocktest;

/**
 * Immutable value holder; id is stored but has no getter here.
 */
public class MockTestSummary {

    private String date;
    private long id;
    private int timeSpent;
    private int percentCorrect;
    private int vehicleIndex;

    /**
     * Arguments come in a different order from the fields: id first, then date.
     */
    public MockTestSummary(long id, String date, int timeSpent, int percentCorrect, int vehicleIndex) {
        this.id = id;
        this.date = date;
        this.timeSpent = timeSpent;
        this.percentCorrect = percentCorrect;
        this.vehicleIndex = vehicleIndex;
    }

    public String getDate() {
        return date;
    }

    public int getTimeSpent() {
        return timeSpent;
    }

    public int getPercentCorrect() {
        return percentCorrect;
    }

    public int getVehicleIndex() {
        return vehicleIndex;
    }
}
