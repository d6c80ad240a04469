package com.lanrizo.theorytest.auxiliary.tutorial;

import android.view.View;

/**
 * Receives the layout a TutorialOverlay inflated, so the caller can fill in its texts and buttons.
 * The screens name this callback differently; each overrides the one it uses and the overlay calls
 * them all.
 */
public abstract class TutorialListener {
    public void onInflate(TutorialOverlay overlay, View view) {}
    public void onContentReady(TutorialOverlay overlay, View view) {}
    public void onLayoutInflated(TutorialOverlay overlay, View view) {}
    public void onViewInflated(TutorialOverlay overlay, View view) {}
    public void onBind(TutorialOverlay overlay, View view) {}

    void inflated(TutorialOverlay overlay, View view) {
        onInflate(overlay, view);
        onContentReady(overlay, view);
        onLayoutInflated(overlay, view);
        onViewInflated(overlay, view);
        onBind(overlay, view);
    }
}
