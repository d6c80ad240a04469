/*
 * Shows a screen listing other apps, where tapping an app's row emails that app's store links
 * through AppHelper.shareAppLinksByEmail. onCreateView reads the analytics setting, inflates the
 * layout, fills the explanation text and wires one click handler per app row. onAttach must run
 * before onResume and onPrepareOptionsMenu, because both use the host's StartScreenListener: the
 * first sets the title, the second disables the toolbar. onResume also records the screen with
 * Firebase Analytics when analytics is allowed, and appends an entry to the app log.
 */
package com.lanrizo.theorytest.startscreen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

public class OtherPlatformsFragment extends Fragment {

	/**
	 * Stays null when analytics is turned off; every use is guarded by analyticsEnabled.
	 */
	private FirebaseAnalytics analytics;

	private boolean analyticsEnabled;

	public OtherPlatformsFragment() {
		// required empty constructor
	}

	public static OtherPlatformsFragment newInstance() {
		return new OtherPlatformsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Read each time the view is built, so a changed setting takes effect on the next view
		// creation; a missing key counts as enabled.
		analyticsEnabled = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean(
				"analytics_enabled_current_value", true);

		if (analyticsEnabled) {
			// Obtain the FirebaseAnalytics instance
			analytics = FirebaseAnalytics.getInstance(getActivity());
		}

		View rootView = inflater.inflate(R.layout.fragment_other_platforms, container, false);

		TextView explanationTextView = (TextView)rootView.findViewById(R.id.other_platforms_explanation_textview);
		// The appended code point lies above U+FFFF, so Character.toChars returns a surrogate pair
		// of two chars, which new String joins into one displayed character.
		explanationTextView.setText("Open the emailed link on the relevant device and you'll be able to download the app!\n\nOR\n\nSimply search for \"Northfield\" on the store of interest " + new String(Character.toChars(0x1F609)));

		LinearLayout theoryTestAppLayout = (LinearLayout)rootView.findViewById(R.id.theory_test_app_linearlayout);
		// Each row passes its app name, two numeric strings, a Google Play link and an Amazon
		// link; only the last two rows pass a non-empty second numeric string.
		theoryTestAppLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				AppHelper.shareAppLinksByEmail(getActivity(), "Theory Test app", "1097951553", "", "https://play.google.com/store/apps/details?id=com.lanrizo.theorytest.adi", "https://www.amazon.co.uk/gp/product/B01LJUZDDI");
			}
		});

		LinearLayout theoryAndHptAppLayout = (LinearLayout)rootView.findViewById(R.id.theory_test_and_hpt_app_linearlayout);
		theoryAndHptAppLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				AppHelper.shareAppLinksByEmail(getActivity(), "Theory Test and HPT app", "1185267121", "", "https://play.google.com/store/apps/details?id=com.lanrizo.theorytest.adiwithhpt", "https://www.amazon.co.uk/gp/product/B06ZYRS327");
			}
		});
		
		LinearLayout highwayCodeAppLayout = (LinearLayout)rootView.findViewById(R.id.highway_code_app_linearlayout);
		highwayCodeAppLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				AppHelper.shareAppLinksByEmail(getActivity(), "Highway Code app", "1131887200", "1257423326", "https://play.google.com/store/apps/details?id=com.lanrizo.highwaycode", "https://www.amazon.co.uk/gp/product/B01LJX112M");
			}
		});

		LinearLayout hptAppLayout = (LinearLayout)rootView.findViewById(R.id.hpt_app_linearlayout);
		hptAppLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				AppHelper.shareAppLinksByEmail(getActivity(), "Hazard Perception app", "1164276317", "1265792469", "https://play.google.com/store/apps/details?id=com.lanrizo.hazardperceptiontest", "https://www.amazon.co.uk/gp/product/B071D4VH13");
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Relies on onAttach having set listener; passing false hides the up arrow on this screen.
		listener.setScreenTitle("Other platforms", false);

		if (analyticsEnabled) {
			analytics.setCurrentScreen(getActivity(), "Other platforms", getClass().getSimpleName());
		}

		AppHelper.appendLog(getActivity(), "Other platforms");
	}

	private StartScreenListener listener;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		if (activity instanceof Activity){
			// The cast throws ClassCastException if the host activity does not implement
			// StartScreenListener.
			listener = (StartScreenListener)activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Without this call the fragment receives no onPrepareOptionsMenu callbacks, so the menu
		// items hidden there would stay visible.
		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// findItem returns null for an id the menu lacks, so the host's menu must contain all four
		// of these items.
		menu.findItem(R.id.info_item).setVisible(false);
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
		menu.findItem(R.id.case_studies_info_item).setVisible(false);

		listener.setToolbarEnabled(false);

		super.onPrepareOptionsMenu(menu);
	}
}
