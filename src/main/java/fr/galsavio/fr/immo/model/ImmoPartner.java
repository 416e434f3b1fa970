/*
 * A partner's code, label and list of service strings; the class is not Serializable.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class ImmoPartner
{

    @Expose
    public String code;
    @Expose
    public String label;
    @Expose
    public ArrayList<String> services;

}
