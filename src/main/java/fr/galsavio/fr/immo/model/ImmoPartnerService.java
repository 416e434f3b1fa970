package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * List of field groups per service code.
 */
public class ImmoPartnerService implements Serializable {

    @Expose
    public ArrayList<ImmoPartnerServiceField> services;

}
