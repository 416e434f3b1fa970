/*
 * Plain holder for one life-insurance detail row: title, message, optional amount and date, and an
 * int type.
 */
package fr.galsavio.fr.ui.adapters.items;

public class LifeInsuranceDetailItem {

    public String title;
    public String message;
    public String amount;
    public String date;

    /**
     * Both constructors overwrite this value. The three-argument constructor leaves amount and
     * date null.
     */
    public int type = -1;

    public LifeInsuranceDetailItem(String title, String message, int type) {
        this.title = title;
        this.message = message;
        this.type = type;
    }

    public LifeInsuranceDetailItem(String title, String message, String amount, String date, int type) {
        this.title = title;
        this.message = message;
        this.type = type;
        this.amount = amount;
        this.date = date;
    }
}
