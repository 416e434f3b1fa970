/*
 * A date bucket of operation statistics for one key, with the same fields as MyAccountStat minus
 * nested buckets. categoColor and categoPicto lack @Expose, so a Gson that excludes unannotated
 * fields skips them.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class MyDateBukets  implements Serializable {
    @Expose
    public String key;
    @Expose
    public int operations_count;
    @Expose
    public double sum;
    @Expose
    public double count;
    public int categoColor;
    public String categoPicto;
    @Expose
    public double max;
    @Expose
    public double min;
    @Expose
    public double avg;

}
