/*
 * Departure details of a simulation: age in years and months plus a remaining quarter count. The
 * adapter treats a negative ageAn or remainTrimester as unknown.
 */
package fr.galsavio.fr.ui.fragments.Retirement.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class RetirementItemInfosDepart implements Serializable {

    public RetirementItemInfosDepart() {
        super();
    }

    @Expose
    public int ageAn;

    @Expose
    public int ageMois;

    @Expose
    public int remainTrimester;
}
