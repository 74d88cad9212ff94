/*
 * Draws one report page into the PDF once that page's fragment has been laid out, then moves the
 * export on to the next page. When the view tree reports a layout pass, the listener removes
 * itself and measures the page's list to its full content height. It lays the view out at that
 * size, draws it onto a new PDF page of the same width and height, and removes the fragment. It
 * then posts a PdfPageRunnable for index + 1 on the main looper, or calls the export callback once
 * the last entry of pages is drawn.
 */
package com.mitenix.asking.fragment;

import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.print.pdf.PrintedPdfDocument;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mitenix.asking.R;

import java.util.ArrayList;

class PdfPageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    final SurveyReportFragment outer;
    final ViewTreeObserver observer;
    final SurveyPageFragment fragment;
    final int index;
    final PrintedPdfDocument document;
    final FragmentManager fm;
    final ArrayList pages;
    final SurveyReportFragment.ExportCallback outerCallback;


    PdfPageLayoutListener(SurveyReportFragment outer, ViewTreeObserver observer, SurveyPageFragment fragment, int index, PrintedPdfDocument document, FragmentManager fragmentManager, ArrayList pages, SurveyReportFragment.ExportCallback callback)
    {
        this.outer = outer;
        this.observer = observer;
        this.fragment = fragment;
        this.index = index;
        this.document = document;
        this.fm = fragmentManager;
        this.pages = pages;
        this.outerCallback = callback;
    }

    @Override
    public void onGlobalLayout()
    {
        // remove the listener.
        observer.removeOnGlobalLayoutListener(this);

        View view = fragment.getView();
        int iWidth = view.getMeasuredWidth();

        ListView listView = (ListView)view.findViewById(R.id.listView);

        // The list is measured without a height limit, so h is its full content height rather than
        // the on-screen height.
        int h = outer.measureListHeight(listView);

        // Assign the listView a layout with the needed area
        view.layout(0, 0, iWidth, h);


        // The PDF page takes the view's own width and measured height, and the page number is the
        // entry's position in pages.
        final PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(iWidth, h, index).create();

        // Start the page and draw
        PdfDocument.Page page = document.startPage(pageInfo);
        view.draw(page.getCanvas());

        // Finish the page
        document.finishPage(page);


        // remove page, save memory.
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(fragment);
        // commitNow removes the fragment at once, so at most one page fragment is attached while
        // the next one is built.
        ft.commitNow();


        // With 3 pages, index 0 and 1 chain on and index 2 completes the export.
        if ((index + 1) < pages.size())
        {
            // more page, wait
            new Handler(Looper.getMainLooper()).postDelayed(new PdfPageRunnable(this, index + 1), 0);
        }
        else
        {
            outerCallback.onComplete();
        }
    }
}
