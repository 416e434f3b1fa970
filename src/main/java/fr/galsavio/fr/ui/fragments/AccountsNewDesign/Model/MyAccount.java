/*
 * A bank entry that can be serialized, holding its identity, bank flags, status, last success, a
 * global balance and the owner groups below it. Every field carries @Expose, so a Gson built to
 * exclude unannotated fields still maps all of them.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class MyAccount implements Serializable {

    @Expose
    public String id;
    @Expose
    public String name;
    @Expose
    public String bankId;
    @Expose
    public String bankName;
    @Expose
    public String migrationId;
    @Expose
    public String status;
    @Expose
    public boolean bibank;
    @Expose
    public boolean bred;
    @Expose
    public boolean bredPM;
    @Expose
    public boolean linxoBank;
    @Expose
    public double global;
    @Expose
    public String fid;
    /**
     * Owner groups; each holds element groups, and those hold the item rows.
     */
    @Expose
    public ArrayList<MyAccountOwnerItems> ownerItems;
    @Expose
    public String lastSuccess;
}
