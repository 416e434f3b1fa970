/*
 * One non-conformity reason for a document, given as a label, a detail text, a code and a
 * lifecycle value, all strings.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoCollectNonConformiteDoc implements Serializable
{

    @Expose
    public String libelleMotifNonConformite;
    @Expose
    public String detailMotifNonConformite;
    @Expose
    public String codeMotifNonConformite;
    @Expose
    public String cycleDeVieMotifNonConformite;

}
