/*
 * Encodes GS1 DataBar in its one-row and stacked forms and reads them back with ZXing. DataBar-14
 * types 48 to 50 share one input and must all give the same GTIN, Expanded (52) is fed one string
 * per encodation method, and stacked Expanded (53) is drawn with 2, 4 and 6 segments per row.
 */
package com.syderix.engine.core.symbology.linear;

import static com.a.a.a.layout.BarcodeTestSupport.encode;
import static org.junit.Assert.assertEquals;

import com.a.a.a.layout.BarcodeTestSupport;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.oned.rss.expanded.RSSExpandedReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataBarTest {

    @Test
    public void dataBar14InOneRowAndStackedReadsBack() throws Exception {
        // linkage digit 0 and 13 digits; the reader adds the GTIN check digit 3
        for (int type : new int[]{48, 49, 50}) {
            // Each type must be recognized as RSS_14, so the stacked forms are read as the same
            // symbology as the single row.
            Result result = encode(type, "00950110153000").decode();
            assertEquals(BarcodeFormat.RSS_14, result.getBarcodeFormat());
            assertEquals("09501101530003", result.getText());
        }
    }

    @Test
    public void dataBarExpandedReadsBackEachEncodationMethod() throws Exception {
        String[] data = {
                "(01)98898765432106(3103)001750",           // method 0100
                "(01)98898765432106(3922)795",              // method 01100, odd digit count
                "(01)98898765432106(3932)978795",           // method 01101
                "(01)98898765432106(3103)001750(11)210101", // method 0111000
                "(10)ABC123(21)xyz-7",                      // general method, FNC1 after the lot
                "(01)00012345678905(10)LOT4711(17)251231"}; // method 1
        for (String value : data) {
            // The GS1 flag is on so the parentheses are taken as application identifiers; the
            // reader gives them back in the same form, so the text must match the input exactly.
            Result result = encode(52, value, "", true, null).decode();
            assertEquals(BarcodeFormat.RSS_EXPANDED, result.getBarcodeFormat());
            assertEquals(value, result.getText());
        }
    }

    @Test
    public void dataBarExpandedStackedReadsBackInEachRowWidth() throws Exception {
        // 2 and 6 segments per row: rows after the first start with a bar; 4: even rows mirrored,
        // a part-filled last one shifted instead
        for (String value : new String[]{"(01)00012345678905(10)LOT4711(17)251231", "(10)ABC123(21)xyz-7"}) {
            for (int segments : new int[]{2, 4, 6}) {
                // read as DataBar alone: a stacked row can pass for some other linear symbol
                BarcodeTestSupport symbol = encode(53, value, "", true, s -> ((RowStackEncoder) s).setSegmentsPerRow(segments));
                assertEquals(value, BarcodeTestSupport.decode(symbol.bitmap(), new RSSExpandedReader()).getText());
            }
        }
    }
}
