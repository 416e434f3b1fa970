/*
 * A project line within a financing file: a label and its amount as a double.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoCollectProject implements Serializable {

    @Expose
    public String libelle;
    @Expose
    public double montant;
}
