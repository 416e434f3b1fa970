/*
 * Wraps a single legal text string, set through the constructor and exposed to Gson.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoMentionLegal implements Serializable {

    @Expose
    public String legal;

    public ImmoMentionLegal(String mentionLegal)
    {
        this.legal = mentionLegal;
    }

}
