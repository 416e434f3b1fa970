/*
 * Round-trip tests for the barcode writers. Each test builds input, either through
 * BarcodeTestSupport.encode or by compiling a template with a TemplateCompiler, and draws a
 * symbol. ZXing then decodes it, and the test checks the format, the text and sometimes the
 * symbology metadata. An optional lambda sets writer fields such as mode, version or error level
 * before drawing, so one helper covers every setting tested. Tilde tokens work only after
 * setProcessTilde(true) has been called on the compiler's state, and that call comes before
 * compile.
 */
package com.galtevik.mask;

import static com.a.a.a.layout.BarcodeTestSupport.encode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.a.a.a.layout.BarcodeTestSupport;
import com.a.a.a.template.TemplateCompiler;
import com.alvotec.pack.encode.MatrixCodeWriter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.zalvofen.writer.DataBarWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * Native graphics mode makes drawing produce real pixels, which ZXing needs in order to find and
 * read a symbol.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatrixSymbologiesTest {

    /**
     * Checks the recognised symbology as well as the text, so a symbol that decodes as a different
     * format still fails.
     */
    private static void reads(BarcodeFormat format, String text, Result result) {
        assertEquals(format, result.getBarcodeFormat());
        assertEquals(text, result.getText());
    }

    @Test
    public void qrCodeReadsBackAtEachLevelVersionAndMode() throws Exception {
        // Levels 0 to 3 go into ecLevel. The level is also put into the data, so each of the four
        // symbols holds different text.
        for (int level = 0; level < 4; level++) {
            // The lambda needs an effectively final copy of the loop variable. The same holds for
            // the later loops.
            final int ecl = level;
            String data = "QR " + level + " https://example.org/?q=0123456789";
            reads(BarcodeFormat.QR_CODE, data, encode(103, data, "", false, s -> ((Aztec) s).ecLevel = ecl).decode());
        }
        // from version 7 on the symbol carries version information
        String longData = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".repeat(5) + "mixed bytes and 12345678901234567890";
        // longData is 36 × 5 + 36 = 216 characters. minVersion 8 makes the writer use at least
        // version 8 even if the data would fit a smaller one.
        reads(BarcodeFormat.QR_CODE, longData, encode(103, longData, "", false, s -> ((Aztec) s).minVersion = 8).decode());
        // With no configurer, the writer's defaults pick the mode for text that mixes letters,
        // digits and symbols.
        reads(BarcodeFormat.QR_CODE, "DISCOUNT 50%", encode(103, "DISCOUNT 50%").decode());
        // forced numeric mode, and a Kanji character given as its Shift JIS value through a ~6 token
        reads(BarcodeFormat.QR_CODE, "31415926535", encode(103, "31415926535", "", false, s -> ((Aztec) s).dataMode = 3).decode());
        BarcodeTestSupport kanji = new BarcodeTestSupport();
        // The flag must be set before compile, or the tilde token would stay plain text.
        kanji.compiler.getState().setProcessTilde(true);
        kanji.compiler.compile("~637727", "");
        assertEquals("\u70b9", kanji.draw(103, null).decode().getText());
    }

    @Test
    public void qrCodeWritesEachEciAsASegmentBeforeTheBytesItTags() throws Exception {
        // ECI 7 (ISO 8859-5) at the start, as TextBlock.setEci puts it, then ECI 3 (ISO 8859-1) from a ~7 token
        BarcodeTestSupport eci = new BarcodeTestSupport();
        // The tag is set before compile so that the ECI it gives applies to the text compiled
        // after it.
        eci.compiler.getTags().setParameter(2753024, 7, 0);
        eci.compiler.getState().setProcessTilde(true);
        eci.compiler.compile("\u00d0 ~7000003\u00d0", "");
        // The same input character Ð reads back as two different characters. The first is read
        // through the leading ECI and gives U+0430. The second follows ECI 3 and stays Ð.
        assertEquals("\u0430 \u00d0", eci.draw(103, null).decode().getText());
    }

    @Test
    public void qrCodeSkipsACharacterNoModeCanTake() {
        TemplateCompiler compiler = new TemplateCompiler();
        compiler.compile("ab\u20acc", "");
        Aztec aztec = new Aztec();
        // The writer must report 1 for "ab€c" without throwing, and encoding must still yield
        // bits.
        assertEquals(1, aztec.checkData(compiler));
        aztec.encodeAndStore(compiler);
        assertNotNull(aztec.extractBits(compiler));
    }

    @Test
    public void dataMatrixReadsBackInEachEncodationAndSize() throws Exception {
        // The seven strings line up with dataMode 0 to 6, and each one is chosen for its mode.
        String[] data = {"Auto: abc ABC 0123456789", "ascii 123456", "C40 MODE TEXT 123", "text mode lower case",
                "X12 DATA 0123*>", "EDIFACT: 1,2;3 ?", "bytes \u00e9\u00ff"};
        for (int mode = 0; mode < data.length; mode++) {
            final int m = mode;
            reads(BarcodeFormat.DATA_MATRIX, data[mode], encode(102, data[mode], "", false, s -> ((MatrixCodeWriter) s).dataMode = m).decode());
        }
        // a single character, and a dozen letters that each take four values
        for (int mode = 2; mode <= 4; mode++) {
            final int m = mode;
            reads(BarcodeFormat.DATA_MATRIX, "A", encode(102, "A", "", false, s -> ((MatrixCodeWriter) s).dataMode = m).decode());
        }
        String accents = "\u00e9\u00e8\u00e0\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb\u00e7\u00eb\u00ef";
        reads(BarcodeFormat.DATA_MATRIX, accents, encode(102, accents, "", false, s -> ((MatrixCodeWriter) s).dataMode = 2).decode());
        // Uppercasing gives the capital accented letters for mode 3, while mode 2 takes the
        // lowercase ones.
        String upper = accents.toUpperCase();
        reads(BarcodeFormat.DATA_MATRIX, upper, encode(102, upper, "", false, s -> ((MatrixCodeWriter) s).dataMode = 3).decode());
        // a rectangular 12x36 symbol, and a square one split into four data regions
        reads(BarcodeFormat.DATA_MATRIX, "RECT 12X36", encode(102, "RECT 12X36", "", false, s -> ((MatrixCodeWriter) s).version = 27).decode());
        // The 46-character string is repeated to 92 characters. No version is set, so the symbol
        // size comes from the data length.
        String regions = "Data Matrix with four data regions: 0123456789".repeat(2);
        reads(BarcodeFormat.DATA_MATRIX, regions, encode(102, regions).decode());
    }

    @Test
    public void dataMatrixWritesCharactersAbove127AsUpperShiftInAsciiAndAutoMode() throws Exception {
        String text = "caf\u00e9 \u00e0 9 \u00ff";
        // An enhanced-for variable is already effectively final, so no copy is needed here.
        for (int mode : new int[]{0, 1}) {
            reads(BarcodeFormat.DATA_MATRIX, text, encode(102, text, "", false, s -> ((MatrixCodeWriter) s).dataMode = mode).decode());
        }
    }

    @Test
    public void dataMatrixKeepsTheUpperShiftOfALastCharacterLeftAloneInC40AndText() throws Exception {
        // each gives four values, a letter, the upper shift 1 30 and the accent's base letter, so the last is left alone
        String[] data = {"A\u00c9", "a\u00e9"};
        for (int mode = 2; mode <= 3; mode++) {
            final int m = mode;
            // data[mode - 2] maps modes 2 and 3 onto the two strings.
            reads(BarcodeFormat.DATA_MATRIX, data[mode - 2], encode(102, data[mode - 2], "", false, s -> ((MatrixCodeWriter) s).dataMode = m).decode());
        }
    }

    @Test
    public void dataMatrixStartsWithFnc1InGs1ModeAlone() throws Exception {
        Result gs1 = encode(102, "(01)09501101530003(10)AB-123", "", true, null).decode();
        // ZXing reports ]d2 for a Data Matrix whose first codeword is FNC1.
        assertEquals("]d2", gs1.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));
        BarcodeTestSupport tilde = new BarcodeTestSupport();
        tilde.compiler.getState().setProcessTilde(true);
        // The expected "ABC" shows that "~065" becomes "A". Tilde input alone must not add FNC1,
        // which is why ]d1 is expected below.
        tilde.compiler.compile("~065BC", "");
        Result plain = tilde.draw(102, null).decode();
        assertEquals("ABC", plain.getText());
        assertEquals("]d1", plain.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));
    }

    @Test
    public void pdf417ReadsBackPlainCompactAndAsMacroSegment() throws Exception {
        String text = "PDF417 text 1234567890123456 and bytes \u00e9\u00e8";
        reads(BarcodeFormat.PDF_417, text, encode(101, text).decode());
        // Compact form, error level 4 and three columns must all still carry the same text.
        reads(BarcodeFormat.PDF_417, text, encode(101, text, "", false, s -> {
            ((DataBarWriter) s).compact = true;
            ((DataBarWriter) s).errorLevel = 4;
            ((DataBarWriter) s).columnCount = 3;
        }).decode());
        BarcodeTestSupport macro = new BarcodeTestSupport();
        macro.compiler.getTags().setParameter(2756608, 2, 0);
        // The 17 set here reads back below as the file id "017".
        macro.compiler.getTags().setParameter(2756609, 17, 0);
        macro.compiler.compile("segment one", "");
        Result result = macro.draw(101, null).decode();
        // ZXing adds this metadata only when the symbol carries a macro block, so a plain symbol
        // would fail here.
        PDF417ResultMetadata metadata = (PDF417ResultMetadata) result.getResultMetadata().get(ResultMetadataType.PDF417_EXTRA_METADATA);
        assertEquals("segment one", result.getText());
        assertEquals(0, metadata.getSegmentIndex());
        assertEquals("017", metadata.getFileId());
    }
}
