/*
 * Lists the kinds of list item, each with a fixed int value, and maps ints back to constants
 * through a SparseArray filled once when the class loads.
 */
package fr.galsavio.fr.ui.adapters.items;

import android.util.SparseArray;

public enum AccountItemType {
    TITLE(0),
    CARD(1),
    POSTE(2),
    EXTERNALACCOUNT(3),
    CUSTOMACCOUNT(4),
    TITRE(5),
    LIFE_INSURANCE(6),
    LOAN(7),
    TITLE_ENTITY(8),
    TITLE_MANDATAIRE(9),
    CAGNOTTE(10),
    PFM(11),
    DONATION(12),
    AGREGATOR(13),
    ADDBENEFICIARY(14),
    TRANSFER_OTHER_BANK(15),
    DONATION_BUTTON(16),
    IBAN(17),
    INSURANCE_TRANSFER(18),
    PAYLIB(19),
    SELECTION(20);

    private final int value;
    /**
     * Must be declared before the static block that fills it, because static initializers run in
     * textual order after the constants are built.
     */
    private final static SparseArray<AccountItemType> MY_MAP = new SparseArray<>();

    AccountItemType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the constant for an int, so 13 gives AGREGATOR. A value with no matching constant
     * gives null.
     */
    public static AccountItemType getByValue(int value) {
        return MY_MAP.get(value);
    }

    public static int getCount() {
        return 13;
    }

    static {
        for (AccountItemType item : AccountItemType.values()) {
            MY_MAP.put(item.getValue(), item);
        }
    }
}
