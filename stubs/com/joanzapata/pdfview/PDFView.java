package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for joanzapata android-pdfview's PDFView (the library is not served): the same viewer
 * as its fork's stand-in, com.github.barteksc.pdfviewer.PDFView, whose Configurator it shares.
 */
public class PDFView extends com.github.barteksc.pdfviewer.PDFView {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
