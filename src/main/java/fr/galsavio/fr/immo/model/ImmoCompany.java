/*
 * Postal identity of a company: corporate name, street address, zip code, city and country, each
 * as a string.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoCompany implements Serializable
{

    @Expose
    public String corporateName;
    @Expose
    public String address;
    @Expose
    public String zip;
    @Expose
    public String city;
    @Expose
    public String country;

}
