package com.lanrizo.theorytest.auxiliary.tutorial;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Shows overlays one after another: when one is dismissed, its own dismiss callback runs and the
 * next one is shown. An overlay whose dismiss callback was set to null ends the sequence.
 */
public class TutorialSequence {
    private final Queue<TutorialOverlay> overlays = new LinkedList<>();
    private TutorialOverlay current;

    public TutorialSequence add(TutorialOverlay overlay) {
        overlays.add(overlay);
        return this;
    }

    public void start() {
        current = overlays.poll();
        if (current == null) {
            return;
        }
        final TutorialCallback own = current.getDismissListener();
        current.setDismissListener(new TutorialCallback() {
            @Override
            public void onComplete(String tag) {
                if (own != null) {
                    own.onComplete(tag);
                }
                start();
            }
        });
        current.show();
    }

    /**
     * Drops the overlays not shown yet and dismisses the one on screen.
     */
    public void dismiss() {
        overlays.clear();
        if (current != null) {
            current.dismiss();
        }
    }
}
