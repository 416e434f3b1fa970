/*
 * Shows every page through the platform's PdfRenderer at the view's width, stacked with a small
 * gap, panned by dragging and zoomed around a point. Unlike the library, which decodes with its
 * own PDF engine and reports failures to an error listener, a document this view cannot open is
 * only logged and nothing is shown.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for barteksc android-pdf-viewer's PDFView (the library is not served): renders the
 * pages of a PDF file or stream with android.graphics.pdf.PdfRenderer, one under the other at the
 * view's width, scrolled by dragging and zoomed around a point.
 */
public class PDFView extends RelativeLayout {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;

    private interface Source {
        ParcelFileDescriptor open() throws IOException;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestures;
    private final int spacing;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    /** Each page's width over its height, and its picture at the view's width once drawn. */
    private float[] ratios = new float[0];
    private Bitmap[] pages = new Bitmap[0];
    private float zoom = 1f;
    private float offsetX;
    private float offsetY;
    private boolean swipeEnabled = true;
    private DefaultScrollHandle scrollHandle;
    /** The page to scroll to once the view has its size, or -1. */
    private int pendingPage = -1;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        spacing = (int) (4 * context.getResources().getDisplayMetrics().density);
        // Only drags are handled here, whereas the library also flings, and zooms on a double tap
        // or a pinch.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                moveTo(offsetX + dx, offsetY + dy);
                return true;
            }
        });
    }

    public class Configurator {
        private final Source source;
        private int defaultPage;
        private DefaultScrollHandle scrollHandle;
        private boolean swipe = true;

        private Configurator(Source source) {
            this.source = source;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        /** PdfRenderer draws a page's annotations in display mode either way. */
        public Configurator enableAnnotationRendering(boolean enabled) {
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle handle) {
            scrollHandle = handle;
            return this;
        }

        public Configurator enableSwipe(boolean enabled) {
            swipe = enabled;
            return this;
        }

        /** Opens the document on the calling thread (a stream may be read there) and shows it. */
        public void load() {
            try {
                ParcelFileDescriptor opened = source.open();
                mainHandler.post(() -> show(opened, defaultPage, scrollHandle, swipe));
            } catch (IOException e) {
                Log.e("PDFView", "cannot load the document", e);
            }
        }
    }

    public Configurator fromFile(File file) {
        return new Configurator(() -> ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(() -> {
            File copy = File.createTempFile("pdfview", ".pdf", getContext().getCacheDir());
            copy.deleteOnExit();
            try (InputStream in = stream; OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
        });
    }

    private void show(ParcelFileDescriptor opened, int defaultPage, DefaultScrollHandle handle, boolean swipe) {
        recycle();
        descriptor = opened;
        swipeEnabled = swipe;
        try {
            renderer = new PdfRenderer(opened);
        } catch (IOException | RuntimeException | LinkageError e) {
            // not a PDF, or a runtime whose PdfRenderer has no working native side (Robolectric)
            Log.e("PDFView", "cannot render the document", e);
            return;
        }
        int count = renderer.getPageCount();
        ratios = new float[count];
        pages = new Bitmap[count];
        for (int i = 0; i < count; i++) {
            try (PdfRenderer.Page page = renderer.openPage(i)) {
                ratios[i] = page.getHeight() > 0 ? (float) page.getWidth() / page.getHeight() : 1f;
            }
        }
        if (handle != null && scrollHandle != handle) {
            scrollHandle = handle;
            handle.setupLayout(this);
        }
        zoom = MIN_ZOOM;
        offsetX = 0f;
        offsetY = 0f;
        pendingPage = Math.max(0, Math.min(defaultPage, count - 1));
        invalidate();
    }

    private void recycle() {
        try {
            if (renderer != null) {
                renderer.close();
            }
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException | RuntimeException ignored) {
            // the previous document is dropped all the same
        }
        renderer = null;
        descriptor = null;
        for (Bitmap page : pages) {
            if (page != null) {
                page.recycle();
            }
        }
        pages = new Bitmap[0];
        ratios = new float[0];
    }

    /** Top of a page at zoom 1, in pixels from the top of the document. */
    private float pageTop(int index) {
        float top = 0f;
        for (int i = 0; i < index; i++) {
            top += getWidth() / ratios[i] + spacing;
        }
        return top;
    }

    private void moveTo(float x, float y) {
        float maxX = getWidth() * (zoom - 1f);
        float maxY = Math.max(0f, pageTop(ratios.length) * zoom - getHeight());
        offsetX = Math.max(0f, Math.min(x, maxX));
        offsetY = Math.max(0f, Math.min(y, maxY));
        if (scrollHandle != null && ratios.length > 0) {
            int current = 0;
            while (current < ratios.length - 1 && pageTop(current + 1) * zoom <= offsetY + getHeight() / 2f) {
                current++;
            }
            scrollHandle.setPageNum(current + 1);
        }
        invalidate();
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    /** Zooms to the level given, the point under pivot staying in place. */
    public void zoomCenteredTo(float level, PointF pivot) {
        float ratio = level / zoom;
        zoom = level;
        moveTo((offsetX + pivot.x) * ratio - pivot.x, (offsetY + pivot.y) * ratio - pivot.y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && renderer != null ? gestures.onTouchEvent(event) : super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer == null || getWidth() == 0) {
            return;
        }
        if (pendingPage >= 0) {
            int page = pendingPage;
            pendingPage = -1;
            moveTo(0f, pageTop(page));
        }
        float top = 0f;
        for (int i = 0; i < ratios.length; i++) {
            float height = getWidth() / ratios[i];
            RectF place = new RectF(-offsetX, top * zoom - offsetY, getWidth() * zoom - offsetX,
                    (top + height) * zoom - offsetY);
            if (place.bottom > 0 && place.top < getHeight()) {
                if (pages[i] == null) {
                    pages[i] = Bitmap.createBitmap(getWidth(), Math.max(1, (int) height), Bitmap.Config.ARGB_8888);
                    pages[i].eraseColor(Color.WHITE);
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        page.render(pages[i], null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                }
                canvas.drawBitmap(pages[i], null, place, null);
            }
            top += height + spacing;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != null) {
                pages[i].recycle();
                pages[i] = null;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }
}
