/*
 * Button item holding a title under a type chosen by the caller.
 */
package fr.galsavio.fr.ui.adapters.items;

public class ButtonItem extends AccountItem {
    public String title;
    public ButtonItem(String title, AccountItemType type) {
        super(type);

        this.title = title;
    }
}
