/*
 * Replaces PdfDocument's page drawing and output with Robolectric shadows, so code that builds a
 * PDF can be tested by the text it draws. startPage gives each page a bitmap-backed canvas that
 * records every text drawn on it into a new list in the static texts, and writeTo writes those
 * lists out. finishPage and close do nothing. The nested Printer shadow keeps the adapter given to
 * PrintManager.print, so a test can run the layout and write steps itself.
 */
package com.lanrizo.theorytest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the PDF backend, which Robolectric lacks: each page of a PdfDocument is drawn
 * on a bitmap and the texts drawn on it are kept; writeTo writes those texts, one line a page.
 */
@Implements(PdfDocument.class)
public class PdfPages {
    /**
     * Holds one list per started page, in start order, shared by every PdfDocument in the JVM;
     * each startPage call adds to it.
     */
    static final List<List<String>> texts = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // The bitmap takes its size from the PageInfo, so layout code sees the page's real bounds.
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        final List<String> drawn = new ArrayList<>();
        // Each overridden overload records the exact substring and still passes it on to the real
        // drawing.
        Canvas canvas = new Canvas(bitmap) {
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                drawn.add(text.subSequence(start, end).toString());
                super.drawText(text, start, end, x, y, paint);
            }

            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                drawn.add(text.substring(start, end));
                super.drawText(text, start, end, x, y, paint);
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd,
                                    float x, float y, boolean isRtl, Paint paint) {
                drawn.add(text.subSequence(start, end).toString());
                super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
            }
        };
        // The list is added before any text is drawn, so a page with no text still keeps an empty
        // entry.
        texts.add(drawn);
        // PdfDocument.Page has no public constructor, so it is built reflectively from the canvas
        // and the page info.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    /**
     * Writes each recorded page as one UTF-8 line with its texts joined by single spaces; for
     * example, a page that drew "Score" and then "90%" yields "Score 90%\n".
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        for (List<String> page : texts) {
            out.write((String.join(" ", page) + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Implementation
    protected void close() {
    }

    /** Keeps the adapter handed to PrintManager.print: Robolectric has no print service. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Holds the last adapter passed to print, replaced on each call, and null until print
         * runs.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // There is no PrintJob to return, so the caller receives null.
            return null;
        }
    }
}
