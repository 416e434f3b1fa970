/*
 * A group of item rows under one owner, with a type, bank name, label, a global total and whether
 * it counts toward the global balance; every field is @Expose.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class MyAccountElements implements Serializable {

    @Expose
    public String type;
    @Expose
    public String bankName;
    @Expose
    public String libelle;
    @Expose
    public double global;
    @Expose
    public boolean inGlobalBalance;
    @Expose
    public ArrayList<MyAccountItems> items;
}
