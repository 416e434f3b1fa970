/*
 * Amount with currency, numeric and text forms; the copy constructor rebuilds the list and
 * currency object so the copy does not share them with the source.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Somme implements Serializable{


	public static final long serialVersionUID = 1L;

    @Expose
    public Monnaie monnaie;
    @Expose
    public double valeur;
    @Expose
    public Double valeurAbsolue;
    @Expose
    public List<String> valeurEntiereEtVirgule = new ArrayList<>();
    @Expose
    public String signe;
    @Expose
    public String valeurHost;
    @Expose
    public String stringValeurEntiere;
    @Expose
    public Boolean negatif;

    /**
     * A null source returns early, leaving valeur at 0.0, an empty list and the other fields null.
     * A null source list leaves the copy with its own empty list rather than null. A null currency
     * stays null; otherwise a new Monnaie is built from it.
     */
    public Somme(Somme somme) {
        if (somme==null) return;

        this.valeur = somme.valeur;
        if (somme.monnaie != null) this.monnaie = new Monnaie(somme.monnaie);
        this.valeurAbsolue = somme.valeurAbsolue;
        if (somme.valeurEntiereEtVirgule!=null) {
            List<String> valeurs = new ArrayList<>();
            for (String s : somme.valeurEntiereEtVirgule) valeurs.add(s);
            this.valeurEntiereEtVirgule = valeurs;
        }
        this.signe = somme.signe;
        this.valeurHost = somme.valeurHost;
        this.negatif = somme.negatif;
        this.stringValeurEntiere = somme.stringValeurEntiere;
    }
}
