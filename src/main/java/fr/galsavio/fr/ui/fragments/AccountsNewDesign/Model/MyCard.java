/*
 * A card that can be serialized, with colours for the icon, title and subtitle, a type, an icon
 * name, texts, an optional Card, a video link and a lock flag. There is no no-argument
 * constructor; each constructor sets every field except isLock.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Card.Card;

import java.io.Serializable;

public class MyCard implements Serializable {

    @Expose
    public int colorIcon;
    @Expose
    public int colorTitle;
    @Expose
    public int colorSubtitle;
    @Expose
    public int type;
    @Expose
    public String icon;
    @Expose
    public String title;
    @Expose
    public String subtitle;
    @Expose
    public Card card;
    @Expose
    public String youtubeLink;
    @Expose
    public boolean isLock;


    /**
     * Leaves youtubeLink null and isLock false; the three colour ints are stored exactly as
     * passed.
     */
    public MyCard(int color, int colorTitle, int colorSubtitle, int type, String drawableIcon, String title, String subtitle, Card card) {
        this.colorIcon = color;
        this.colorTitle = colorTitle;
        this.colorSubtitle = colorSubtitle;
        this.type = type;
        this.icon = drawableIcon;
        this.title = title;
        this.subtitle = subtitle;
        this.card = card;
    }

    /**
     * Like the eight-argument constructor but also sets youtubeLink; isLock still starts false,
     * since neither constructor assigns it.
     */
    public MyCard(int color, int colorTitle, int colorSubtitle, int type, String drawableIcon, String title, String subtitle, Card card, String youtubeLink) {
        this.colorIcon = color;
        this.colorTitle = colorTitle;
        this.colorSubtitle = colorSubtitle;
        this.type = type;
        this.icon = drawableIcon;
        this.title = title;
        this.subtitle = subtitle;
        this.card = card;
        this.youtubeLink = youtubeLink;
    }
}
