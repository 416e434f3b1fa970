/*
 * Custom account item that pairs a beneficiary with an IBAN and keeps a copy of the IBAN spaced in
 * groups of four.
 */
package fr.galsavio.fr.ui.adapters.items;

public class CustomAccountItem extends AccountItem {
    private String iban4;
    private String iban;
    private String beneficiary;

    public CustomAccountItem(String beneficiary, String iban) {
        super(AccountItemType.CUSTOMACCOUNT);
        this.beneficiary = beneficiary;
        this.iban = iban;
        // iban must be non-null here. A space follows every four characters unless they end the
        // string, so ABCDEFGHIJ gives ABCD EFGH IJ and ABCDEFGH gives ABCD EFGH.
        this.iban4 = iban.replaceAll("(.{4})(?!$)", "$1 ");
    }

    public String getIBAN() {
        if (iban != null)
            return iban.trim();
        return null;
    }

    public String getIBAN4() {
        return iban4;
    }

    public String getBeneficiary() {
        return beneficiary;
    }
}
