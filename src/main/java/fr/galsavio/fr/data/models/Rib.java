/*
 * Wraps a single exposed account-number string for JSON mapping.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

public class Rib {
    @Expose
    public String numeroDeCompte;
}
