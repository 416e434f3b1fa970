package com.alvotec.mailmark;

import static com.a.a.a.layout.BarcodeTestSupport.encode;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Symbologies zxing does not read: each is compared with the pattern its standard defines. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatternSymbologiesTest {
    // POSTNET digits, weights 7 4 2 1 0, 1 = tall
    private static final String[] POSTNET = {"11000", "00011", "00101", "00110", "01001", "01010", "01100", "10001", "10010", "10100"};
    // 2 of 5 digits, 1 = wide
    private static final String[] TWO_OF_FIVE = {"00110", "10001", "01001", "11000", "00101", "10100", "01100", "00011", "10010", "01010"};

    /**
     * Each symbol is framed by a full bar. Full and descender are the tall and short bars, since
     * both reach the bottom row.
     */
    private static String postal(String digits, boolean planet) {
        StringBuilder bars = new StringBuilder("F");
        for (char c : digits.toCharArray()) {
            // c - '0' indexes the table, so only digits may be passed.
            for (char bit : POSTNET[c - '0'].toCharArray()) {
                // PLANET inverts POSTNET: a 1 is short there and a 0 is tall.
                bars.append((bit == '1') != planet ? 'F' : 'D');
            }
        }
        return bars.append('F').toString();
    }

    @Test
    public void postnetPlanetAndRm4sccBarsFollowTheirStandards() {
        // ZIP 12345, check digit 5 (digit sum 15)
        assertEquals(postal("123455", false), encode(38, "12345").bars());
        // PLANET 12345678901, check digit 4 (digit sum 46)
        assertEquals(postal("123456789014", true), encode(37, "12345678901").bars());
        // Royal Mail's example SN34RD1A with check character K; rows and columns give the
        // top and bottom halves: 0011 0101 0110 1001 1010 1100
        String[] halves = {"0011", "0101", "0110", "1001", "1010", "1100"};
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder expected = new StringBuilder("A");
        for (char c : "SN34RD1AK".toCharArray()) {
            int index = alphabet.indexOf(c);
            for (int bar = 0; bar < 4; bar++) {
                // index / 6 picks the top half, index % 6 the bottom. 'S' is 28, so row 4 and
                // column 4 are both "1010", giving "FTFT".
                boolean top = halves[index / 6].charAt(bar) == '1';
                boolean bottom = halves[index % 6].charAt(bar) == '1';
                expected.append(top ? (bottom ? 'F' : 'A') : (bottom ? 'D' : 'T'));
            }
        }
        // Start bar A, stop bar F.
        assertEquals(expected.append('F').toString(), encode(39, "SN34RD1A").bars());
    }

    @Test
    public void intelligentMailGivesTheUspsExample() {
        // USPS-B-3200 example: tracking code 01234567094987654321, routing code 01234567891
        assertEquals("AADTFFDFTDADTAADAATFDTDDAAADDTDTTDAFADADDDTFFFDDTTTADFAAADFTDAADA",
                encode(36, "01234567094987654321" + "01234567891").bars());
        // The same tracking code with no routing code.
        assertEquals("ATTFATTDTTADTAATTDTDTATTDAFDDFADFDFTFFFFFTATFAAAATDFFTDAADFTFDTDT",
                encode(36, "01234567094987654321").bars());
    }

    @Test
    public void code11Code25AndMsiWidthsFollowTheirStandards() {
        // Code 11: "123-45" takes the C check digit 5; narrow 1, wide 2, gap 1
        String[] code11 = {"11112", "21112", "12112", "22111", "11212", "21211", "12211", "11122", "21121", "21111"};
        // Start pattern. Each character after it begins with a narrow gap.
        StringBuilder expected = new StringBuilder("11221");
        for (char c : "123-455".toCharArray()) {
            // '-' has its own pattern; digits come from code11.
            expected.append('1').append(c == '-' ? "11211" : code11[c - '0']);
        }
        // Stop pattern after a narrow gap. widths() ends on a bar, so there is no trailing gap.
        assertEquals(expected.append("111221").toString(), encode(1, "123-45").widths());
        // Industrial 2 of 5: bars only, wide 3, narrow gaps
        expected = new StringBuilder("31311");
        for (char c : "2501".toCharArray()) {
            for (char bit : TWO_OF_FIVE[c - '0'].toCharArray()) {
                expected.append('1').append(bit == '1' ? '3' : '1');
            }
        }
        assertEquals(expected.append("131113").toString(), encode(2, "2501").widths());
        // MSI with a modulo 10 check digit: 1234567 takes 4; bit 0 = narrow bar wide space, 1 = wide bar narrow space, wide 3
        expected = new StringBuilder("31");
        for (char c : "12345674".toCharArray()) {
            for (int bit = 3; bit >= 0; bit--) {
                // Shift binds tighter than &, so this tests bit `bit` of the digit, most
                // significant first: 1 is 0001, giving "13131331".
                expected.append(((c - '0') >> bit & 1) == 1 ? "31" : "13");
            }
        }
        // Stop is a narrow space, a wide bar, a narrow space and a bar.
        assertEquals(expected.append("131").toString(), encode(32, "1234567").widths());
    }
}
