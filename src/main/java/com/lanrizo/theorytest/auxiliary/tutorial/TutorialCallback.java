package com.lanrizo.theorytest.auxiliary.tutorial;

/**
 * Told when a TutorialOverlay leaves the screen, however it was closed: the overlay calls
 * onComplete. The skip callbacks (onCancel, onSkip, onSkipped) are for an overlay that is never
 * shown, which no overlay here does, so they are not called.
 */
public abstract class TutorialCallback {
    public void onComplete(String tag) {}
    public void onCancel(String tag) {}
    public void onSkip(String tag) {}
    public void onSkipped(String tag) {}
}
