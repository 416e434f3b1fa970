/*
 * Statistics for one key: operation count, sum, count, max, min, average and date buckets, plus a
 * category colour and pictogram for display. It can be built empty, from an OperationCategoryStat,
 * or as a copy of another MyAccountStat.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Operation.OperationCategoryStat;

import java.io.Serializable;
import java.util.ArrayList;

public class MyAccountStat implements Serializable {

    @Expose
    public ArrayList<MyDateBukets> dateBukets;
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

    public MyAccountStat(){

    }

    public MyAccountStat(OperationCategoryStat stat){
        this.key = stat.key;
        this.sum = stat.sum;
        // intValue() cuts count to an int before it widens back to double, so any fraction is
        // lost. dateBukets, operations_count and categoPicto keep their defaults.
        this.count = stat.count.intValue();
        this.categoColor = stat.color;
        this.max = stat.max;
        this.min = stat.min;
        this.avg = stat.avg;
    }

    /**
     * The copy shares the source's dateBukets list object, so a change to that list shows in both
     * stats.
     */
    public MyAccountStat(MyAccountStat stat){
        this.dateBukets = stat.dateBukets;
        this.key = stat.key;
        this.operations_count = stat.operations_count;
        this.sum = stat.sum;
        this.count = stat.count;
        this.categoPicto = stat.categoPicto;
        this.categoColor = stat.categoColor;
        this.max = stat.max;
        this.min = stat.min;
        this.avg = stat.avg;
    }
}
