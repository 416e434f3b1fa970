/*
 * Pairs an identifiant with a motif string, both mapped by Gson.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class FundOrderMotivation implements Serializable {

    @Expose
    public String identifiant;

    @Expose
    public String motif;
}
