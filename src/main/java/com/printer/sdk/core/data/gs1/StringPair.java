package com.printer.sdk.core.data.gs1;

import com.syderix.engine.core.symbology.Symbology;

/**
 * Holds one identifier and its value as read-only strings for PairList.
 */
public class StringPair {
    private String first;
    private String second;

    public StringPair(String first, String second) {
        boolean flagValue = PairList.flag;
        this.first = first;
        this.second = second;
        // Whenever the shared instance counter is non-zero, the flag read before the assignments
        // is inverted and written back to PairList.
        if (Symbology.instances != 0) {
            PairList.flag = flagValue ^ true;
        }
    }

    public String getFirst() {
        return this.first;
    }

    public String getSecond() {
        return this.second;
    }
}
