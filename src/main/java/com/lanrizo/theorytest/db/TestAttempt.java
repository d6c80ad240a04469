package com.lanrizo.theorytest.db;

/**
 * One row of test_logs: start date (Apple-epoch seconds), duration in seconds, mock or not, the
 * result in percent and the vehicle index.
 */
public class TestAttempt {

    private long id;
    private long date;
    private int duration;
    private boolean mock;
    private float result;
    private int vehicleIndex;

    public TestAttempt(long id, long date, int duration, boolean mock, float result, int vehicleIndex) {
        this.id = id;
        this.date = date;
        this.duration = duration;
        this.mock = mock;
        this.result = result;
        this.vehicleIndex = vehicleIndex;
    }

    public long getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isMock() {
        return mock;
    }

    public float getResult() {
        return result;
    }

    public int getVehicleIndex() {
        return vehicleIndex;
    }
}
