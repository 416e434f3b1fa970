/*
 * Item tagged SELECTION that carries an index given by the caller; getIndex returns it unchanged.
 */
package fr.galsavio.fr.ui.adapters.items;

public class AccountSelectionItem extends AccountItem {
    public int index = -1;

    public AccountSelectionItem(int index) {
        super(AccountItemType.SELECTION);

        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }
}
