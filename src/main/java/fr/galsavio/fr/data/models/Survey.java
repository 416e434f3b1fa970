/*
 * Survey definition with a question list; forms nests further Survey objects, so one instance can
 * be a single form or a wrapper holding several.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class Survey implements Serializable {

    @Expose
    public String sentence;

    @Expose
    public String event;

    @Expose
    public String id;

    /**
     * Holds SurveyQuestion entries, and each entry carries its own form_id string.
     */
    @Expose
    public ArrayList<SurveyQuestion> questions;

    @Expose
    public String key;

    @Expose
    public String version;

    @Expose
    public String name;

    @Expose
    public String plateforme;

    @Expose
    public String codesite;

    @Expose
    public ArrayList<Survey> forms;
}
