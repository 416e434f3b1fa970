/*
 * Holds one operation record mapped from JSON through its @Expose fields, plus local showDetail
 * state, and can be written with Java serialization.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class PrelevOperation implements Serializable {
    public boolean showDetail = false;
    @Expose
    public String status;
    @Expose
    public long operationDate;
    @Expose
    public String operationName;
    @Expose
    public PrelevCreancier.PrelevementMoneyOrder moneyOrder;
    @Expose
    public ArrayList<String> operationDetails;
    @Expose
    public boolean show_details;
    @Expose
    public boolean b2b;
    @Expose
    public boolean contestationPossible;
    @Expose
    public ArrayList<String> details;
}
