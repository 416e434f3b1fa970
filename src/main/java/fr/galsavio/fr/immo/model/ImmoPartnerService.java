package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * List of field groups per service code; not Serializable.
 */
public class ImmoPartnerService {

    @Expose
    public ArrayList<ImmoPartnerServiceField> services;

}
