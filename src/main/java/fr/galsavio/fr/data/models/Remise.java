/*
 * Holds a transaction list with count and flag fields; the copy constructor is the only
 * constructor, so each instance is built from an existing Remise or from null.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Remise implements Serializable {
    public static final long serialVersionUID = 1L;

    @Expose
    public List<Object> transactions = new ArrayList<>();

    @Expose
    public Integer nombreTransaction;
    @Expose
    public Integer nombreTransactionRamenees;
    @Expose
    public Boolean depassementNbreMax;

    /**
     * A null source returns early, leaving an empty transactions list and null counts and flag.
     * Otherwise the scalar fields are taken over and the list is rebuilt, so adding to or removing
     * from the copy's list leaves the source's list untouched, though both lists hold the same
     * element objects.
     */
    public Remise(Remise remise) {
        if (remise==null) return;

        this.nombreTransaction = remise.nombreTransaction;
        this.nombreTransactionRamenees = remise.nombreTransactionRamenees;
        this.depassementNbreMax = remise.depassementNbreMax;
        this.transactions = new ArrayList<>(remise.transactions);
    }
}
