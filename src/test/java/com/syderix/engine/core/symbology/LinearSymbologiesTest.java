/*
 * Encodes each linear symbology through BarcodeTestSupport.encode by its type number and checks
 * that the ZXing reader returns the expected format and text. Where the symbology appends a check
 * digit, the expected text is longer than the input, so each case also checks the computed digit;
 * add-ons are checked through the reader's extension metadata rather than the text.
 */
package com.syderix.engine.core.symbology;

import static com.a.a.a.layout.BarcodeTestSupport.encode;
import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.oned.Code39Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinearSymbologiesTest {

    private static void reads(BarcodeFormat format, String text, Result result) {
        assertEquals(format, result.getBarcodeFormat());
        assertEquals(text, result.getText());
    }

    @Test
    public void codabarAndCode39FamilyReadBack() throws Exception {
        reads(BarcodeFormat.CODABAR, "31117013206375", encode(0, "31117013206375").decode());
        reads(BarcodeFormat.CODE_39, "CODE 39-$/+%.", encode(3, "CODE 39-$/+%.").decode());
        // the optional modulo 43 check character: "CODE39" sums to 75, 32 modulo 43, which is 'W'
        reads(BarcodeFormat.CODE_39, "CODE39W", encode(3, "CODE39", "", false, s -> s.checksumMode = Symbology.MODE_FORCE).decode());
        // The default Code 39 reading leaves full ASCII off, so the bitmap is decoded with a
        // Code39Reader built with check digit off and extended mode on, which turns the shift
        // pairs back into lowercase and punctuation.
        Result extended = encode(4, "Full ASCII: a+b=c!").decode(encode(4, "Full ASCII: a+b=c!").bitmap(), new Code39Reader(false, true));
        assertEquals("Full ASCII: a+b=c!", extended.getText());
        reads(BarcodeFormat.CODE_93, "CODE 93 TEST-42", encode(5, "CODE 93 TEST-42").decode());
    }

    @Test
    public void code128SetsAndGs1ReadBack() throws Exception {
        reads(BarcodeFormat.CODE_128, "Mixed set B then 0123456789 digits", encode(22, "Mixed set B then 0123456789 digits").decode());
        // The tab is a control character, which only Code 128 set A can hold.
        reads(BarcodeFormat.CODE_128, "UPPER\t123", encode(23, "UPPER\t123").decode());
        reads(BarcodeFormat.CODE_128, "lower case", encode(24, "lower case").decode());
        reads(BarcodeFormat.CODE_128, "123456", encode(25, "123456").decode());
        // GS1-128: FNC1 first, and a separator (GS) after the variable-length lot number
        Result gs1 = encode(26, "(01)09501101530008(10)LOT42(17)250101", "", true, null).decode();
        // The reader puts ]C1 in front; (01) and (17) are fixed-length, so only the
        // variable-length (10) value needs the GS separator, and the last field needs none.
        assertEquals("]C1" + "0109501101530008" + "10LOT42\u001d" + "17250101", gs1.getText());
        assertEquals("]C1", gs1.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));
    }

    @Test
    public void twoOfFiveFamilyReadsBack() throws Exception {
        reads(BarcodeFormat.ITF, "00123456", encode(19, "00123456").decode());
        // ITF-14 with its GS1 check digit, Identcode and Leitcode with their 4-9 weighted ones
        reads(BarcodeFormat.ITF, "15400141288763", encode(18, "1540014128876").decode());
        // Weights 4 and 9 from the left over 56310243031 sum to 187, giving check digit 3; the
        // same rule gives 239 and check 1 for the Leitcode below.
        reads(BarcodeFormat.ITF, "563102430313", encode(20, "56310243031").decode());
        reads(BarcodeFormat.ITF, "21348075016401", encode(21, "2134807501640").decode());
    }

    @Test
    public void eanUpcIsbnIssnAndAddOnsReadBack() throws Exception {
        // Weights 1 and 3 from the left over 400638133393 sum to 89, so the EAN-13 check digit is
        // 1.
        reads(BarcodeFormat.EAN_13, "4006381333931", encode(10, "400638133393").decode());
        reads(BarcodeFormat.EAN_8, "96385074", encode(7, "9638507").decode());
        reads(BarcodeFormat.UPC_A, "036000291452", encode(40, "03600029145").decode());
        // The six digits come back with number system 0 in front and check digit 5 after.
        reads(BarcodeFormat.UPC_E, "01234565", encode(43, "123456").decode());
        // last digit 3 expands to 0 123 00000 45, last digit 4 to 0 1234 00000 5
        reads(BarcodeFormat.UPC_E, "01234531", encode(43, "123453").decode());
        reads(BarcodeFormat.UPC_E, "01234543", encode(43, "123454").decode());
        reads(BarcodeFormat.EAN_13, "9780306406157", encode(13, "978030640615").decode());
        // The nine given digits come back with 977 in front and EAN-13 check digit 1 after.
        reads(BarcodeFormat.EAN_13, "9770317847001", encode(15, "031784700").decode());
        String[][] addOns = {{"11", "12"}, {"12", "52495"}, {"41", "07"}, {"42", "90000"}, {"8", "99"}, {"9", "24680"}};
        for (String[] addOn : addOns) {
            int type = Integer.parseInt(addOn[0]);
            // Types 8 and 9 take the EAN-8 main data, 41 and 42 the UPC-A data, and the rest the
            // EAN-13 data, so each add-on rides on a main symbol it belongs to.
            String main = type == 8 || type == 9 ? "9638507" : type == 41 || type == 42 ? "03600029145" : "400638133393";
            Result result = encode(type, main, addOn[1], false, null).decode();
            assertEquals(addOn[1], result.getResultMetadata().get(ResultMetadataType.UPC_EAN_EXTENSION));
        }
    }
}
