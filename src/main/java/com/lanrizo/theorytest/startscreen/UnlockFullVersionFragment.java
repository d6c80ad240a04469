/*
 * Builds the full-version screen, which offers a purchase, the combined app, and free ways to
 * unlock topics: inviting friends, sharing on Facebook and liking the Facebook page. Prices arrive
 * as fragment arguments from newInstance, while per-task done flags live in the app_settings
 * SharedPreferences and decide which ticks show. Outside callers can use the static mark...Done
 * methods: each sets its flag once, commits it, unlocks the next locked topic in TheoryDatabase
 * through unlockNextCategory, and logs an Answers event when analytics is on. applyReferralBonus
 * does the same once, without logging. The host activity must implement StartScreenListener,
 * ShareRequester and UnlockListener, which are cast in onAttach.
 */
package com.lanrizo.theorytest.startscreen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.google.firebase.analytics.FirebaseAnalytics;

public class UnlockFullVersionFragment extends Fragment {

	public static UnlockFullVersionFragment newInstance(String fullTheoryPrice, String combinedPrice,
			boolean setBackArrow) {

		// Arguments go in a Bundle rather than fields because the framework restores them when it
		// recreates the fragment through the no-argument constructor.
		Bundle bundle = new Bundle();
		bundle.putString("full_theory_price", fullTheoryPrice);
		bundle.putString("combined_price", combinedPrice);
		bundle.putBoolean("set_back_arrow", setBackArrow);

		UnlockFullVersionFragment fragment = new UnlockFullVersionFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

	private boolean analyticsEnabled;

	/**
	 * Stays null when analyticsEnabled is false; onResume checks the flag before using it.
	 */
	private FirebaseAnalytics analytics;

	/**
	 * Set in onCreateView and shared by the click handlers and onStop, so onStop depends on the
	 * view having been created.
	 */
	private SharedPreferences pref;
	
	/**
	 * Kept as a field, unlike the other tick views, because onStop updates it after the like flow
	 * has run.
	 */
	View likeUsDoneView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_unlock_full_version, container, false);

		// Mode 0 is Context.MODE_PRIVATE, the same file and mode that OtherPlatformsFragment
		// opens.
		pref = getActivity().getSharedPreferences("app_settings", 0);
		analyticsEnabled = pref.getBoolean("analytics_enabled_current_value", true);
		if (analyticsEnabled) {
			// Obtain the FirebaseAnalytics instance
			analytics = FirebaseAnalytics.getInstance(getActivity());
		}

		LinearLayout unlockAppLayout = (LinearLayout)rootView.findViewById(R.id.unlock_app_linearlayout);

		// purchase details
		String fullTheoryPrice = getArguments().getString("full_theory_price");
		// TextUtils.isEmpty is true for both null and "", so a missing price leaves the price view
		// as the layout defines it.
		if (!TextUtils.isEmpty(fullTheoryPrice)) {
			TextView unlockFullTheoryPriceTextView = (TextView)rootView.findViewById(R.id.unlock_full_theory_price);
			unlockFullTheoryPriceTextView.setText(fullTheoryPrice);
			unlockFullTheoryPriceTextView.setVisibility(View.VISIBLE);
		}
		unlockAppLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The purchase itself runs in the host activity through UnlockListener.
				unlockListener.startPurchase();
			}
		});

		// show theory + hpt app in combined platform
		LinearLayout alsoUnlockThiryTestWithHptLayout = (LinearLayout)rootView.findViewById(R.id.show_theory_test_with_hpt_app_linearlayout);
		String combinedPrice = getArguments().getString("combined_price");
		// Unlike the full price, this view only has its text replaced; its visibility stays as the
		// layout sets it.
		if (!TextUtils.isEmpty(combinedPrice)) {
			TextView unlockCombinedPriceTextView = (TextView)rootView.findViewById(R.id.unlock_combined_price);
			unlockCombinedPriceTextView.setText(combinedPrice);
		}

		alsoUnlockThiryTestWithHptLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// In the free build the host opens the combined app; otherwise its package is
				// opened, or its install is started, with the referrer string from AppHelper.
				if (AppHelper.isFreeVersion(getActivity().getPackageName())) {
					unlockListener.openCombinedApp();
				}
				else {
					String referrerString = AppHelper.getReferrerString(getActivity());
					AppHelper.openOrInstallApp(getActivity(), "com.lanrizo.theorytest.adiwithhpt", referrerString);
				}
			}
		});

		if ("adiWithHpt".startsWith("adi")) {
			((TextView)rootView.findViewById(R.id.unlock_topics_textview)).setText("Unlock 2 topics");
		}

		// invite friends
		LinearLayout inviteLayout = (LinearLayout)rootView.findViewById(R.id.invite_friends_linearlayout);
		// Each task row reads its done flag from pref, defaulting to false, and shows its tick
		// view when the flag is set.
		boolean inviteDone = pref.getBoolean("invite_friends_done", false);
		View inviteDoneView = rootView.findViewById(R.id.invite_friends_done);
		if (inviteDone) {
			inviteDoneView.setVisibility(View.VISIBLE);
		}
		inviteLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				AppHelper.showInvitationLinkFlow(getActivity(), listener, pref);
			}
		});

		// share on Facebook
		final LinearLayout shareFacebookLayout = (LinearLayout)rootView.findViewById(R.id.share_on_facebook_linearlayout);
		boolean shareFacebookDone = pref.getBoolean("sharing_on_facebook_done", false);
		// Declared final so the nested share callback can reach it.
		final View shareFacebookDoneView = rootView.findViewById(R.id.share_on_facebook_done);
		if (shareFacebookDone) {
			shareFacebookDoneView.setVisibility(View.VISIBLE);
		}
		shareFacebookLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The host performs the share, and only its onShared callback marks the task, so a
				// share that never calls back unlocks nothing.
				shareRequester.requestShare(new ShareCompleteListener() {

					// Passing true also sets app_settings_need_upload; markFacebookShareDone
					// ignores repeat shares, so a second share unlocks no further topic.
					@Override
					public void onShared(Bundle shareOutputBundle) {
						
						// update user's data
						UnlockFullVersionFragment.markFacebookShareDone(getActivity(), pref, true);

						shareFacebookDoneView.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		if ("adiWithHpt".startsWith("adi")) {
			shareFacebookLayout.setVisibility(View.GONE);
		}

		// like us on Facebook
		final LinearLayout likeUsLayout = (LinearLayout)rootView.findViewById(R.id.like_us_on_facebook_linearlayout);
		boolean likeUsDone = pref.getBoolean("like_us_on_facebook_done", false);
		likeUsDoneView = rootView.findViewById(R.id.like_us_on_facebook_done);
		// A page already liked also disables the row, so the like cannot be started from this view
		// again.
		if (likeUsDone) {
			likeUsDoneView.setVisibility(View.VISIBLE);
			likeUsLayout.setEnabled(false);
		}
		likeUsLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				likeOnFacebook(getActivity(), pref);
			}
		});

		return rootView;
	}

	public static void unlockNextCategory(Context context, boolean analyticsEnabled) {

		TheoryDatabase db = new TheoryDatabase(context, true);

		// The first unlock passes true; only if it succeeds and the database reports secondary
		// categories is a second unlock with false done, and its result is not checked. Example:
		// success with secondary categories gives two unlocks, success without them gives one, and
		// failure gives none plus a Nonstandard event when analytics is on.
		boolean successful = db.unlockFirstLockedTopic(true);
		if (successful) {

			// unlock one more topic when the database allows it
			if (db.hasSecondaryCategories()) {
				db.unlockFirstLockedTopic(false);
			}
		}
		else if (analyticsEnabled) {

			Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
					.putCustomAttribute("Platform", "Google Play").putCustomAttribute("Description",
							"couldn't unlock the next category"));
		}
	}

	public static void markRateDone(Context context, SharedPreferences pref, boolean needsUpload) {

		// don't mark again if already marked
		boolean alreadyMarkedRateDone = pref.getBoolean("rate_done", false);

		// The rate_done flag makes this run once: a second call finds it true and neither unlocks
		// another topic nor logs again.
		if (!alreadyMarkedRateDone) {

			boolean analyticsEnabled = pref.getBoolean("analytics_enabled_current_value", true);

			// mark that user rated
			Editor editor = pref.edit();
			editor.putBoolean("rate_done", true);
			if (needsUpload) {
				// This can only set the upload flag to true; with needsUpload false, an existing
				// true value is left unchanged.
				editor.putBoolean("app_settings_need_upload", needsUpload);
			}
			// commit writes synchronously, so the flag is stored before unlockNextCategory runs;
			// if that unlock fails, the flag stays set and a later call will not retry it.
			editor.commit();

			unlockNextCategory(context, analyticsEnabled);

			if (analyticsEnabled) {

				Answers.getInstance().logCustom(new CustomEvent("Rating")
						.putCustomAttribute("Platform", "Google Play").putCustomAttribute("Incentivized", "YES")
						.putCustomAttribute("Integrated prompt", "NO"));

			}
		}
	}

	/**
	 * Opens the Amazon Appstore listing in Amazon builds and the Google Play listing otherwise,
	 * then marks rating done at once and requests an upload, so the flag is set as soon as the
	 * listing opens.
	 */
	public static void rateApp(Context context, SharedPreferences pref) {

		if (MainActivity.isAmazonBuild(context)) {
			AppHelper.openAmazonAppstoreListing(context);
		}
		else {
			AppHelper.openGooglePlayListing(context);
		}

		// mark that user rated
		markRateDone(context, pref, true);
	}

	/**
	 * Follows the same once-only pattern as markRateDone, keyed on subscribe_done, and logs a
	 * Social event of type Subscribe to newsletter.
	 */
	public static void markSubscribeDone(Context context, SharedPreferences pref, boolean needsUpload) {

		// don't mark again if already marked
		boolean subscribeDoneAlready = pref.getBoolean("subscribe_done", false);

		if (!subscribeDoneAlready) {

			boolean analyticsEnabled = pref.getBoolean("analytics_enabled_current_value", true);

			// mark that user subscribed
			Editor editor = pref.edit();
			editor.putBoolean("subscribe_done", true);
			if (needsUpload) {
				editor.putBoolean("app_settings_need_upload", needsUpload);
			}
			editor.commit();

			unlockNextCategory(context, analyticsEnabled);

			if (analyticsEnabled) {

				Answers.getInstance().logCustom(new CustomEvent("Social")
						.putCustomAttribute("Platform", "Google Play")
						.putCustomAttribute("Type", "Subscribe to newsletter").putCustomAttribute("Incentivized", "YES"));
			}
		}
	}

	/**
	 * Follows the same once-only pattern, keyed on sharing_on_facebook_done; the share callback in
	 * onCreateView reaches it.
	 */
	public static void markFacebookShareDone(Context context, SharedPreferences pref, boolean needsUpload) {

		// don't mark again if already marked
		boolean shareFacebookDoneAlready = pref.getBoolean("sharing_on_facebook_done", false);

		if (!shareFacebookDoneAlready) {

			boolean analyticsEnabled = pref.getBoolean("analytics_enabled_current_value", true);

			// mark that user shared
			Editor editor = pref.edit();
			editor.putBoolean("sharing_on_facebook_done", true);
			if (needsUpload) {
				editor.putBoolean("app_settings_need_upload", needsUpload);
			}
			editor.commit();

			unlockNextCategory(context, analyticsEnabled);

			if (analyticsEnabled) {

				Answers.getInstance().logCustom(new CustomEvent("Social")
						.putCustomAttribute("Platform", "Google Play")
						.putCustomAttribute("Type", "Share on Facebook").putCustomAttribute("Incentivized", "YES"));
			}
		}
	}

	/**
	 * Follows the same once-only pattern, keyed on like_us_on_facebook_done; likeOnFacebook calls
	 * it right after opening the page.
	 */
	public static void markFacebookLikeDone(Context context, SharedPreferences pref, boolean needsUpload) {

		// don't mark again if already marked
		boolean likeUsFacebookDoneAlready = pref.getBoolean("like_us_on_facebook_done", false);

		if (!likeUsFacebookDoneAlready) {

			boolean analyticsEnabled = pref.getBoolean("analytics_enabled_current_value", true);

			// mark that user liked the page
			Editor editor = pref.edit();
			editor.putBoolean("like_us_on_facebook_done", true);
			if (needsUpload) {
				editor.putBoolean("app_settings_need_upload", needsUpload);
			}
			editor.commit();

			unlockNextCategory(context, analyticsEnabled);

			if (analyticsEnabled) {

				Answers.getInstance().logCustom(new CustomEvent("Social").putCustomAttribute("Platform", "Google Play")
						.putCustomAttribute("Type", "FB page like").putCustomAttribute("Incentivized", "YES"));

			}
		}
	}

	/**
	 * Opens the Facebook page and records a page like.
	 */
	public static void likeOnFacebook(Context context, SharedPreferences pref) {

		// markFacebookLikeDone commits the flag here, and onStop then turns on the tick view from
		// that flag.
		AppHelper.openFacebookPage(context, "TheoryTestRevolution");

		// mark that user liked the page
		UnlockFullVersionFragment.markFacebookLikeDone(context, pref, true);
	}

	/**
	 * Grants at most one extra topic for referrals, whatever the count. A count of 0 or below, or
	 * a missing count, does nothing. A count of 3 with the done flag false sets the flag and
	 * unlocks once, and every later call returns early.
	 */
	public static void applyReferralBonus(Context context, SharedPreferences pref) {

		// apply referral count bonus
		long referrarCount = pref.getLong("referral_count", 0);

		if (referrarCount > 0) {

			boolean bonusApplied = pref.getBoolean("referral_count_opening_extra_category_done", false);
			if (bonusApplied) {
				return;
			}

			boolean analyticsEnabled = pref.getBoolean("analytics_enabled_current_value", true);

			// mark that the bonus has been applied
			pref.edit().putBoolean("referral_count_opening_extra_category_done", true).commit();
			// The flag is committed before the unlock, so a failed unlock is not retried on a
			// later call.
			unlockNextCategory(context, analyticsEnabled);
		}
	}

	/**
	 * Host callbacks for purchases and unlock state; set in onAttach and cleared in onDetach.
	 */
	private UnlockListener unlockListener;

	public interface UnlockListener {

		public void setPurchaseButtonEnabled(boolean enabled);

		public void refreshUnlockState(boolean showCategories, boolean focusOnCategories);

		public void startPurchase();
		
		public void openCombinedApp();

		public void reloadPurchases();
	}

	/**
	 * The host runs the share and reports success through ShareCompleteListener.onShared; this
	 * fragment's callback does not read the bundle it receives.
	 */
	public interface ShareRequester {

		public void requestShare(ShareCompleteListener listener);
	}

	public interface ShareCompleteListener {

		public void onShared(Bundle shareOutputBundle);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Shows the up arrow only if newInstance was given setBackArrow true.
		listener.setScreenTitle("Full version", getArguments().getBoolean("set_back_arrow"));

		if (analyticsEnabled) {
			analytics.setCurrentScreen(getActivity(), "Full Version", getClass().getSimpleName());
		}

		AppHelper.appendLog(getActivity(), "Full Version");

		TheoryDatabase db = new TheoryDatabase(getActivity(), true);

		// When everything is already unlocked, the host is asked to reload purchases and to
		// refresh the unlock state with categories shown but not focused.
		if (AppHelper.isAllContentUnlocked(db)) {
			unlockListener.reloadPurchases();
			unlockListener.refreshUnlockState(true, false);
		}
	}

	@Override
	public void onStop() {

		super.onStop();
		
		// Rechecks the like flag because likeOnFacebook may have committed it after the view was
		// built; here only the tick is shown and the row stays enabled.
		boolean likeUsDone = pref.getBoolean("like_us_on_facebook_done", false);
		if (likeUsDone) {
			likeUsDoneView.setVisibility(View.VISIBLE);
		}
	}

	public UnlockFullVersionFragment() {
		// required empty constructor
	}

	private StartScreenListener listener;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		// The three casts throw ClassCastException unless the host implements StartScreenListener,
		// ShareRequester and UnlockListener.
		if (activity instanceof Activity){
			listener = (StartScreenListener)activity;
			shareRequester = (ShareRequester)activity;
			unlockListener = (UnlockListener)activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to the detached activity.
		listener = null;
		shareRequester = null;
		unlockListener = null;
	}

	private ShareRequester shareRequester;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Needed so onPrepareOptionsMenu is called to hide the items and set the toolbar state.
		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		menu.findItem(R.id.info_item).setVisible(false);
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
		menu.findItem(R.id.case_studies_info_item).setVisible(false);

		// The toolbar is enabled only when the package name marks this as the free version.
		if (AppHelper.isFreeVersion(getActivity().getPackageName())) {
			listener.setToolbarEnabled(true);
		}
		else {
			listener.setToolbarEnabled(false);
		}
		super.onPrepareOptionsMenu(menu);
	}
}
