/*
 * One insurance entry whose assuranceContrat list holds further Insurance objects, so contracts
 * nest as a tree; dateAdhesion is a primitive long.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class Insurance implements Serializable {

    @Expose
    public long dateAdhesion;

    @Expose
    public String numero;

    @Expose
    public String libelle;

    @Expose
    public boolean redirectionEspaceAssurance;

    @Expose
    public ArrayList<Insurance> assuranceContrat;
}
