/*
 * Shows one pager page asking for a store rating. The title text depends on
 * MainActivity.isAmazonBuild, and the button passes the Activity and its app_settings preferences
 * to UnlockFullVersionFragment.rateApp.
 */
package com.lanrizo.theorytest.startscreen.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.UnlockFullVersionFragment;

public class RatingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promote_via_rating, container, false);

        /* Present different message if Amazon build */
        TextView title = (TextView) view.findViewById(R.id.title_textview);
        // Chosen each time the view is created; the text set here replaces any title text in the
        // layout.
        if (MainActivity.isAmazonBuild(getActivity())) {
            title.setText("Rate on Amazon");
        } else {
            title.setText("Rate on Google Play");
        }

        TextView rate_now = (TextView) view.findViewById(R.id.rate_now_textview);
        rate_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences settings = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                // Unlike the rate button in DidYouPassDialog, this writes no flag of its own after
                // rateApp.
                UnlockFullVersionFragment.rateApp(getActivity(), settings);
            }
        });

        return view;
    }
}
