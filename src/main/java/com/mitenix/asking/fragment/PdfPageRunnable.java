package com.mitenix.asking.fragment;

/**
 * Starts rendering the next PDF page from a fresh main-looper pass.
 */
class PdfPageRunnable implements Runnable
{
    final PdfPageLayoutListener listener;
    final int index;

    PdfPageRunnable(PdfPageLayoutListener listener, int index)
    {
        this.listener = listener;
        this.index = index;
    }

    @Override
    public void run()
    {
        try
        {
            listener.outer.printReportPage(listener.document, index, listener.pages, listener.outerCallback);
        }
        catch (Exception e)
        {
            // As when a CSV row fails: the progress dialog closes and the export ends.
            listener.outer.dismissProgressDialog();
            listener.document.close();
        }
    }
}
