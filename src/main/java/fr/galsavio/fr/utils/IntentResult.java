package fr.galsavio.fr.utils;

/**
 * What the barcode scanner read (null contents when the scan was cancelled).
 */
public class IntentResult {

    private final String contents;
    private final String formatName;

    /**
     * Package-private: only parseActivityResult creates these.
     */
    IntentResult(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }

    public String getContents() {
        return contents;
    }

    public String getFormatName() {
        return formatName;
    }
}
