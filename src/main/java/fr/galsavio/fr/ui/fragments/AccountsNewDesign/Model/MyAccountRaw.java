/*
 * Pairs an account with a poste; MyAccountItems keeps one as linkedPoste, and both fields carry
 * @Expose.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Poste;

import java.io.Serializable;

public class MyAccountRaw implements Serializable {

    @Expose
    public Account compte;
    @Expose
    public Poste poste;
}
