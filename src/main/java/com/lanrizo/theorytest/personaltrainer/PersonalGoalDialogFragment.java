/*
 * Shows a dialog with a radio group of goal values from 1 to 10, preselects the value passed to
 * newInstance, and reports the user's pick back to the hosting activity. The host activity is
 * expected to implement OnGoalSelectedListener: onAttach takes it as the listener and onDetach
 * clears it. Checking a button maps its view id back to a number, passes that number to the
 * listener, and then dismisses the dialog.
 */
package com.lanrizo.theorytest.personaltrainer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanrizo.theorytest.AppResourceIds;

public class PersonalGoalDialogFragment extends DialogFragment  {

    /**
     * Callback through which the chosen goal reaches the host, as a number from 1 to 10.
     */
    public interface OnGoalSelectedListener {
        void onGoalSelected(int goal);
    }

    /**
     * Set in onAttach and cleared in onDetach, so it is only valid between those two calls.
     */
    private OnGoalSelectedListener goalListener;

    /**
     * Stores the current goal in the arguments Bundle under "personal_target", so the value is
     * still there when the system recreates the fragment.
     */
    public static PersonalGoalDialogFragment newInstance(int personalTarget) {
        Bundle args = new Bundle();
        args.putInt("personal_target", personalTarget);
        PersonalGoalDialogFragment fragment = new PersonalGoalDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the AlertDialog built below supplies the container
        // through setView.
        View view = factory.inflate(AppResourceIds.LayoutRes.fragment_dialog_choose_personal_goal, null);
        RadioGroup goalPicker = (RadioGroup) view.findViewById(
                AppResourceIds.IdRes.choose_personal_goal_radiogroup
        );
        // Falls back to 2 when the argument is absent. A value outside 1 to 10 matches no case and
        // leaves every button unchecked.
        int personalTarget = getArguments().getInt("personal_target", 2);
        // Preselection happens before the change listener is attached below, so checking a button
        // here neither reports a goal nor dismisses the dialog.
        switch (personalTarget) {
            case 1:
                RadioButton radioButtonOne = (RadioButton) goalPicker.findViewById(AppResourceIds.IdRes.one_time_radiobutton);
                radioButtonOne.setChecked(true);
                break;
            case 2: {
                RadioButton radioButtonTwo = (RadioButton) goalPicker.findViewById(AppResourceIds.IdRes.two_times_radiobutton);
                radioButtonTwo.setChecked(true);
                break;
            }
            case 3: {
                RadioButton radioButtonThree = (RadioButton) goalPicker.findViewById(AppResourceIds.IdRes.three_times_radiobutton);
                radioButtonThree.setChecked(true);
                break;
            }
            case 4: {
                RadioButton radioButtonFour = (RadioButton) goalPicker.findViewById(AppResourceIds.IdRes.four_times_radiobutton);
                radioButtonFour.setChecked(true);
                break;
            }
            case 5: {
                RadioButton radioButtonFive = (RadioButton) goalPicker.findViewById(AppResourceIds.IdRes.five_times_radiobutton);
                radioButtonFive.setChecked(true);
                break;
            }
            case 6: {
                RadioButton radioButtonSix = (RadioButton) goalPicker.findViewById(AppResourceIds.IdRes.six_times_radiobutton);
                radioButtonSix.setChecked(true);
                break;
            }
            case 7: {
                RadioButton radioButtonSeven = (RadioButton) goalPicker.findViewById(AppResourceIds.IdRes.seven_times_radiobutton);
                radioButtonSeven.setChecked(true);
                break;
            }
            case 8: {
                RadioButton radioButtonEight = (RadioButton) goalPicker.findViewById(AppResourceIds.IdRes.eight_times_radiobutton);
                radioButtonEight.setChecked(true);
                break;
            }
            case 9: {
                RadioButton radioButtonNine = (RadioButton) goalPicker.findViewById(AppResourceIds.IdRes.nine_times_radiobutton);
                radioButtonNine.setChecked(true);
                break;
            }
            case 10: {
                RadioButton radioButtonTen = (RadioButton) goalPicker.findViewById(AppResourceIds.IdRes.ten_times_radiobutton);
                radioButtonTen.setChecked(true);
                break;
            }
        }

        goalPicker.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Skips the callback when the fragment currently has no dialog, because the
                // dismiss at the end of this handler needs one.
                if (getDialog() == null) {
                    return;
                }

                // Maps the checked button id back to its number; for example,
                // three_times_radiobutton gives 3. An id that is not in this chain reports
                // nothing, but the dialog is still dismissed.
                if (checkedId == AppResourceIds.IdRes.one_time_radiobutton) {
                    goalListener.onGoalSelected(1);
                } else if (checkedId == AppResourceIds.IdRes.two_times_radiobutton) {
                    goalListener.onGoalSelected(2);
                } else if (checkedId == AppResourceIds.IdRes.three_times_radiobutton) {
                    goalListener.onGoalSelected(3);
                } else if (checkedId == AppResourceIds.IdRes.four_times_radiobutton) {
                    goalListener.onGoalSelected(4);
                } else if (checkedId == AppResourceIds.IdRes.five_times_radiobutton) {
                    goalListener.onGoalSelected(5);
                } else if (checkedId == AppResourceIds.IdRes.six_times_radiobutton) {
                    goalListener.onGoalSelected(6);
                } else if (checkedId == AppResourceIds.IdRes.seven_times_radiobutton) {
                    goalListener.onGoalSelected(7);
                } else if (checkedId == AppResourceIds.IdRes.eight_times_radiobutton) {
                    goalListener.onGoalSelected(8);
                } else if (checkedId == AppResourceIds.IdRes.nine_times_radiobutton) {
                    goalListener.onGoalSelected(9);
                } else if (checkedId == AppResourceIds.IdRes.ten_times_radiobutton) {
                    goalListener.onGoalSelected(10);
                }

                getDialog().dismiss();
            }
        });

        // No buttons are set on the dialog; choosing a radio button is what closes it through the
        // handler above.
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle("Choose personal goal")
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is taken as the listener, and the cast requires that activity
        // to implement OnGoalSelectedListener.
        if (context instanceof Activity) {
            goalListener = (OnGoalSelectedListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the detached fragment no longer holds the activity.
        goalListener = null;
    }

}
