package fr.galsavio.fr.ui.fragments.Parameter;

import fr.galsavio.fr.data.models.Agent;
import fr.galsavio.fr.data.models.Option;
import fr.galsavio.fr.data.models.OptionResponse;

import java.util.ArrayList;

/**
 * One row of the settings lists. type picks the row's look and is the id its buttons and switch
 * report; option, agent or the entity options go with the rows that show them.
 */
public class ParameterInfo {

    public String title;
    public String subtitle;
    public String icon;
    /**
     * In ParameterInfosFragment, 21 is a section title, 20 an advisor row, and 0 to 5, 24 and 25
     * are actionable rows.
     */
    public int type;
    public boolean isChecked;
    public Option option;
    public Agent agent;
    /**
     * Only the last constructor sets this with indexMandataire. The other constructors leave it
     * null and 0.
     */
    public ArrayList<OptionResponse> optionMandataire;
    public int indexMandataire;

    public ParameterInfo(String title, String subtitle, String icon, int type) {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
        this.type = type;
    }

    public ParameterInfo(String title, String subtitle, String icon, int type, Option option) {
        this(title, subtitle, icon, type);
        this.option = option;
    }

    /**
     * For switch rows. The other constructors leave isChecked false.
     */
    public ParameterInfo(String title, String subtitle, String icon, int type, boolean isChecked) {
        this(title, subtitle, icon, type);
        this.isChecked = isChecked;
    }

    public ParameterInfo(String title, String subtitle, String icon, int type, ArrayList<OptionResponse> optionMandataire, int indexMandataire) {
        this(title, subtitle, icon, type);
        this.optionMandataire = optionMandataire;
        this.indexMandataire = indexMandataire;
    }
}
