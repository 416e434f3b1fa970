/*
 * Plain record mapped from JSON through its @Expose fields; unlike several neighbouring models it
 * is not Serializable.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

public class PrelevOpposition {
    @Expose
    public String name;
    @Expose
    public String type;
    @Expose
    public String status;
    @Expose
    public long removeOppositionDate;
    @Expose
    public long date;
    @Expose
    public PrelevCreancier.PrelevementMoneyOrder period;

    public PrelevCreancier.PrelevementMoneyOrder moneyOrder;
}
