/*
 * Shows a dialog with a three-line text field; Cancel only closes it, while Send passes the typed
 * text, which may be empty, to AppHelper.sendSupportEmail together with the hosting activity.
 */
package com.lanrizo.theorytest.auxiliary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

/**
 * Asks the user for feedback and hands the text to AppHelper.sendSupportEmail.
 */
public class FeedbackDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Declared final so the Send listener can read whatever the user has typed at the moment
        // the button is pressed.
        final EditText feedbackText = new EditText(getActivity());
        feedbackText.setHint("Your feedback");
        feedbackText.setMinLines(3);

        return new AlertDialog.Builder(getActivity())
                .setTitle("Feedback")
                .setView(feedbackText)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is looked up when Send is clicked, not when the dialog is
                        // built.
                        AppHelper.sendSupportEmail(getActivity(), feedbackText.getText().toString());
                    }
                })
                .create();
    }
}
