/*
 * Response wrapper pairing a list of Corporation entries with a message string.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class ReleveCorporationResponse {
    /**
     * Starts empty, so a response lacking this key yields an empty list rather than null.
     */
    @Expose
    public List<Corporation> pmsComptes = new ArrayList<>();
    @Expose
    public String messageInformationUtilisateur;
}
