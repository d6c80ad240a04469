/*
 * Shows a dialog of radio buttons that picks an ignore threshold of -1 or 1 to 4, and reports the
 * choice to the hosting activity. newInstance stores the threshold in the arguments.
 * onCreateDialog reads it back, checks the matching button and then attaches a change listener.
 * That listener maps the checked button id back to its number, passes it to the listener and
 * dismisses the dialog. The listener field is filled in onAttach and cleared in onDetach, so
 * callbacks reach only an attached activity.
 */
package com.lanrizo.theorytest.practice;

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

import com.lanrizo.theorytest.AppResourceIds.IdRes;
import com.lanrizo.theorytest.AppResourceIds.LayoutRes;

public class IgnoreQuestionsDialogFragment extends DialogFragment {

    private IgnoreSelectionListener listener;

    public static IgnoreQuestionsDialogFragment newInstance(int ignoreThreshold) {
        Bundle args = new Bundle();
        // The key must match the one onCreateDialog reads; -1 and 1 through 4 each preselect a
        // button, and any other value leaves none checked.
        args.putInt("ignore_questions_answered_correctly", ignoreThreshold);

        IgnoreQuestionsDialogFragment ignoreQuestionsDialogFragment = new IgnoreQuestionsDialogFragment();
        ignoreQuestionsDialogFragment.setArguments(args);
        return ignoreQuestionsDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(LayoutRes.fragment_what_questions_to_include, null);
        RadioGroup radioGroup = (RadioGroup)view.findViewById(IdRes.what_questions_to_ignore_radiogroup);


        // A missing argument falls back to 2, the two-times button.
        int threshold = getArguments().getInt("ignore_questions_answered_correctly", 2);
        // Preselection happens before the change listener is attached further down, so it neither
        // sends a callback nor dismisses the dialog.
        switch (threshold) {
            case -1: {
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(IdRes.dont_ignore_any_radiobutton);
                radioButton.setChecked(true);
                break;
            }
            case 1: {
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(IdRes.one_time_or_more_radiobutton);
                radioButton.setChecked(true);
                break;
            }
            case 2: {
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(IdRes.two_times_or_more_radiobutton);
                radioButton.setChecked(true);
                break;
            }
            case 3: {
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(IdRes.three_times_or_more_radiobutton);
                radioButton.setChecked(true);
                break;
            }
            case 4: {
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(IdRes.four_times_or_more_radiobutton);
                radioButton.setChecked(true);
                break;
            }
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Returns early when the fragment has no dialog, because the dismiss at the end
                // needs one.
                if (getDialog() == null) {
                    return;
                }

                // A checked id outside these five sends nothing but still dismisses the dialog.
                if (checkedId == IdRes.dont_ignore_any_radiobutton) {
                    listener.onIgnoreSelected(-1);
                } else if (checkedId == IdRes.one_time_or_more_radiobutton) {
                    listener.onIgnoreSelected(1);
                } else if (checkedId == IdRes.two_times_or_more_radiobutton) {
                    listener.onIgnoreSelected(2);
                } else if (checkedId == IdRes.three_times_or_more_radiobutton) {
                    listener.onIgnoreSelected(3);
                } else if (checkedId == IdRes.four_times_or_more_radiobutton) {
                    listener.onIgnoreSelected(4);
                }

                getDialog().dismiss();
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle("Ignore questions answered correctly")
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A context that is not an activity leaves the listener unset; an activity that does not
        // implement IgnoreSelectionListener makes this cast throw ClassCastException.
        if (context instanceof Activity) {
            listener = (IgnoreSelectionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding on to the activity once it is
        // detached.
        listener = null;
    }

    /**
     * Receives the same value set stored by newInstance: -1 or 1 to 4.
     */
    public interface IgnoreSelectionListener {
        void onIgnoreSelected(int ignoreTimes);
    }
}
