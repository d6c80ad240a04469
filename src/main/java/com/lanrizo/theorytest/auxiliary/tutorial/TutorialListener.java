package com.lanrizo.theorytest.auxiliary.tutorial;

import android.view.View;

/**
 * Receives the layout a TutorialOverlay inflated, so the caller can fill in its texts and buttons.
 */
public abstract class TutorialListener {
    public void onBind(TutorialOverlay overlay, View view) {}
}
