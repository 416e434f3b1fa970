/*
 * One document section for a third party, with its label, section label, completion flag and the
 * ImmoCollectSubSection entries it contains.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoCollectDoc implements Serializable
{

    @Expose
    public String libelle;
    @Expose
    public String sectionLibelle;
    @Expose
    public String idTiers;
    @Expose
    public boolean completed;
    @Expose
    public ArrayList<ImmoCollectSubSection> subSections;

}
