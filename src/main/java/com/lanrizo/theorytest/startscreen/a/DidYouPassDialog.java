/*
 * Runs a two-step dialog inside one inflated layout. The first panel asks whether the user passed,
 * and "yes" hides it, shows the second panel, and only then wires that panel's three buttons.
 * Rating via UnlockFullVersionFragment.rateApp and declining both store
 * dont_show_one_week_no_use_notification as true in app_settings. Remind later and not yet only
 * dismiss.
 */
package com.lanrizo.theorytest.startscreen.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.startscreen.UnlockFullVersionFragment;

public class DidYouPassDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final so the nested click listeners can capture it and find the second panel's views
        // later.
        final View view = inflater.inflate(R.layout.fragment_dialog_did_you_pass_your_test, container, false);

        TextView dialog_title = (TextView) view.findViewById(R.id.question_bank_title_textview);
        // Character.toChars turns a code point above 0xFFFF into a two-char surrogate pair, which
        // a single char literal cannot hold.
        dialog_title.setText("Did you pass your test? " + new String(Character.toChars(0x1F680)));

        TextView yes_pass_textview = (TextView) view.findViewById(R.id.yes_i_passed_textview);
        yes_pass_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both panels live in the same view, so switching visibility replaces the question
                // with the follow-up without opening another dialog.
                RelativeLayout first_dialog = (RelativeLayout) view.findViewById(R.id.first_dialog_relativelayout);
                first_dialog.setVisibility(View.GONE);

                RelativeLayout second_dialog = (RelativeLayout) view.findViewById(R.id.second_dialog_relativelayout);
                second_dialog.setVisibility(View.VISIBLE);

                TextView title = (TextView) view.findViewById(R.id.second_dialog_title_textview);
                title.setText("Well done! " + new String(Character.toChars(0x1F44D)));

                TextView body = (TextView) view.findViewById(R.id.second_dialog_body_textview);
                body.setText("It's time to share your success story with other learners! " + new String(Character.toChars(0x1F609)) + " To do so, please leave us a review describing your journey.\n\n" +
                             "We'd also like to know how we can improve our app for future learners and we appreciate if you can voice your opinion on the matter." +
                             new String(Character.toChars(0x1F44D)));

                // These listeners exist only after "yes" is tapped; tapping "yes" again just sets
                // the same texts and listeners once more.
                TextView rate_now_textview = (TextView) view.findViewById(R.id.rate_now_textview);
                rate_now_textview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "app_settings" must match the name used elsewhere or the flag lands
                        // in a different file.
                        SharedPreferences settings = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                        UnlockFullVersionFragment.rateApp(getActivity(), settings);
                        // Written after rateApp returns. apply() updates the in-memory preferences
                        // at once and saves to disk in the background, so the dismiss that follows
                        // is not held up.
                        settings.edit().putBoolean("dont_show_one_week_no_use_notification", true).apply();
                        dismiss();
                    }
                });

                // Dismisses without touching the flag, so it keeps whatever value it had.
                TextView remind_later_textview = (TextView) view.findViewById(R.id.remind_later_textview);
                remind_later_textview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

                TextView no_thanks_textview = (TextView) view.findViewById(R.id.no_thanks_textview);
                no_thanks_textview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same file and key as the rate path, so declining and rating leave the
                        // flag in the same state.
                        SharedPreferences settings = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                        settings.edit().putBoolean("dont_show_one_week_no_use_notification", true).apply();
                        dismiss();
                    }
                });
            }
        });

        // Closes from the first panel and stores nothing.
        TextView no_not_yet_textview = (TextView) view.findViewById(R.id.not_yet_textview);
        no_not_yet_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
