/*
 * Renders a view tree into an ARGB bitmap saved as PNG and collects the text of every shown,
 * non-empty TextView in depth-first layout order. save() writes both under target/screens as
 * name.png and name.txt, while texts() on its own feeds test assertions.
 */
package com.lanrizo.theorytest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Writes what an activity shows (a PNG and its visible texts) under target/screens/. */
public final class Shots {

    private Shots() {
    }

    public static void save(Activity activity, String name) throws IOException {
        // Uses the window's root view so that the whole decor, including bars, is drawn.
        save(activity.getWindow().getDecorView().getRootView(), name);
    }

    public static void save(View view, String name) throws IOException {
        File dir = new File("target/screens");
        dir.mkdirs();
        // Each side is clamped to at least 1 because createBitmap rejects zero sizes, which a view
        // that has not been laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // The quality value 100 has no effect on lossless PNG output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".txt"))) {
            // The texts are joined one per line and written as UTF-8.
            out.write(String.join("\n", texts(view)).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The texts of the visible text views under the given view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not visible, so a whole hidden
        // subtree is skipped in one step.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, so blank labels never appear in the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
