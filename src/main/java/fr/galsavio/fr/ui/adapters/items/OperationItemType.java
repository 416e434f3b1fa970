package fr.galsavio.fr.ui.adapters.items;

/**
 * Row kinds of the operation lists; the ordinal is the adapters' view type (0 operation, 1 header).
 */
public enum OperationItemType {
    OPERATION,
    HEADER;

    /**
     * Number of view types the adapters report. Adding a constant raises it and gives the new kind
     * the next ordinal.
     */
    public static int getCount() {
        return values().length;
    }
}
