package com.lanrizo.theorytest.auxiliary.tutorial;

/**
 * Shape of the hole a TutorialOverlay cuts around its target.
 */
public enum TutorialShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
