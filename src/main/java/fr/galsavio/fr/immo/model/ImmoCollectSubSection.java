/*
 * A labelled group of required client documents inside a section, with an integer ordre value.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoCollectSubSection implements Serializable
{

    @Expose
    public String libelle;
    @Expose
    public ArrayList<ImmoCollectSubSectionDocClient> documents;
    @Expose
    public int ordre;

}
