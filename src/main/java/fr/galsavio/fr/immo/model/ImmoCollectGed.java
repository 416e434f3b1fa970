/*
 * A document family entry: a code, a label and whether the original must be kept.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoCollectGed implements Serializable {

    @Expose
    public boolean flagOriginalAConserver;
    @Expose
    public String code;
    @Expose
    public String libelle;

}
