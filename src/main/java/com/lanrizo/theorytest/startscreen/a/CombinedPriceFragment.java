/*
 * Shows one pager page offering the combined app: it reads a price string from its arguments and
 * shows it next to a second, higher "old" price computed from it. A tap either asks the host
 * Activity, through UnlockListener, to open the combined app, or calls AppHelper.openOrInstallApp.
 * Build it through newInstance so the price argument exists.
 */
package com.lanrizo.theorytest.startscreen.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.startscreen.UnlockFullVersionFragment;

public class CombinedPriceFragment extends Fragment {

    private UnlockFullVersionFragment.UnlockListener listener;

    /**
     * Stores the price under the same key onCreateView reads. A directly constructed instance has
     * null arguments, and onCreateView then fails.
     */
    public static CombinedPriceFragment newInstance(String combinedPrice) {
        Bundle args = new Bundle();
        args.putString("combined_price", combinedPrice);

        CombinedPriceFragment fragment = new CombinedPriceFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promote_theory_test_with_hpt, container, false);

        /* Enable scrolling */
        TextView body_textview = (TextView) view.findViewById(R.id.body_textview);
        body_textview.setMovementMethod(new ScrollingMovementMethod());

    /* Present an option to upgrade to combined app */
        String combinedPrice = getArguments().getString("combined_price");
        // Strips everything but digits and dots, parses the rest, and adds one. For example, "£3"
        // becomes "3", then 4.0f, which is shown as "£4.0" because float-to-string keeps the ".0".
        // If no digits are left, Float.valueOf("") throws NumberFormatException.
        float oldCombinedPrice = (Float.valueOf(combinedPrice.replaceAll("[^\\d.]", "")) + 1.0f);

        TextView old_price_textview = (TextView) view.findViewById(R.id.combined_version_old_price);
        // The pound sign is fixed here, whatever symbol the incoming price carried.
        old_price_textview.setText("£" + oldCombinedPrice);

        TextView combined_price_textview = (TextView) view.findViewById(R.id.combined_version_price);
        combined_price_textview.setText(combinedPrice);
        combined_price_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The branch follows the running package name: if isFreeVersion is true, the host
                // Activity handles it; otherwise the app is opened or installed directly with a
                // referrer string.
                if (AppHelper.isFreeVersion(getActivity().getPackageName())) {
                    listener.openCombinedApp();
                } else {
                    String referrer = AppHelper.getReferrerString(getActivity());
                    AppHelper.openOrInstallApp(getActivity(), "com.lanrizo.theorytest.adiwithhpt",
                            referrer);
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Even under the pager's child fragment manager, this context is the hosting Activity. The
        // cast throws ClassCastException if that Activity does not implement UnlockListener.
        if (context instanceof Activity) {
            listener = ((UnlockFullVersionFragment.UnlockListener)context);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached page keeps no reference to the Activity.
        listener = null;
    }
}
