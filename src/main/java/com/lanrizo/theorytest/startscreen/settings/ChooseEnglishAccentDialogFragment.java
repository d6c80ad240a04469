/*
 * Shows a dialog with one radio button per English accent, preselects the button matching the
 * country name given to newInstance, and reports a new pick to the hosting activity. The host must
 * implement SettingsResultCallback. onAttach stores it as listener and onDetach clears it, so
 * results go only to the currently attached activity. A check change sends the display name from
 * VoiceOverSettingsActivity.accentNames at the button's index, then closes the dialog.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanrizo.theorytest.AppResourceIds;

public class ChooseEnglishAccentDialogFragment extends DialogFragment {
  /**
   * Set in onAttach when the context is an Activity. The cast there throws ClassCastException if
   * that activity does not implement SettingsResultCallback.
   */
  private SettingsResultCallback listener;

  /**
   * The name is kept in the arguments bundle so it survives the fragment being recreated. An empty
   * string leads to no preselected button.
   */
  public static ChooseEnglishAccentDialogFragment newInstance(String chosenCountry) {
    Bundle args = new Bundle();
    args.putString("chosen_country_arg", chosenCountry);
    ChooseEnglishAccentDialogFragment fragment = new ChooseEnglishAccentDialogFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    final View content = inflater.inflate(
        AppResourceIds.LayoutRes.fragment_dialog_choose_english_accent, null);
    final RadioGroup radioGroup =
        (RadioGroup) content.findViewById(AppResourceIds.IdRes.choose_english_accent_radiogroup);

    // This holds a display name such as "Canada", and it must match the accentNames spelling
    // exactly, including "Austrailia".
    final String chosenCountry = getArguments().getString("chosen_country_arg", "");
    // There is no default branch, so an empty or unknown name leaves every button unchecked.
    switch (chosenCountry) {
      case "United Kingdom":
        // The preselection happens before the listener is attached below, so checking a button
        // here does not send a result.
        final RadioButton unitedKingdom =
            (RadioButton) radioGroup.findViewById(AppResourceIds.IdRes.united_kingdom_radiobutton);
        unitedKingdom.setChecked(true);
        break;
      case "Ireland":
        final RadioButton ireland =
            (RadioButton) radioGroup.findViewById(AppResourceIds.IdRes.ireland_radiobutton);
        ireland.setChecked(true);
        break;
      case "U.S.":
        final RadioButton us = (RadioButton) radioGroup.findViewById(AppResourceIds.IdRes.us_radiobutton);
        us.setChecked(true);
        break;
      case "Canada":
        final RadioButton canada =
            (RadioButton) radioGroup.findViewById(AppResourceIds.IdRes.canada_radiobutton);
        canada.setChecked(true);
        break;
      case "Austrailia":
        final RadioButton austrailia =
            (RadioButton) radioGroup.findViewById(AppResourceIds.IdRes.austrailia_radiobutton);
        austrailia.setChecked(true);
        break;
      case "India":
        final RadioButton india = (RadioButton) radioGroup.findViewById(AppResourceIds.IdRes.india_radiobutton);
        india.setChecked(true);
        break;
      case "Singapore":
        final RadioButton singapore =
            (RadioButton) radioGroup.findViewById(AppResourceIds.IdRes.singapore_radiobutton);
        singapore.setChecked(true);
        break;
      case "New Zealand":
        final RadioButton newZealand =
            (RadioButton) radioGroup.findViewById(AppResourceIds.IdRes.new_zealand_radiobutton);
        newZealand.setChecked(true);
        break;
      case "South Africa":
        final RadioButton southAfrica =
            (RadioButton) radioGroup.findViewById(AppResourceIds.IdRes.south_africa_radiobutton);
        southAfrica.setChecked(true);
        break;
    }

    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ignores changes while this fragment has no dialog, because the dismiss call at the end
        // needs one.
        if (getDialog() == null) {
          return;
        }
        // Each button maps to a fixed index in accentNames, e.g. the Canada button sends
        // accentNames[3]. Reordering that array would change which accent each button reports.
        if (checkedId == AppResourceIds.IdRes.united_kingdom_radiobutton) {
          listener.onResult(VoiceOverSettingsActivity.accentNames[0]);
        } else if (checkedId == AppResourceIds.IdRes.ireland_radiobutton) {
          listener.onResult(VoiceOverSettingsActivity.accentNames[1]);
        } else if (checkedId == AppResourceIds.IdRes.us_radiobutton) {
          listener.onResult(VoiceOverSettingsActivity.accentNames[2]);
        } else if (checkedId == AppResourceIds.IdRes.canada_radiobutton) {
          listener.onResult(VoiceOverSettingsActivity.accentNames[3]);
        } else if (checkedId == AppResourceIds.IdRes.austrailia_radiobutton) {
          listener.onResult(VoiceOverSettingsActivity.accentNames[4]);
        } else if (checkedId == AppResourceIds.IdRes.india_radiobutton) {
          listener.onResult(VoiceOverSettingsActivity.accentNames[5]);
        } else if (checkedId == AppResourceIds.IdRes.singapore_radiobutton) {
          listener.onResult(VoiceOverSettingsActivity.accentNames[6]);
        } else if (checkedId == AppResourceIds.IdRes.new_zealand_radiobutton) {
          listener.onResult(VoiceOverSettingsActivity.accentNames[7]);
        } else if (checkedId == AppResourceIds.IdRes.south_africa_radiobutton) {
          listener.onResult(VoiceOverSettingsActivity.accentNames[8]);
        }
        // Every check change closes the dialog, so one tap both reports the accent and dismisses.
        getDialog().dismiss();
      }
    });

    // The dialog has no positive or negative buttons, so picking a radio button is the only way a
    // choice is reported.
    return new AlertDialog.Builder(getActivity())
        .setView(content)
        .setTitle("Choose english accent")
        .create();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A non-Activity context leaves listener null.
    if (context instanceof Activity) {
      listener = (SettingsResultCallback) context;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }
}
