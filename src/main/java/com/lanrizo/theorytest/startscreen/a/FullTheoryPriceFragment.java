/*
 * Shows one pager page with the full-version price from its arguments. Tapping the price calls
 * startPurchase on the host Activity's UnlockFullVersionFragment.UnlockListener. Build it through
 * newInstance so the price argument exists.
 */
package com.lanrizo.theorytest.startscreen.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.startscreen.UnlockFullVersionFragment;

public class FullTheoryPriceFragment extends Fragment {

    private UnlockFullVersionFragment.UnlockListener listener;

    /**
     * The key must match the one read in onCreateView; PromoteAppDialog passes its own argument
     * through unchanged.
     */
    public static FullTheoryPriceFragment newInstance(String fullTheoryPrice) {
        Bundle args = new Bundle();
        args.putString("full_theory_price", fullTheoryPrice);

        FullTheoryPriceFragment fragment = new FullTheoryPriceFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promote_theory_test_no_hpt, container, false);

        final String fullTheoryPrice = getArguments().getString("full_theory_price");

        TextView price_textview = (TextView) view.findViewById(R.id.unlock_full_theory_price);
        // Shown exactly as passed, unlike the combined page, which also parses its string.
        price_textview.setText(fullTheoryPrice);
        price_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.startPurchase();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The context is the hosting Activity even under the pager's child fragment manager. A
        // host that does not implement UnlockListener fails the cast.
        if (context instanceof Activity) {
            listener = ((UnlockFullVersionFragment.UnlockListener)context);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is non-null only between onAttach and onDetach.
        listener = null;
    }
}
