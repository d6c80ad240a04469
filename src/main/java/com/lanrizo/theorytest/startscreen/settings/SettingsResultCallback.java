/*
 * Single-method callback receiving one settings value as a string.
 */
package com.lanrizo.theorytest.startscreen.settings;

public interface SettingsResultCallback {
    void onResult(String settingsValue);
}
