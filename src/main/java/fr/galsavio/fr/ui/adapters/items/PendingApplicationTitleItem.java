/*
 * Holds a title and an optional icon image string for a pending-application header; the int
 * constructor ignores its res argument and leaves the icon null.
 */
package fr.galsavio.fr.ui.adapters.items;

public class PendingApplicationTitleItem {

    private String title ;
    private String iconImg ;

    public PendingApplicationTitleItem(int res, String title){
        this.title = title ;
    }

    public PendingApplicationTitleItem(String iconImg, String title){
        this.iconImg = iconImg ;
        this.title = title ;
    }

    public String getIconImg() {
        return iconImg;
    }

    public String getTitle() {
        return title;
    }
}
