/*
 * Shows the practice start screen: a list of a flagged-questions entry, the repository's
 * categories and an optional request item, plus a Next button that turns the adapter's selected
 * ids into a long array and opens test options. It also drives a two-part guided tutorial made of
 * TutorialOverlay steps. The first part is armed in onCreateView when the fragment is created in
 * tutorial mode, and it leads the user through selecting a topic and tapping Next. The second part
 * is triggered by a preference marker or by saved state, and it points at list rows, toolbar views
 * and navigation drawer entries. The tutorial flags are shared by lifecycle callbacks, overlay
 * listeners and endTutorial, and every overlay built is appended to tutorialSteps so that
 * endTutorial can dismiss it.
 */
package com.lanrizo.theorytest.practice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.internal.NavigationMenuPresenter;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.hptlibrary.auxiliary.ItemClickSupport;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialCallback;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialListener;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialOverlay;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialSequence;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialShape;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.practice.list.CategoryItem;
import com.lanrizo.theorytest.practice.list.FlaggedQuestionsItem;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.startscreen.StartScreenListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PracticeFragment extends Fragment {
	private RecyclerView groupsRecycler;
	/**
	 * Host activity cast in onAttach and set to null in onDetach; lifecycle and tutorial callbacks
	 * dereference it directly, so they are only usable while the fragment is attached.
	 */
	private StartScreenListener startScreen;
	private PracticeTutorialHost tutorialHost;
	/**
	 * Built in onCreateView with the primary-categories preference; loadGroups,
	 * allCategoriesUnlocked and the quick-test dialog all read from it.
	 */
	private TheoryDatabase repository;
	private SharedPreferences preferences;
	/**
	 * Assigned only from saved state in onCreateView and never rewritten, so every later
	 * loadGroups reapplies that same saved selection to the new adapter.
	 */
	private long[] selectedGroupIds;
	/**
	 * Created only when analyticsEnabled is true; onResume checks the same flag before using it,
	 * so it is never touched while null.
	 */
	private FirebaseAnalytics analytics;
	private boolean analyticsEnabled;
	private boolean primaryCategoriesChosen;
	/**
	 * Layout-change listeners stay attached and fire on every layout pass, so this guard makes
	 * each tutorial part start at most once per fragment instance.
	 */
	private boolean tutorialStarted;
	/**
	 * Set when the first part starts; cleared when Next is tapped inside that part or by
	 * endTutorial. isTutorialActive ORs it with tutorialSecondPartRunning.
	 */
	private boolean tutorialActive = false;
	/**
	 * Saved and restored across recreation; set before showMenuTutorial runs and cleared only by
	 * the final drawer step's onComplete or by endTutorial.
	 */
	private boolean tutorialSecondPartRunning = false;
	/**
	 * Saved across recreation; when restored as true, onCreateView returns before attaching any
	 * tutorial listener.
	 */
	private boolean tutorialSkippedOrCompleted = false;
	/**
	 * Replaced with a new instance on every loadGroups, that is on every onStart; tutorial code
	 * reads whichever adapter is current when it runs.
	 */
	private PracticeAdapter adapter;
	/**
	 * Only grows: each overlay from either tutorial part is appended so endTutorial can dismiss
	 * all of them, including ones already closed.
	 */
	private List<TutorialOverlay> tutorialSteps = new ArrayList<>();

	/**
	 * The tutorial flag travels in the arguments bundle, which Fragment restores on recreation;
	 * onCreateView reads it back under the same "tutorial_mode" key.
	 */
	public static PracticeFragment newInstance(boolean startInTutorial) {
		Bundle args = new Bundle();
		args.putBoolean("tutorial_mode", startInTutorial);
		PracticeFragment fragment = new PracticeFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Reads settings, creates the repository and recycler, wires Next, restores saved flags, then
	 * arms at most one tutorial part. The adapter is not created here but in onStart's loadGroups,
	 * so the Next handler and the layout listeners depend on onStart having run before they fire.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentContainer = inflater.inflate(R.layout.fragment_start_practice, container, false);
		preferences = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		// Analytics defaults to enabled when the preference has never been written.
		analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value", true);
		if (analyticsEnabled) {
			analytics = FirebaseAnalytics.getInstance(getActivity());
		}
		// Defaults to true; the same value goes to the repository constructor here and to
		// listCategories in loadGroups.
		primaryCategoriesChosen = preferences.getBoolean("are_primary_categories_chosen", true);
		repository = new TheoryDatabase(getActivity(), primaryCategoriesChosen);
		boolean startInTutorial = getArguments().getBoolean("tutorial_mode");

		groupsRecycler = (RecyclerView) fragmentContainer.findViewById(R.id.groups_recyclerview);
		groupsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

		// Only the saved selection is taken here; loadGroups applies it to the adapter once that
		// exists.
		if (savedInstanceState != null) {
			selectedGroupIds = savedInstanceState.getLongArray("selected_group_headers");
		}

		// Final because the tutorial's Next step targets this frame and measures its screen
		// bounds.
		final FrameLayout nextFrame = (FrameLayout) fragmentContainer.findViewById(R.id.next_framelayout);
		nextFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the adapter's selection into a primitive array, e.g. [4, 9] becomes {4,
				// 9}. A null or empty selection shows the no-categories dialog instead. The
				// tutorial's Next step calls the same factory with true instead of false.
				List<Long> ids = adapter.getSelectedIds();
				if (ids == null || ids.isEmpty()) {
					AlertDialog dialog = createNoCategoriesDialog();
					dialog.show();
				} else {
					long[] topicIndices = new long[ids.size()];
					for (int i = 0; i < ids.size(); i++) {
						topicIndices[i] = ids.get(i);
					}
					Intent intent = TestOptionsActivity.createIntent(getActivity(), topicIndices, false);
					startActivity(intent);
				}
			}
		});

		// Restored after the click listener is wired but before the tutorial decision below, which
		// reads both flags.
		if (savedInstanceState != null) {
			tutorialSkippedOrCompleted = savedInstanceState.getBoolean("tutorial_skipped_or_completed");
			tutorialSecondPartRunning = savedInstanceState.getBoolean("tutorial_second_part_is_running");
		}

		// Handling of tutorial
		if (tutorialSkippedOrCompleted) {
			// We don't do anything if the tutorial has been skipped or completed already
			return fragmentContainer;
		}
		// The second part starts when saved state says it was running or when the preference holds
		// the marker string; either way the marker is removed at once so it triggers only one
		// time.
		String tutorialSecondPartRunningStringValue = preferences.getString("tutorial_mode", null);
		if (tutorialSecondPartRunning || TextUtils.equals(tutorialSecondPartRunningStringValue, "practice_tutorial_second_part")) {
			this.tutorialSecondPartRunning = true;
			preferences.edit().remove("tutorial_mode").commit();
			// Started from the first layout pass so the rows and toolbar views the menu tutorial
			// targets are laid out; the tutorialStarted check turns later passes into no-ops.
			groupsRecycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					if (tutorialStarted) {
						return;
					}
					tutorialStarted = true;
					showMenuTutorial();
				}
			});
		} else if (startInTutorial) {
			// First part, also deferred to the first layout pass so the toolbar and topic rows
			// have measured positions.
			groupsRecycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					if (tutorialStarted) {
						// Only run the code below once
						return;
					} else {
						tutorialStarted = true;
						tutorialActive = true;
					}

					// The start screen is told that the tutorial runs. Every skip or finish marks
					// the tutorial ended again.
					startScreen.markTutorialStarted();
					// Welcome and practice overlays go into one sequence started at the end of
					// this listener; their skip buttons dismiss the whole sequence and mark the
					// tutorial ended.
					final TutorialSequence sequence = new TutorialSequence();
					// Targets the toolbar with a dimmed background; closeOnTouch lets any tap move
					// past it.
					TutorialOverlay welcomeOverlay = new TutorialOverlay.TutorialOverlayBuilder(getActivity())
							.setTarget(startScreen.getToolbar())
							.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialListener() {
								@Override
								public void onBind(final TutorialOverlay overlay, View view) {
									TextView title = (TextView) view.findViewById(R.id.fscv_title);
									title.setText("Welcome! We'd like to quickly guide you through our app " + new String(Character.toChars(0x1f609)));
									Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
									skipButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											tutorialSkippedOrCompleted = true;
											sequence.dismiss();
											startScreen.markTutorialEnded();
										}
									});
								}
							})
							.dimBackground()
							.setShape(TutorialShape.ROUNDED_RECTANGLE)
							.closeOnTouch(true)
							.build();
					sequence.add(welcomeOverlay);
					tutorialSteps.add(welcomeOverlay);

					// Its callback's onComplete continues the tutorial outside the sequence by
					// building the topic-selection step on demand, using the list as it is laid
					// out at that moment.
					final TutorialOverlay practiceOverlay = new TutorialOverlay.TutorialOverlayBuilder(getActivity())
							.setTarget(startScreen.getToolbar())
							.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialListener() {
								@Override
								public void onBind(final TutorialOverlay overlay, View view) {
									TextView title = (TextView) view.findViewById(R.id.fscv_title);
									title.setText("In Practice mode you can target specific topics. We'll show you how to do it");
									Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
									skipButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											overlay.setDismissListener(null);
											tutorialSkippedOrCompleted = true;
											sequence.dismiss();
											startScreen.markTutorialEnded();
										}
									});
								}
							})
							.dimBackground()
							.setShape(TutorialShape.ROUNDED_RECTANGLE)
							.closeOnTouch(true)
							.setCallback(new TutorialCallback() {
								@Override
								public void onComplete(String tag) {
									// Uses the first row whose view type is 1 or 2 as the topic to
									// select; e.g. view types [0, 1, 2] give position 1.
									int groupPositionIndex = -1;
									for (int i = 0; i < adapter.getItemCount(); i++) {
										int type = adapter.getItemViewType(i);
										if (type == 2 || type == 1) {
											groupPositionIndex = i;
											break;
										}
									}
									// The holder and item are captured here and reused by the
									// touch handler below, after the delays.
									final RecyclerView.ViewHolder holder = groupsRecycler.findViewHolderForAdapterPosition(groupPositionIndex);
									final CategoryItem firstCategory = (CategoryItem) adapter.getItem(groupPositionIndex);
									// closeOnTouch(false) keeps this overlay up; only the touch
									// listener below, on a tap inside the topic row, moves the
									// tutorial on.
									final TutorialOverlay selectTopicOverlay = new TutorialOverlay.TutorialOverlayBuilder(getActivity())
											.setTarget(holder.itemView)
											.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialListener() {
												@Override
												public void onBind(final TutorialOverlay overlay, View view) {
													TextView title = (TextView) view.findViewById(R.id.fscv_title);
													title.setText("Tap this topic to select it");
													Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
													skipButton.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															tutorialSkippedOrCompleted = true;
															overlay.dismiss();
															startScreen.markTutorialEnded();
														}
													});
												}
											})
											.setShape(TutorialShape.ROUNDED_RECTANGLE)
											.closeOnTouch(false)
											.build();

									tutorialSteps.add(selectTopicOverlay);

									// Screen bounds of the row are taken once, when the overlay is
									// built; the touch test compares raw screen coordinates
									// against them, e.g. a row at (0, 400) sized 1080x160 accepts
									// taps with x from 0 to 1080 and y from 400 to 560.
									final int[] position = new int[2];
									holder.itemView.getLocationOnScreen(position);
									final int left = position[0];
									final int top = position[1];
									final int right = left + holder.itemView.getWidth();
									final int bottom = top + holder.itemView.getHeight();

									selectTopicOverlay.setOnTouchListener(new View.OnTouchListener() {
										@Override
										public boolean onTouch(View v, MotionEvent event) {

											// Only an ACTION_UP inside the row advances; every
											// event returns true, so each touch is consumed by
											// this listener.
											if (event.getAction() == MotionEvent.ACTION_UP) {
												float xPosition = event.getRawX();
												float yPosition = event.getRawY();
												if ((xPosition >= left && xPosition <= right) && (yPosition <= bottom && yPosition >= top)) {
													// Removing the listener first stops a second tap
													// from starting the chain of delayed steps twice.
													selectTopicOverlay.setOnTouchListener(null);

													// Now select the topic, wait for it to be selected, dismiss the overlay and show the next step after some delay
													List<Long> selectedTopics = adapter.getSelectedIds();
													// With nothing selected, a real click on the row
													// lets the adapter select it; otherwise the list
													// returned by getSelectedIds is cleared and given
													// only this topic's id.
													if (selectedTopics == null || selectedTopics.isEmpty()) {
														holder.itemView.performClick();
													} else {
														selectedTopics.clear();
														selectedTopics.add(firstCategory.getId());
													}
													// The overlay closes 1000 ms after the tap and the
													// Next step is built 700 ms after that, 1.7 s in
													// total.
													new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
														@Override
														public void run() {
															selectTopicOverlay.dismiss();
															new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
																@Override
																public void run() {
																	// The fragment can be detached, or the activity
																	// finishing, by the time the delayed step runs, so
																	// building the overlay is skipped then.
																	if (getActivity() == null || getActivity().isFinishing()) {
																		return; // In case the activity is finishing after the delay
																	}
																	final TutorialOverlay startTestOverlay =
																			new TutorialOverlay.TutorialOverlayBuilder(getActivity())
																					.setTarget(nextFrame)
																					.setLayout(R.layout.fsc_title_with_skip_at_top, new TutorialListener() {
																						@Override
																						public void onBind(final TutorialOverlay overlay, View view) {
																							TextView title = (TextView) view.findViewById(R.id.fscv_title);
																							title.setText("Now tap the Next button");
																							Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
																							// Only the top padding is replaced with the
																							// dimension; left, right and bottom keep their
																							// current values.
																							skipButton.setPadding(skipButton.getPaddingLeft(),
																									(int) getResources().getDimension(R.dimen.tutorial_skip_button_top_padding_fit_system_windows_true),
																									skipButton.getPaddingRight(),
																									skipButton.getPaddingBottom());
																							skipButton.setOnClickListener(new View.OnClickListener() {
																								@Override
																								public void onClick(View v) {
																									tutorialSkippedOrCompleted = true;
																									overlay.dismiss();
																									startScreen.markTutorialEnded();
																								}
																							});
																						}
																					})
																					.setShape(TutorialShape.ROUNDED_RECTANGLE)
																					.closeOnTouch(true)
																					.build();
																	tutorialSteps.add(startTestOverlay);

																	// Same bounds test as the topic step, now against
																	// the Next frame's screen rectangle measured when
																	// this overlay is built.
																	final int[] position = new int[2];
																	nextFrame.getLocationOnScreen(position);
																	final int nextFrameLeft = position[0];
																	final int nextFrameTop = position[1];
																	final int nextFrameRight = nextFrameLeft + nextFrame.getWidth();
																	final int nextFrameBottom = nextFrameTop + nextFrame.getHeight();

																	startTestOverlay.setOnTouchListener(new View.OnTouchListener() {
																		@Override
																		public boolean onTouch(View v, MotionEvent event) {
																			if (event.getAction() == MotionEvent.ACTION_UP) {
																				float xPosition = event.getRawX();
																				float yPosition = event.getRawY();
																				if ((xPosition >= nextFrameLeft && xPosition <= nextFrameRight) && (yPosition <= nextFrameBottom && yPosition >= nextFrameTop)) {
																					// A tap inside Next finishes the first part: the
																					// flags are set and the start screen is told the
																					// tutorial ended before test options open.
																					startTestOverlay.setOnTouchListener(null);
																					startTestOverlay.dismiss();
																					tutorialActive = false;
																					tutorialSkippedOrCompleted = true;
																					startScreen.markTutorialEnded();
																					List<Long> ids = adapter.getSelectedIds();
																					long[] topicIndices;
																					// Falls back to the captured first category when the
																					// selection is empty, so this launch carries at
																					// least one id.
																					if (ids == null || ids.isEmpty()) {
																						topicIndices = new long[]{firstCategory.getId()};
																					} else {
																						topicIndices = new long[ids.size()];
																						for (int i = 0; i < ids.size(); i++) {
																							topicIndices[i] = ids.get(i);
																						}
																					}
																					Intent intent = TestOptionsActivity.createIntent(getActivity(), topicIndices, true);
																					startActivity(intent);
																				}
																			}
																			return true;
																		}
																	});
																	startTestOverlay.show();
																}
															}, 700);
														}
													}, 1000);
												}
											}
											return true;
										}
									});
									selectTopicOverlay.show();
								}

								@Override
								public void onSkip(String tag) {
									// Do nothing
								}
							})
							.build();
					sequence.add(practiceOverlay);
					tutorialSteps.add(practiceOverlay);

					// Everything after the practice overlay runs from that overlay's onComplete
					// callback, not from this sequence.
					sequence.start();
				}
			});
		}

		return fragmentContainer;
	}

	/**
	 * Every start rebuilds the adapter. A marker found here was written after onCreateView
	 * consumed its own, so it is removed and the menu tutorial starts unless
	 * tutorialSecondPartRunning shows it already runs; loadGroups comes first so showMenuTutorial
	 * sees a current adapter.
	 */
	@Override
	public void onStart() {
		super.onStart();
		String tutorialSecondPartRunningStringValue = preferences.getString("tutorial_mode", null);
		if (TextUtils.equals(tutorialSecondPartRunningStringValue, "practice_tutorial_second_part")) {
			// Reloading categories
			loadGroups();
			preferences.edit().remove("tutorial_mode").commit();
			if(tutorialSecondPartRunning) {
				return; // No need to start the tutorial's second part if it is already running
			}
			tutorialSecondPartRunning = true;
			showMenuTutorial();
		} else { // Reloading groups
			// Outside the tutorial, every start marks that no tutorial runs and rebuilds the
			// list, so counts and locks stay current.
			startScreen.markTutorialEnded();
			loadGroups();
		}
	}

	/**
	 * Title, analytics screen and log entry are refreshed on every resume; analytics is used only
	 * when enabled, matching how it was created.
	 */
	@Override
	public void onResume() {
		super.onResume();
		startScreen.setScreenTitle("Practice", false);
		if (analyticsEnabled) {
			analytics.setCurrentScreen(getActivity(), "Practice Start", PracticeFragment.class.getSimpleName());
		}
		AppHelper.appendLog(getActivity(), "Practice Start");
	}

	/**
	 * Only request code 12, the code the quick test in createNoCategoriesDialog is started with,
	 * combined with result code 108 shows the no-questions dialog; any other result is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 12 && resultCode == 108) {
			AlertDialog dialog = createNoQuestionsDialog();
			dialog.show();
		}
	}

	/**
	 * Rebuilds the whole list: flagged entry with its count, categories, request decision, then a
	 * new adapter with the saved selection reapplied and a new item click listener. The flagged
	 * count is captured once, so the click rule uses the value from this load.
	 */
	public void loadGroups() {
		final int count = repository.countFlaggedQuestions();
		FlaggedQuestionsItem flaggedQuestionsGroup = new FlaggedQuestionsItem("Flagged questions", "ic_flag_official");
		flaggedQuestionsGroup.setCount(count);

		List<CategoryItem> categories = repository.listCategories(primaryCategoriesChosen);
		// Now determining whether the adapter should show the request item
		int appLaunchesCount = preferences.getInt("launches_count", 0);
		boolean answeredOnRequest = preferences.getBoolean("request_was_answered", false);
		boolean testWasOpened = preferences.getBoolean("test_was_opened", false);
		// The request item needs all four conditions, e.g. 5 launches, a test opened, no answer
		// yet and every category unlocked; 4 launches, or one locked category, keeps it hidden.
		boolean showRequest = !answeredOnRequest && appLaunchesCount >= 5 && testWasOpened && allCategoriesUnlocked();
		adapter = new PracticeAdapter((AppCompatActivity) getActivity(), flaggedQuestionsGroup, categories, showRequest);

		// Restoring selection state when the activity/fragment is recreated
		if (selectedGroupIds != null && selectedGroupIds.length > 0) {
			List<Long> idsList = new ArrayList<>(selectedGroupIds.length);
			for (int i = 0; i < selectedGroupIds.length; i++) {
				idsList.add(selectedGroupIds[i]);
			}
			adapter.setSelectedIds(idsList);
		}

		groupsRecycler.setAdapter(adapter);

		ItemClickSupport.from(groupsRecycler).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClick(RecyclerView recyclerView, int position, View v) {
				// RecyclerView reports -1 for a row that has no adapter position, so such clicks
				// are dropped.
				if (position < 0) {
					return;
				}
				// The flagged entry reacts only when its count was above zero at load time; a
				// locked category is passed to the host instead of the adapter; items of other
				// kinds are ignored.
				if (adapter.getItem(position) instanceof FlaggedQuestionsItem) {
					if (count > 0) {
						adapter.onItemClick(v, position);
					}
				} else if (adapter.getItem(position) instanceof CategoryItem) {
					CategoryItem item = (CategoryItem) adapter.getItem(position);
					if (!item.isLocked()) {
						adapter.onItemClick(v, position);
					} else {
						tutorialHost.onPracticeBlocked();
					}
				}
			}
		});
	}

	/**
	 * True while either part runs; it stays true until that part's own finish path or endTutorial
	 * clears the flag.
	 */
	public boolean isTutorialActive() {
		return this.tutorialActive || tutorialSecondPartRunning;
	}

	/**
	 * Resets the skipped flag and marks the tutorial started, then, 300 ms later, builds a
	 * sequence of four overlays: flagged row, a category's progress diagram, the toolbar menu view
	 * and the navigation button. Tapping the navigation button clicks the real button and, 700 ms
	 * later, starts a second sequence over the drawer rows matched by title.
	 */
	public void showMenuTutorial() {
		tutorialSkippedOrCompleted = false;
		startScreen.markTutorialStarted();
		// Start after a short delay
		final View contentView = getActivity().getWindow().findViewById(android.R.id.content);
		contentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				final TutorialSequence sequence = new TutorialSequence();
				final Handler handler = new Handler(Looper.getMainLooper());
				// We want to show the tutorial for "Flagged Questions" item in PracticeAdapter
				int flaggedPosition = -1;
				// First row with view type 0; its holder is looked up among the rows currently
				// laid out.
				for (int i = 0; i < adapter.getItemCount(); i++) {
					int type = adapter.getItemViewType(i);
					if (type == 0) {
						flaggedPosition = i;
						break;
					}
				}
				final RecyclerView.ViewHolder holder = groupsRecycler.findViewHolderForAdapterPosition(flaggedPosition);
				final TutorialOverlay firstOverlay = new TutorialOverlay.TutorialOverlayBuilder(getActivity())
						.setTarget(holder.itemView)
						.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialListener() {
							@Override
							public void onBind(final TutorialOverlay overlay, View view) {
								TextView title = (TextView) view.findViewById(R.id.fscv_title);
								title.setText("Questions you flag are stored in this section. You can revise them at any time (e.g. 30 minutes before your actual exam)!");
								Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
								skipButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										overlay.setDismissListener(null);
										tutorialSkippedOrCompleted = true;
										sequence.dismiss();
										startScreen.markTutorialEnded();
									}
								});
							}
						})
						.dimBackground()
						.setShape(TutorialShape.ROUNDED_RECTANGLE)
						.closeOnTouch(true)
						.build();
				sequence.add(firstOverlay);
				tutorialSteps.add(firstOverlay);

				// First category item
				int categoryPositionIndex = -1;
				for (int i = 0; i < adapter.getItemCount(); i++) {
					int type = adapter.getItemViewType(i);
					if (type == 2 || type == 1) {
						categoryPositionIndex = i;
						break;
					}
				}
				// The highlight targets the progress frame inside the first category row, not the
				// whole row, and puts the text at the bottom centre.
				final RecyclerView.ViewHolder categoryHolder = groupsRecycler.findViewHolderForAdapterPosition(categoryPositionIndex);
				final TutorialOverlay secondOverlay = new TutorialOverlay.TutorialOverlayBuilder(getActivity())
						.setTarget(categoryHolder.itemView.findViewById(R.id.progressbar_framelayout))
						.setLayout(R.layout.fsc_title_with_skip_at_top, new TutorialListener() {
							@Override
							public void onBind(final TutorialOverlay overlay, View view) {
								TextView title = (TextView) view.findViewById(R.id.fscv_title);
								title.setText("The diagram reaches 100% when you answer each question in a given topic correctly");
								Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
								skipButton.setPadding(skipButton.getPaddingLeft(),
										(int) getResources().getDimension(R.dimen.tutorial_skip_button_top_padding_fit_system_windows_true),
										skipButton.getPaddingRight(),
										skipButton.getPaddingBottom());
								skipButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										overlay.setDismissListener(null);
										tutorialSkippedOrCompleted = true;
										sequence.dismiss();
										startScreen.markTutorialEnded();
									}
								});
							}
						})
						.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
						.dimBackground()
						.setShape(TutorialShape.ROUNDED_RECTANGLE)
						.closeOnTouch(true)
						.build();
				sequence.add(secondOverlay);
				tutorialSteps.add(secondOverlay);

				// menuView stays null if the field can't be read; the exception is only printed.
				View menuView = null;
				try {
					// The toolbar's menu view is private, so it is read by reflection
					Field field = startScreen.getToolbar().getClass().getDeclaredField("mMenuView");
					field.setAccessible(true);
					menuView = (View) field.get(startScreen.getToolbar());
				} catch (Exception e) {
					e.printStackTrace();
				}

				final TutorialOverlay menuViewOverlay = new TutorialOverlay.TutorialOverlayBuilder(getActivity())
						.setTarget(menuView)
						.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialListener() {
							@Override
							public void onBind(final TutorialOverlay overlay, View view) {
								TextView title = (TextView) view.findViewById(R.id.fscv_title);
								title.setText("Search lets you find any question in the DVSA revision database");
								Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
								skipButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										overlay.setDismissListener(null);
										tutorialSkippedOrCompleted = true;
										sequence.dismiss();
										startScreen.markTutorialEnded();
									}
								});
							}
						})
						.dimBackground()
						.setShape(TutorialShape.CIRCLE)
						.closeOnTouch(true)
						.build();
				sequence.add(menuViewOverlay);
				tutorialSteps.add(menuViewOverlay);

				ImageButton button = null;
				try {
					// Same reflection technique, reading the toolbar's private navigation button
					// field.
					Field field = startScreen.getToolbar().getClass().getDeclaredField("mNavButtonView");
					field.setAccessible(true);
					button = (ImageButton) field.get(startScreen.getToolbar());
				} catch (Exception e) {
					e.printStackTrace();
				}
				final TutorialOverlay menuButtonOverlay = new TutorialOverlay.TutorialOverlayBuilder(getActivity())
						.setTarget(button)
						.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialListener() {
							@Override
							public void onBind(final TutorialOverlay overlay, View view) {
								TextView title = (TextView) view.findViewById(R.id.fscv_title);
								title.setText("Tap this button to open a menu");
								Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
								skipButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										overlay.setDismissListener(null);
										tutorialSkippedOrCompleted = true;
										sequence.dismiss();
										startScreen.markTutorialEnded();
									}
								});
							}
						})
						.setShape(TutorialShape.CIRCLE)
						.closeOnTouch(true)
						.build();
				sequence.add(menuButtonOverlay);
				tutorialSteps.add(menuButtonOverlay);

				// Bounds of the navigation button for the same tap test as the topic step; a tap
				// inside them closes this overlay and clicks the real button.
				final int[] position = new int[2];
				button.getLocationOnScreen(position);
				final int left = position[0];
				final int top = position[1];
				final int right = left + button.getWidth();
				final int bottom = top + button.getHeight();

				final ImageButton finalButton = button;
				menuButtonOverlay.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							float xPosition = event.getRawX();
							float yPosition = event.getRawY();
							if ((xPosition >= left && xPosition <= right) && (yPosition <= bottom && yPosition >= top)) {
								menuButtonOverlay.setOnTouchListener(null);
								menuButtonOverlay.dismiss();
								finalButton.performClick();
								// The drawer rows are read 700 ms after that click, through the
								// host's NavigationView.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// Next step is to show the menu tutorial
										final TutorialSequence menuSequence = new TutorialSequence();
										NavigationView navigationView = tutorialHost.getNavigationView();
										NavigationMenuPresenter presenter = null;
										// The presenter field is looked up under "presenter" first
										// and "mPresenter" second; the menu view below is looked
										// up the same way under "menuView" then "mMenuView".
										try {
											Field field = navigationView.getClass().getDeclaredField("presenter");
											field.setAccessible(true);
											presenter = (NavigationMenuPresenter) field.get(navigationView);
										} catch (Exception e) {
											e.printStackTrace();
											try {
												Field field = navigationView.getClass().getDeclaredField("mPresenter");
												field.setAccessible(true);
												presenter = (NavigationMenuPresenter) field.get(navigationView);
											} catch (Exception ex) {
												e.printStackTrace();
											}
										}
										NavigationMenuView menuView = null;
										try {
											Field field = presenter.getClass().getDeclaredField("menuView");
											field.setAccessible(true);
											menuView = (NavigationMenuView) field.get(presenter);
										} catch (Exception e) {
											e.printStackTrace();
											try {
												Field field = presenter.getClass().getDeclaredField("mMenuView");
												field.setAccessible(true);
												menuView = (NavigationMenuView) field.get(presenter);
											} catch (Exception ex) {
												e.printStackTrace();
											}
										}
										RecyclerView.ViewHolder personalTrainerHolder = null;
										RecyclerView.ViewHolder mockTestHolder = null;
										RecyclerView.ViewHolder highwayCodeHolder = null;
										RecyclerView.ViewHolder unlockHolder = null;
										int i = 0;
										RecyclerView.ViewHolder holder;
										String personalTrainerString = getResources().getString(R.string.personal_trainer_item);
										String mockTestString = getResources().getString(R.string.mock_test_item);
										String highwayString = getResources().getString(R.string.highway_code_item);
										String unlockString = getResources().getString(R.string.unlock_item);
										// Walks adapter positions from 0 until the first position
										// without a bound holder, matching each row's title text
										// against four string resources; e.g. rows titled with the
										// trainer, mock-test and unlock strings fill three holders
										// and leave the highway one null.
										do {
											holder = menuView.findViewHolderForAdapterPosition(i++);
											if (holder != null && holder.itemView != null) {
												View titleView = holder.itemView.findViewById(R.id.design_menu_item_text);
												if (titleView != null) {
													TextView title = (TextView) titleView;
													String titleText = title.getText().toString();
													if (TextUtils.equals(titleText, personalTrainerString)) {
														personalTrainerHolder = holder;
													} else if (TextUtils.equals(titleText, mockTestString)) {
														mockTestHolder = holder;
													} else if (TextUtils.equals(titleText, highwayString)) {
														highwayCodeHolder = holder;
													} else if (TextUtils.equals(titleText, unlockString)) {
														unlockHolder = holder;
													}
												}
											}
										} while (holder != null);
										// Each drawer overlay shares layout, gravity and shape,
										// and its skip button dismisses menuSequence rather than
										// the first sequence.
										TutorialOverlay.TutorialOverlayBuilder builder = new TutorialOverlay.TutorialOverlayBuilder(getActivity())
												.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialListener() {
													@Override
													public void onBind(final TutorialOverlay overlay, View view) {
														TextView title = (TextView) view.findViewById(R.id.fscv_title);
														title.setText("Personal Trainer is almost identical to Practice mode. The only difference is that you don't need to select topics - our intelligent algorithm does all the work for you " + new String(Character.toChars(0x1f609)));
														Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
														skipButton.setOnClickListener(new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																overlay.setDismissListener(null);
																tutorialSkippedOrCompleted = true;
																menuSequence.dismiss();
																startScreen.markTutorialEnded();
															}
														});
													}
												})
												.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
												.setShape(TutorialShape.ROUNDED_RECTANGLE)
												.dimBackground()
												.closeOnTouch(true);
										// The overlay is built even when no row matched; the
										// target is set only when one did.
										if (personalTrainerHolder != null) {
											builder.setTarget(personalTrainerHolder.itemView);
										}
										final TutorialOverlay personalTrainerOverlay = builder.build();
										menuSequence.add(personalTrainerOverlay);
										tutorialSteps.add(personalTrainerOverlay);

										builder = new TutorialOverlay.TutorialOverlayBuilder(getActivity())
												.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialListener() {
													@Override
													public void onBind(final TutorialOverlay overlay, View view) {
														TextView title = (TextView) view.findViewById(R.id.fscv_title);
														title.setText("Mock Test mimicks the actual DVSA exam and lets you evaluate your readiness for the test. It contains the same amount of questions and the same time limit as the actual test");
														Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
														skipButton.setOnClickListener(new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																overlay.setDismissListener(null);
																tutorialSkippedOrCompleted = true;
																menuSequence.dismiss();
																startScreen.markTutorialEnded();
															}
														});
													}
												})
												.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
												.setShape(TutorialShape.ROUNDED_RECTANGLE)
												.dimBackground()
												.closeOnTouch(true);
										if (mockTestHolder != null) {
											builder.setTarget(mockTestHolder.itemView);
										}
										final TutorialOverlay mockTestsOverlay = builder.build();
										menuSequence.add(mockTestsOverlay);
										tutorialSteps.add(mockTestsOverlay);

										builder = new TutorialOverlay.TutorialOverlayBuilder(getActivity())
												.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialListener() {
													@Override
													public void onBind(final TutorialOverlay overlay, View view) {
														TextView title = (TextView) view.findViewById(R.id.fscv_title);
														title.setText("Highway Code is bundled as a stand-alone free app. It contains many great features and we highly recommend you downloading it!");
														Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
														skipButton.setOnClickListener(new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																overlay.setDismissListener(null);
																tutorialSkippedOrCompleted = true;
																menuSequence.dismiss();
																startScreen.markTutorialEnded();
															}
														});
													}
												})
												.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
												.setShape(TutorialShape.ROUNDED_RECTANGLE)
												.dimBackground()
												.closeOnTouch(true);
										if (highwayCodeHolder != null) {
											builder.setTarget(highwayCodeHolder.itemView);
										}
										final TutorialOverlay highwayCodeOverlay = builder.build();
										menuSequence.add(highwayCodeOverlay);
										tutorialSteps.add(highwayCodeOverlay);

										builder = new TutorialOverlay.TutorialOverlayBuilder(getActivity())
												.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
												.setShape(TutorialShape.ROUNDED_RECTANGLE)
												.dimBackground()
												.closeOnTouch(true)
												.setCallback(new TutorialCallback() {
													// Besides endTutorial, this is the only place that
													// clears tutorialSecondPartRunning, so the second
													// part counts as running until the last drawer step
													// completes.
													@Override
													public void onComplete(String tag) {
														tutorialSecondPartRunning = false;
														tutorialSkippedOrCompleted = true;
														startScreen.markTutorialEnded();
													}

													@Override
													public void onSkip(String tag) {
														// Do nothing
													}
												});
										// With an unlock row the last overlay targets it and shows
										// the full-version text; without one it has no target and
										// shows the review text.
										final String layoutTitle;
										if (unlockHolder != null) {
											layoutTitle = "That's it! You are now good to go " + new String(Character.toChars(0x1f44f)) + "\n\nDon't forget to check what our Full Version has to offer!\n\nGood luck on your test " + new String(Character.toChars(0x1f44d));
											builder.setTarget(unlockHolder.itemView);
											builder.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialListener() {
												@Override
												public void onBind(final TutorialOverlay overlay, View view) {
													TextView title = (TextView) view.findViewById(R.id.fscv_title);
													title.setText(layoutTitle);
													Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
													skipButton.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															overlay.setDismissListener(null);
															tutorialSkippedOrCompleted = true;
															menuSequence.dismiss();
															startScreen.markTutorialEnded();
														}
													});
												}
											});
										} else {
											layoutTitle = "That's it! You are now good to go " + new String(Character.toChars(0x1f44f)) + "\n\nIf you enjoy our App please don't forget to leave us a review on Google Play " + new String(Character.toChars(0x1f609));
											builder.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialListener() {
												@Override
												public void onBind(final TutorialOverlay overlay, View view) {
													TextView title = (TextView) view.findViewById(R.id.fscv_title);
													title.setText(layoutTitle);
													Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
													skipButton.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															overlay.setDismissListener(null);
															tutorialSkippedOrCompleted = true;
															menuSequence.dismiss();
															startScreen.markTutorialEnded();
														}
													});
												}
											});
										}
										final TutorialOverlay freeVersionOverlay = builder.build();
										menuSequence.add(freeVersionOverlay);
										tutorialSteps.add(freeVersionOverlay);

										menuSequence.start();
									}
								}, 700);
							}

						}
						return true;
					}
				});
				// Starts the first sequence; the drawer sequence starts only from the tap on the
				// navigation button.
				sequence.start();
			}
		}, 300);
	}

	/**
	 * Puts every flag into the finished state and dismisses each overlay in tutorialSteps, from
	 * both parts, with its dismiss listener cleared before dismiss is called.
	 */
	public void endTutorial() {
		this.tutorialActive = false;
		this.tutorialSecondPartRunning = false;
		this.tutorialSkippedOrCompleted = true;
		if (tutorialSteps != null && !tutorialSteps.isEmpty()) {
			for (TutorialOverlay overlay : tutorialSteps) {
				overlay.setDismissListener(null);
				overlay.dismiss();
			}
		}
	}

	/**
	 * The selection is saved only when non-empty, so an empty selection restores as null; both
	 * tutorial flags are saved in every case and read back in onCreateView.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving selected groups
		if (adapter != null) {
			List<Long> selectedGroups = adapter.getSelectedIds();
			if (selectedGroups != null && !selectedGroups.isEmpty()) {
				long[] selectedGroupListIds = new long[selectedGroups.size()];
				for (int i = 0; i < selectedGroups.size(); i++) {
					selectedGroupListIds[i] = selectedGroups.get(i);
				}
				outState.putLongArray("selected_group_headers", selectedGroupListIds);
			}
		}
		outState.putBoolean("tutorial_skipped_or_completed", tutorialSkippedOrCompleted);
		outState.putBoolean("tutorial_second_part_is_running", tutorialSecondPartRunning);
	}

	/**
	 * True when the repository's total and unlocked category counts match, e.g. 12 of 12; used
	 * only for the request item decision.
	 */
	private boolean allCategoriesUnlocked() {
		return repository.categoryCount() == repository.unlockedCategoryCount();
	}

	/**
	 * The casts throw ClassCastException if the activity lacks either interface; a non-Activity
	 * context leaves both fields unset.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			this.startScreen = (StartScreenListener) context;
			this.tutorialHost = (PracticeTutorialHost) context;
		}
	}

	/**
	 * After this, getActivity returns null; the delayed Next-step runnable checks getActivity()
	 * before building its overlay.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		this.startScreen = null;
		this.tutorialHost = null;
	}

	/**
	 * Opts into options menu callbacks so onPrepareOptionsMenu runs for this fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Hides three items and shows search; the four ids must exist in the host menu, as findItem's
	 * result is used directly. The toolbar is also set disabled through the host on each menu
	 * preparation.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.info_item).setVisible(false);
		menu.findItem(R.id.action_search).setVisible(true);
		menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
		menu.findItem(R.id.case_studies_info_item).setVisible(false);
		startScreen.setToolbarEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The positive button opens practice settings. Button colours are set in the show listener
	 * because AlertDialog.getButton returns the buttons only once the dialog has been shown.
	 */
	private AlertDialog createNoQuestionsDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.no_questions_for_current_settings_title)
				.setMessage(R.string.no_questions_for_current_settings_message)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("Practice Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = PracticeSettingsActivity.createIntent(getActivity());
						startActivity(intent);
					}
				})
				.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				cancelButton.setTextColor(AppHelper.getThemeAccentColor(getActivity()));
				Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setTextColor(AppHelper.getThemeAccentColor(getActivity()));
			}
		});
		return dialog;
	}

	/**
	 * Quick test sends every unlocked topic id plus a trailing -1, e.g. ids [3, 5] give {3, 5,
	 * -1}, and starts QuestionsActivity for a result with request code 12, which onActivityResult
	 * checks.
	 */
	private AlertDialog createNoCategoriesDialog() {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.no_selected_categories_title)
				.setMessage(R.string.no_selected_categories_message)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("Quick test", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						List<Long> topicIndices = repository.unlockedTopicIndices();
						// One slot longer than the id list to hold the trailing marker; with no
						// unlocked topics the payload is just {-1}.
						long[] groupsPayload = new long[topicIndices.size() + 1];
						for (int i = 0; i < topicIndices.size(); i++) {
							groupsPayload[i] = topicIndices.get(i);
						}
						groupsPayload[topicIndices.size()] = -1; // Trailing -1 after the topic ids
						Intent intent = QuestionsActivity.newIntent(getActivity(), groupsPayload, 0, 20, false);
						startActivityForResult(intent, 12);
					}
				})
				.create();
	}

	/**
	 * Implemented by the host activity and cast in onAttach: onPracticeBlocked receives taps on
	 * locked categories, and getNavigationView supplies the drawer whose rows the menu tutorial
	 * reads.
	 */
	public interface PracticeTutorialHost {
		void onPracticeBlocked();

		NavigationView getNavigationView();
	}
}
