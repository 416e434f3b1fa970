package fr.galsavio.fr.ui.adapters.items;

/**
 * Row of a poste or loan detail list. Type 0 is a section title, 1 a separator, 2 a title and value
 * line (the default).
 */
public class PosteDetailItem {

    public String title;
    public String message;
    public int type = 2;

    /**
     * Leaves type at 2, a title and value line. Use the three-argument form for section titles (0)
     * or separators (1).
     */
    public PosteDetailItem(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public PosteDetailItem(String title, String message, int type) {
        this.title = title;
        this.message = message;
        this.type = type;
    }
}
