/*
 * Callbacks that the host activity of the start-screen fragments implements to control the title,
 * toolbar, navigation and tutorial state.
 */
package com.lanrizo.theorytest.startscreen;

import android.support.v7.widget.Toolbar;

public interface StartScreenListener {

	public void setToolbarEnabled(boolean toolbarEnabled);

	public void setScreenTitle(String title, boolean showUpArrow);

	public void openNavigation();

	public Toolbar getToolbar();

	public void resetNavigation();

	public void markTutorialStarted();

	public void showHomeScreen();

	public void markTutorialEnded();
}
