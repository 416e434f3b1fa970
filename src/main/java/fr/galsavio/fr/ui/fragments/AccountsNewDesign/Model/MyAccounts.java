/*
 * Top of the accounts tree: the overall global balance and the list of bank entries, both @Expose.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class MyAccounts implements Serializable {

    @Expose
    public double global;
    @Expose
    public ArrayList<MyAccount> banques;

}
