/*
 * Adds group-marker handling on top of Code128CodeSet. isValidChar accepts the marker codes,
 * extractBits removes them before encoding, and they are used only to bracket the following
 * characters in the human-readable text. FNC1_TOKEN stays in the data passed to Code128Encoder,
 * which is called with its flag set to true.
 */
package com.syderix.engine.core.symbology.code128;

import com.a.a.a.layout.Symbol;
import com.a.a.a.template.TemplateCompiler;

/**
 * GS1-128 (type 26): Code 128 with FNC1 after the start code and at each separator token; the
 * group markers give the "(AI)" text.
 */
public class Code39Extended extends Code128CodeSet {
    private static final int FNC1_TOKEN = 1704224;

    public Code39Extended() {
        super();
        this.typeId = 26;
    }

    private static boolean isMarker(int code) {
        return (code >= 1704194 && code <= 1704199) || (code >= 1704210 && code <= 1704215);
    }

    @Override
    protected boolean isValidChar(int ch) {
        return (ch >= 0 && ch <= 127) || ch == FNC1_TOKEN || isMarker(ch);
    }

    @Override
    public int[] extractBits(TemplateCompiler compiler) {
        int[] input = compiler.getCodes(true);
        int[] values = new int[input.length];
        int count = 0;
        for (int code : input) {
            if (!isMarker(code)) {
                values[count++] = code;
            }
        }
        int[] data = new int[count];
        System.arraycopy(values, 0, data, 0, count);
        return Code128Encoder.encodeSymbols(data, true);
    }

    @Override
    public Symbol[] encodeRuns(int[] input, boolean withChecksum) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < input.length; i++) {
            if (isMarker(input[i])) {
                // Both marker ranges give lengths from 2 to 7: 1704194 gives 2 and 1704199 gives
                // 7, while 1704210 gives 16 % 16 + 2 = 2. That many following codes go inside the
                // brackets, or fewer if the input ends first.
                int length = (input[i] - 1704194) % 16 + 2;
                text.append('(');
                for (int j = 0; j < length && i + 1 < input.length; j++) {
                    text.append((char) input[++i]);
                }
                text.append(')');
            } else if (input[i] < 127) {
                text.append((char) input[i]);
            }
        }
        Symbol[] symbols = {new Symbol()};
        symbols[0].text = text.toString();
        symbols[0].mode = this.textOffset;
        return symbols;
    }
}
