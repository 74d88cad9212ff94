// Test stand-in for the platform's native PDF writer, which Robolectric lacks: pages are drawn on bitmaps and a bare PDF of their sizes is written.
package com.mitenix.asking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric runs these methods in place of the PdfDocument natives with the same signatures, so
 * the Java side of PdfDocument (start page, draw, finish, write, close) works in tests.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<int[]> pages = new ArrayList<>();
    /**
     * Static because nativeStartPage is static, so they hold only the latest page; starting a
     * second page before finishing the first loses the first page's size.
     */
    private static int[] started;
    private static Canvas canvas;

    @Implementation
    protected long nativeCreateDocument() {
        // No other method here reads the handle, so one constant serves every document.
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        started = new int[]{width, height};
        canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        // Returns the native pointer of a real Canvas over the page-sized bitmap, so drawing on
        // the page reaches that bitmap.
        return ReflectionHelpers.callInstanceMethod(canvas, "getNativeCanvasWrapper");
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        // Adds the array set by the last start, so finishing twice with no new start lists that
        // page twice.
        pages.add(started);
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // One MediaBox line per finished page, in finish order; pages of 100x200 then 300x400 give
        // "[0 0 100 200]" then "[0 0 300 400]"; the chunk buffer is not used.
        for (int[] page : pages) pdf.append(String.format("/Type /Page /MediaBox [0 0 %d %d]\n", page[0], page[1]));
        out.write(pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long document) {
    }
}
