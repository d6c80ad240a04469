/*
 * Static helpers shared across the app. They resolve a color from the current theme and read the
 * theme and night-mode choices from the app_settings preferences. They also append timestamped
 * lines to a private log file and build a rate prompt dialog. getThemeResId builds on
 * getSelectedTheme, mapping the stored number to a style.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.Button;

import com.lanrizo.hptlibrary.R;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    public static int resolveColorAttr(Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        // typedValue is new, so its data is 0; passing 0 as the style makes the attribute resolve
        // through the context's own theme.
        TypedArray arr =
                context.obtainStyledAttributes(typedValue.data, new int[] { resId });
        // Falls back to 0, a fully transparent color, when the attribute holds no color.
        int color = arr.getColor(0,0);
        // A TypedArray must be recycled once the value has been read.
        arr.recycle();
        return color;
    }

    public static int getSelectedTheme(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // With no saved choice the default is 3, which the switch below maps to BaseAppTheme.
        return preferences.getInt("selected_theme", 3);
    }

    public static int getThemeResId(Context context) {
        switch (getSelectedTheme(context)) {
            case 1:
                return R.style.WhiteAppTheme;
            case 2:
                return R.style.YellowAppTheme;
            case 3:
                return R.style.BaseAppTheme;
            case 4:
                return R.style.PinkAppTheme;
            // Unknown stored values also fall back to BaseAppTheme.
            default:
                return R.style.BaseAppTheme;
        }
    }

    public static boolean isNightModeOn(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return preferences.getBoolean("night_mode_is_on", false);
    }

    public static void appendLog(Context context, String text)
    {
        try {
            // MODE_APPEND adds to the existing file in app-private storage; each call opens,
            // writes one line and closes, so every entry is flushed as it is written.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("logs_file.txt", Context.MODE_APPEND));
            // Locale.ENGLISH keeps the timestamp's digits and layout the same whatever the device
            // locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
            Date date = new Date();
            outputStreamWriter.write(dateFormat.format(date) + ": " + text + "\n");
            outputStreamWriter.close();
        }
        catch (IOException e) {

        }
    }

    public static AlertDialog createRateDialog(final Context context, final RateAction rateAction) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.prompt_to_rate_title)
                .setMessage(R.string.prompt_to_rate_message)
                .setNegativeButton("Maybe later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The rate action runs before the dialog is dismissed.
                        rateAction.rate(context);
                        dialog.dismiss();
                    }
                })
                .create();
        // The buttons exist only once the dialog is shown, so their text colors are set in the
        // show listener; getButton returns null before that.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                int colorAccent = AppUtils.resolveColorAttr(context, R.attr.colorAccent);
                negativeButton.setTextColor(colorAccent);
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(colorAccent);
            }
        });
        return dialog;
    }
}
