/*
 * Shows a dialog holding a five-page ViewPager of promotion pages and a row of five indicator
 * circles. newInstance stores both price strings, and the inner adapter reads them back from the
 * dialog's arguments when it builds the two price pages. Each page change recolours the circles
 * through highlightCircle, and onResume does the same for the current page. Adapter positions 0 to
 * 4, the switch in highlightCircle and the count of 5 must stay in step.
 */
package com.lanrizo.theorytest.startscreen.a;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrizo.theorytest.R;

public class PromoteAppDialog extends DialogFragment {

    private ViewPager pager;
    private PromoPagerAdapter pagerAdapter;
    private ImageView firstCircle;
    private ImageView secondCircle;
    private ImageView thirdCircle;
    private ImageView fourthCircle;
    private ImageView fifthCircle;
    private int inactiveColor;

    /**
     * Both strings go into the dialog's own arguments; the adapter forwards each one when its page
     * is first created.
     */
    public static PromoteAppDialog newInstance(String fullTheoryPrice, String combinedPrice) {
        Bundle args = new Bundle();
        args.putString("full_theory_price", fullTheoryPrice);
        args.putString("combined_price", combinedPrice);
        PromoteAppDialog fragment = new PromoteAppDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_promote_current_app, container, false);

        pager = (ViewPager) view.findViewById(R.id.promote_current_app_viewpager);
        // The child fragment manager ties the page fragments to this dialog's lifecycle rather
        // than leaving them in the Activity's manager.
        pagerAdapter = new PromoPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

    /* Pager circles */
        firstCircle = (ImageView) view.findViewById(R.id.first_circle);
        secondCircle = (ImageView) view.findViewById(R.id.second_circle);
        thirdCircle = (ImageView) view.findViewById(R.id.third_circle);
        fourthCircle = (ImageView) view.findViewById(R.id.fourth_circle);
        fifthCircle = (ImageView) view.findViewById(R.id.fifth_circle);
        // Grey for every unselected circle; white marks the selected one.
        inactiveColor = Color.parseColor("#626262");

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing.
            }

            @Override
            public void onPageSelected(int position) {
                highlightCircle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing.
            }
        });

        ((ImageView) view.findViewById(R.id.close_imageview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike dismiss(), this does not throw if the Activity has already saved its
                // state, though the dismissal may then be lost on restore.
                PromoteAppDialog.this.dismissAllowingStateLoss();
            }
        });

        return view;
    }

    /**
     * Resets all five circles to grey, then paints only the given position white. For position 2,
     * circles one, two, four and five stay grey and the third turns white. A position outside 0 to
     * 4 leaves all five grey.
     */
    private void highlightCircle(int selectedCirclePosition) {
        firstCircle.setColorFilter(inactiveColor);
        secondCircle.setColorFilter(inactiveColor);
        thirdCircle.setColorFilter(inactiveColor);
        fourthCircle.setColorFilter(inactiveColor);
        fifthCircle.setColorFilter(inactiveColor);

        switch (selectedCirclePosition) {
            case 0:
                firstCircle.setColorFilter(Color.WHITE);
                break;

            case 1:
                secondCircle.setColorFilter(Color.WHITE);
                break;

            case 2:
                thirdCircle.setColorFilter(Color.WHITE);
                break;

            case 3:
                fourthCircle.setColorFilter(Color.WHITE);
                break;

            case 4:
                fifthCircle.setColorFilter(Color.WHITE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageSelected is not called for the page shown first, so the indicator is set here, and
        // again whenever the dialog resumes.
        highlightCircle(pager.getCurrentItem());
    }

    /**
     * Non-static inner class, so getArguments() in getItem reads the enclosing dialog's arguments.
     */
    private class PromoPagerAdapter extends FragmentPagerAdapter {

        public PromoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only when the fragment manager holds no page for this position;
         * FragmentPagerAdapter reuses pages it has created, so each page's arguments are fixed
         * when it is first built.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = CombinedPriceFragment.newInstance(getArguments().getString("combined_price"));
                    break;

                case 1:
                    fragment = FullTheoryPriceFragment.newInstance(getArguments().getString("full_theory_price"));
                    break;

                case 2:
                    fragment = new RatingFragment();
                    break;

                case 3:
                    fragment = new ShareOnFacebookFragment();
                    break;

                case 4:
                    fragment = new LikeOnFacebookFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Limits positions to 0 to 4, so the null default in getItem is never returned.
            return 5;
        }
    }
}
