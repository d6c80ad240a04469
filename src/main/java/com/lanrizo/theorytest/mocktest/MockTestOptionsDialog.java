/*
 * Shows a bottom sheet during a mock test with the counts of unanswered and flagged questions and
 * up to five actions. newInstance stores the counts and the two visibility flags as fragment
 * arguments, and onCreateDialog reads them back when it builds the sheet. Each tap is passed to
 * the host activity through ReviewOptionsListener, and then the sheet is dismissed.
 */
package com.lanrizo.theorytest.mocktest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.TextView;

import com.lanrizo.theorytest.R;

public class MockTestOptionsDialog extends AppCompatDialogFragment implements View.OnClickListener {

    /**
     * The host activity implements this and receives one call per tapped action.
     */
    public interface ReviewOptionsListener {
        void onReviewAll();
        void onReviewUnanswered();
        void onReviewFlagged();
        void onShowResults();
        void onExitTest();
    }

    private ReviewOptionsListener listener;

    /**
     * Puts the four values into the arguments bundle under fixed keys that onCreateDialog reads.
     */
    public static MockTestOptionsDialog newInstance(int unansweredCount, int flaggedCount,
                                              boolean showUnanswered, boolean showFlagged) {
        
        Bundle args = new Bundle();
        args.putInt("unanswered_questions", unansweredCount);
        args.putInt("flagged_questions", flaggedCount);
        args.putBoolean("show_unanswered", showUnanswered);
        args.putBoolean("show_flagged", showFlagged);
        MockTestOptionsDialog frag = new MockTestOptionsDialog();
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A bottom sheet that uses this fragment's theme holds the options layout.
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity(), getTheme() );
        dialog.setContentView(R.layout.mock_test_bottom_sheet);

        TextView unansweredTxt = dialog.findViewById(R.id.questions_unanswered_textview);
        int unanswered = getArguments().getInt("unanswered_questions");
        // Only exactly 1 gets the singular form; 0 reads "0 questions unanswered".
        if(unanswered == 1){
            unansweredTxt.setText("1 question unanswered");
        } else {
            unansweredTxt.setText(unanswered + " questions unanswered");
        }

        TextView flaggedTxt = dialog.findViewById(R.id.questions_flagged_textview);
        int flagged = getArguments().getInt("flagged_questions");
        if(flagged == 1){
            flaggedTxt.setText("1 question flagged");
        } else {
            flaggedTxt.setText(flagged + " questions flagged");
        }

        TextView reviewAll = dialog.findViewById(R.id.review_all_textview);
        reviewAll.setOnClickListener(this);
        
        TextView reviewUnaswered = dialog.findViewById(R.id.review_unanswered_textview);
        // A hidden option gets no click listener, so onClick never receives its id.
        if(getArguments().getBoolean("show_unanswered")){
            reviewUnaswered.setOnClickListener(this);
        }else {
            reviewUnaswered.setVisibility(View.GONE);
        }

        TextView reviewFlagged = dialog.findViewById(R.id.review_flagged_textview);
        if(getArguments().getBoolean("show_flagged")){
            reviewFlagged.setOnClickListener(this);
        } else {
            reviewFlagged.setVisibility(View.GONE);
        }

        TextView showResults = dialog.findViewById(R.id.show_results_textview);
        showResults.setOnClickListener(this);
        
        TextView exitFromTest = dialog.findViewById(R.id.exit_from_the_test_textview);
        exitFromTest.setOnClickListener(this);

        return dialog;
    }

    /**
     * Passes the tap to the listener method that matches the view id, then dismisses the sheet.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.review_all_textview){
            listener.onReviewAll();
        } else if(id == R.id.review_unanswered_textview){
            listener.onReviewUnanswered();
        } else if(id == R.id.review_flagged_textview){
            listener.onReviewFlagged();
        } else if(id == R.id.show_results_textview){
            listener.onShowResults();
        } else if(id == R.id.exit_from_the_test_textview){
            listener.onExitTest();
        }
        // Runs after every tap, including an id that matched no branch.
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Non-Activity contexts leave listener null; an activity without the interface throws
        // ClassCastException here.
        if (context instanceof Activity){
            listener = (ReviewOptionsListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the sheet does not keep a reference to the detached activity.
        listener = null;
    }
}
