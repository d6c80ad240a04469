package com.lanrizo.theorytest.auxiliary;

/**
 * A shareable referral link kept per question category, stored as JSON by AppHelper.saveReferralLink;
 * the timestamp (ms) tells the newest link of a category.
 */
public class VideoUrl {
    private int categoryId;
    private long timestamp;

    public int getCategoryId() {
        return categoryId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
