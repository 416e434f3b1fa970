/*
 * List of Option entries, started empty, along with the idPM and raisonSociale strings.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class OptionResponse {

    @Expose public List<Option> options = new ArrayList<Option>();
    @Expose public String idPM;
    @Expose public String raisonSociale;

}
