/*
 * Shows one pager page with a share button. A tap asks the host Activity, as
 * UnlockFullVersionFragment.ShareRequester, to run the share and passes it a callback. When the
 * Activity calls onShared, the callback records the share through
 * UnlockFullVersionFragment.markFacebookShareDone with the app_settings preferences.
 */
package com.lanrizo.theorytest.startscreen.a;

import android.app.Activity;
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

public class ShareOnFacebookFragment extends Fragment {

    private UnlockFullVersionFragment.ShareRequester listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promote_via_sharing_on_facebook, container, false);

        /* Ask the activity to share when user clicks on button */
        TextView share_intent = (TextView) view.findViewById(R.id.share_now_textview);
        share_intent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is recorded at click time; the state changes only if the Activity later
                // calls onShared.
                listener.requestShare(new UnlockFullVersionFragment.ShareCompleteListener() {
                    @Override
                    public void onShared(Bundle result) {
                        SharedPreferences settings = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                        // getActivity() is read when the callback runs, not when the button was
                        // tapped.
                        UnlockFullVersionFragment.markFacebookShareDone(getActivity(), settings, true);
                    }
                });

            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // As on the price pages, the context is the hosting Activity; it must implement
            // ShareRequester or the cast throws.
            listener = ((UnlockFullVersionFragment.ShareRequester)context);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
