/*
 * An owner group under a bank entry, with a title, a type, a global total and element groups that
 * hold item rows; all fields are @Expose.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class MyAccountOwnerItems implements Serializable {
    @Expose
    public String intitule;
    @Expose
    public double global;
    @Expose
    public String type;
    @Expose
    public ArrayList<MyAccountElements> elements;
}
