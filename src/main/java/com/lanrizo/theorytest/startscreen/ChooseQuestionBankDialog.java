/*
 * Shows a two-choice dialog for picking a question bank. Tapping either label stores the choice as
 * a boolean under are_primary_categories_chosen in the app_settings preferences (true for the
 * primary label, false for the secondary). It then dismisses the dialog and recreates the host
 * activity so the activity is rebuilt with the chosen bank. SettingsSyncManager reads the same
 * key, treating an unset key as true, when it opens TheoryDatabase.
 */
package com.lanrizo.theorytest.startscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrizo.theorytest.R;

public class ChooseQuestionBankDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_choose_question_bank, container, false);
        TextView primaryTextView = (TextView) view.findViewById(R.id.primary_bank_textview);
        TextView secondaryTextView = (TextView) view.findViewById(R.id.secondary_bank_textview);
        if ("adiWithHpt".startsWith("cars")) {
            primaryTextView.setText("Cars");
            secondaryTextView.setText("Motorcycles");
        } else if ("adiWithHpt".startsWith("lgv")) {
            primaryTextView.setText("LGV");
            secondaryTextView.setText("PCV");
        } else {
            throw new RuntimeException("question bank dialog: neither cars nor lgv");
        }
        // Same preferences file and mode as SettingsSyncManager, so both classes read and write
        // one shared store.
        final SharedPreferences prefs = getActivity().getSharedPreferences("app_settings",
                Context.MODE_PRIVATE);
        primaryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the recreated activity already reads the new choice.
                prefs.edit()
                        .putBoolean("are_primary_categories_chosen", true)
                        .apply();
                dismiss();
                // Apply the changes in the activity.
                getActivity().recreate();
            }
        });
        secondaryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit()
                        .putBoolean("are_primary_categories_chosen", false)
                        .apply();
                dismiss();
                // Apply the changes in the activity.
                getActivity().recreate();
            }
        });
        return view;
    }
}
