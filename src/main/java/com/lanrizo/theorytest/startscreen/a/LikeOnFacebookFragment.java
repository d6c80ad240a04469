/*
 * Shows one pager page whose button calls UnlockFullVersionFragment.likeOnFacebook with the
 * current Activity and its app_settings preferences. It reads no arguments, so it can be built
 * with the plain constructor.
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
import com.lanrizo.theorytest.startscreen.UnlockFullVersionFragment;

/**
 * Pager page asking for a like of the Facebook page; it needs no host listener.
 */
public class LikeOnFacebookFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promote_via_like_on_facebook, container, false);

        TextView like_now = (TextView) view.findViewById(R.id.like_now_textview);
        like_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetched on each click from whichever Activity is attached at that moment, using
                // the same file name as the other pages.
                SharedPreferences settings = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                UnlockFullVersionFragment.likeOnFacebook(getActivity(), settings);
            }
        });

        return view;
    }
}
