/*
 * One question record, with its own id, text and type and a form_id string.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SurveyQuestion implements Serializable {

    @Expose
    public String form_id;

    @Expose
    public String question;

    @Expose
    public String id;

    @Expose
    public String type;
}
