/*
 * Test helper that compiles data, lays it out as a symbol through Block, draws it onto a white
 * bitmap with a margin, and checks the picture. It can check it by decoding with ZXing or by
 * measuring bar widths or postal bar heights. encode compiles the data and then calls draw, and
 * draw must run before bitmap, decode, widths or bars, since all of them read the laid-out block.
 * Each reading method draws a new bitmap.
 */
package com.a.a.a.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.a.a.a.template.TemplateCompiler;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.onbarcode.barcode.android.AndroidColor;
import com.syderix.engine.core.symbology.Symbology;
import com.syderix.engine.core.symbology.SymbologyFactory;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

/** Draws a symbol through the library's own Block, the way TextBlock.buildLayout does, and reads it back. */
public class BarcodeTestSupport {
    /**
     * Blank margin in pixels on every side of the bitmap, giving the reader a quiet zone. For
     * example, a 300 by 120 block gives a 380 by 200 bitmap.
     */
    public static final int QUIET = 40;

    public Symbology symbol;
    /**
     * Holds the compiled data. encode sets its GS1 flag before compiling, and draw reads the codes
     * from it.
     */
    public TemplateCompiler compiler = new TemplateCompiler();
    public Block block = new Block();

    /**
     * A non-null options consumer may change the symbol's settings after the symbol is created and
     * before its data is checked.
     */
    public static BarcodeTestSupport encode(int type, String data, String addOn, boolean gs1, Consumer<Symbology> options) {
        BarcodeTestSupport s = new BarcodeTestSupport();
        s.compiler.getState().setGs1(gs1);
        s.compiler.compile(data, addOn);
        return s.draw(type, options);
    }

    /** Lays out the data already compiled into compiler as a symbol of the given type. */
    public BarcodeTestSupport draw(int type, Consumer<Symbology> options) {
        symbol = SymbologyFactory.create(type);
        if (options != null) {
            options.accept(symbol);
        }
        block.setEncoder(symbol);
        // A nonzero return from either step counts as a rejection. Because || stops at the first
        // nonzero value, encoding runs only when the check returns 0.
        if (symbol.checkData(compiler) != 0 || symbol.encodeAndStore(compiler) != 0) {
            throw new IllegalArgumentException("rejected");
        }
        block.setOptions(false, -1, 0, true);
        block.encodeMatrix(compiler);
        // The linear part is encoded only when the symbology has an add-on and the compiler's tail
        // is not empty.
        if (symbol.hasAddOn() && compiler.getTail().length() > 0) {
            block.encodeLinear(compiler.getCodes(false));
        }
        block.buildSymbols(compiler.getCodes(true), compiler.getCodes(false));
        block.applyColors();
        // These sizes are set after the symbols are built and before margins and layout, so the
        // layout uses them. zoom is the number of pixels per module, which widths() divides back
        // out.
        block.zoom = 3;
        block.baseHeight = 80;
        block.spacing = 16;
        block.applyMargins(false, -1, 0, true);
        block.updateLayout();
        block.layout(false, 1);
        return this;
    }

    public static BarcodeTestSupport encode(int type, String data) {
        return encode(type, data, "", false, null);
    }

    public Bitmap bitmap() {
        // The bitmap is the block's size plus QUIET on both sides in each direction.
        Bitmap bitmap = Bitmap.createBitmap(block.getWidth() + 2 * QUIET, block.getHeight() + 2 * QUIET, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The block is drawn into a rectangle offset by QUIET, so the margin stays white.
        block.draw(canvas, new Paint(), 0, new RectF(QUIET, QUIET, QUIET + block.getWidth(), QUIET + block.getHeight()));
        return bitmap;
    }

    /**
     * With a null reader, a MultiFormatReader is used, which tries every format it supports.
     * Decoding throws when nothing is found, so a test fails instead of getting null.
     */
    public static Result decode(Bitmap bitmap, Reader reader) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // GS1 separators come back as GS
        hints.put(DecodeHintType.ASSUME_GS1, Boolean.TRUE);
        return (reader != null ? reader : new MultiFormatReader()).decode(image, hints);
    }

    public Result decode() throws Exception {
        return decode(bitmap(), null);
    }

    /** Widths in X of the bars and spaces along the middle of the main bars, starting with the first bar. */
    public String widths() {
        Bitmap bitmap = bitmap();
        // Scans a single row: below the margin and the block's top padding, then half of
        // baseHeight further down, which is 40 pixels into the bars with the height set in draw.
        int y = QUIET + padding().getTop() + block.baseHeight / 2;
        StringBuilder out = new StringBuilder();
        int run = 0;
        boolean dark = false;
        boolean started = false;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Only pure black counts as a bar, so any other color, including grey edge pixels,
            // counts as space.
            boolean d = bitmap.getPixel(x, y) == Color.BLACK;
            // Leading white is skipped, so the first number is always the first bar.
            if (!started && !d) {
                continue;
            }
            // A run is written only when the color changes, so the trailing white up to the edge
            // is never written. Example with zoom 3: 3 black, 6 white, 3 black, then white gives
            // "121".
            if (started && d != dark) {
                // Integer division rounds down any run that is not a whole multiple of zoom.
                out.append(run / block.zoom);
                run = 0;
            }
            started = true;
            dark = d;
            run++;
        }
        return out.toString();
    }

    /** Heights of the bars of a postal symbol: F full, A ascender, D descender, T tracker, by top and bottom ends. */
    public String bars() {
        Bitmap bitmap = bitmap();
        // The band searched runs from the first to the last pixel row of the padding cell inside
        // the drawn block.
        int top = QUIET + padding().getTop();
        int bottom = top + padding().getHeight() - 1;
        StringBuilder out = new StringBuilder();
        boolean previous = false;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            boolean dark = false;
            // Each column is searched from the top and stops at the first black pixel.
            for (int y = top; y <= bottom && !dark; y++) {
                dark = bitmap.getPixel(x, y) == Color.BLACK;
            }
            // A letter is written only at the first column of each dark run, so a bar several
            // pixels wide gives one letter.
            if (dark && !previous) {
                boolean up = bitmap.getPixel(x, top) == Color.BLACK;
                boolean down = bitmap.getPixel(x, bottom) == Color.BLACK;
                out.append(up ? (down ? 'F' : 'A') : (down ? 'D' : 'T'));
            }
            previous = dark;
        }
        return out.toString();
    }

    /**
     * Block's private padding field is read by reflection. A missing field or denied access
     * becomes an AssertionError, so the test fails at once.
     */
    private CellGrid padding() {
        try {
            java.lang.reflect.Field field = Block.class.getDeclaredField("padding");
            field.setAccessible(true);
            return (CellGrid) field.get(block);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
