/*
 * Describes one row of a retirement screen list. Each init method sets a numeric type code, a
 * title and colour resource ids, then returns this, so construction and setup chain in one
 * expression. Type 0 covers the white and blue content cards, while codes 1 to 8 mark titles,
 * simple cells, simulation, complement and footer rows. Colour and icon fields hold resource ids,
 * with -1 meaning not set. situations is filled only by initSimulationComplement and, lacking
 * @Expose, is not among the Gson-exposed fields.
 */
package fr.galsavio.fr.ui.fragments.Retirement.model;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.R;

import java.io.Serializable;
import java.util.ArrayList;

public class RetirementItemAdapter implements Serializable {

    @Expose
    public String title = null;

    @Expose
    public String subTitle = null;

    @Expose
    public int icon = -1;
    @Expose
    public int titleColor = -1;
    @Expose
    public int subTitleColor = -1;
    @Expose
    public int backgroundColor = -1;

    @Expose
    public int type = 0;

    @Expose
    public String link;

    @Expose
    public String urlImg;

    public ArrayList<RetirementItemSituation> situations;

    public RetirementItemAdapter() {
        super();
    }

    public RetirementItemAdapter initSimulation() {
        title = "SIMULATION";
        type = 4;
        // Colour fields store R.color resource ids, not colour values.
        subTitleColor = R.color.RetraiteColor5;
        backgroundColor = R.color.white;
        return this;
    }

    public RetirementItemAdapter initSimulationComplement(ArrayList<RetirementItemSituation> list) {
        title = "COMPLEMENT";
        type = 8;
        situations = list;
        subTitleColor = R.color.RetraiteColor5;
        backgroundColor = R.color.white;
        return this;
    }

    public RetirementItemAdapter initTitle() {
        title = "TITLE";
        type = 1;
        subTitleColor = R.color.RetraiteColor5;
        backgroundColor = R.color.white;
        return this;
    }

    public RetirementItemAdapter initProductTitle() {
        title = "RETIREMENT_TITLE_WHITE";
        type = 2;
        subTitleColor = R.color.RetraiteColor5;
        backgroundColor = R.color.white;
        return this;
    }

    public RetirementItemAdapter initActuTitle() {
        title = "RETIREMENT_TITLE_BLUE";
        type = 6;
        subTitleColor = R.color.RetraiteColor5;
        backgroundColor = R.color.bred_blue;
        return this;
    }

    public RetirementItemAdapter initSimpleTitle() {
        title = "simple_title";
        type = 5;
        subTitleColor = R.color.RetraiteColor5;
        backgroundColor = R.color.bred_blue;
        return this;
    }

    /**
     * Sets no colours, so on a new object they stay at -1.
     */
    public RetirementItemAdapter initFooter() {
        title = "FOOTER";
        type = 7;
        return this;
    }

    public RetirementItemAdapter initSimpleCell(String title, String subTitle, String link) {
        type = 3;
        this.title = title;
        this.subTitle = subTitle;
        titleColor = R.color.bred_blue_new;
        subTitleColor = R.color.RetraiteColor5;
        backgroundColor = R.color.white;
        this.link = link;

        return this;
    }

    /**
     * Unlike the other init methods, this one takes the title colour from the caller.
     */
    public RetirementItemAdapter initWhite(String title, String subTitle, int icon, int titleColor) {
        type = 0;
        this.title = title;
        this.subTitle = subTitle;
        this.icon = icon;
        this.titleColor = titleColor;
        subTitleColor = R.color.RetraiteColor5;
        backgroundColor = R.color.white;

        return this;
    }

    /**
     * This overload takes an icon resource id; the overload below stores an image URL in urlImg
     * and leaves icon unchanged.
     */
    public RetirementItemAdapter initBlue(String title, String subTitle, int icon, String link) {
        type = 0;
        this.title = title;
        this.subTitle = subTitle;
        this.icon = icon;
        titleColor = R.color.white;
        subTitleColor = R.color.white;
        backgroundColor = R.color.bred_blue;
        this.link = link;
        return this;
    }

    public RetirementItemAdapter initBlue(String title, String subTitle, String img, String link) {
        type = 0;
        this.title = title;
        this.subTitle = subTitle;
        urlImg = img;
        titleColor = R.color.white;
        subTitleColor = R.color.white;
        backgroundColor = R.color.bred_blue;
        this.link = link;
        return this;
    }
}
