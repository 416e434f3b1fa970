/*
 * Holds a titled entry whose content is a list of typed descriptions; each getter looks up one
 * description's text by its type name.
 */
package fr.galsavio.fr.ui.fragments.Retirement.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class RetirementItem implements Serializable {

    @Expose
    public String title = null;

    @Expose
    public ArrayList<RetirementItemDescription> descriptions = null;

    public RetirementItem() {
        super();
    }

    public String getText() {
        return getElement("text");
    }

    public String getImg() {
        return getElement("img");
    }

    public String getUrl() {
        return getElement("url");
    }

    public String getDate() {
        return getElement("date");
    }

    /**
     * Scans descriptions in order and returns the text of the first one whose type matches
     * case-insensitively, so a type of "TEXT" answers getText. Returns null when descriptions is
     * null or no type matches.
     */
    public String getElement(String type) {
        if (descriptions != null) {
            for (RetirementItemDescription retirementItemDescription : descriptions) {
                if (retirementItemDescription.type != null &&  retirementItemDescription.type.equalsIgnoreCase(type)) {
                    return retirementItemDescription.text;
                }
            }
        }
        return null;
    }
}
