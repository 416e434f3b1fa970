/*
 * Data for a form: the company, the user and the list of ImmoField entries.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoFormInfos implements Serializable {

    @Expose
    public ImmoCompany company;
    @Expose
    public ImmoUser user;
    @Expose
    public ArrayList<ImmoField> fields;

}
