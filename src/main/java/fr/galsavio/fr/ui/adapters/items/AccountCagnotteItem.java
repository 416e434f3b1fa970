/*
 * Wraps one ECProject as a list item tagged CAGNOTTE, storing the project as given, null included.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.EpargneConnectee.ECProject;

public class AccountCagnotteItem extends AccountItem {
    public ECProject cagnotte;

    public AccountCagnotteItem(ECProject cagnotte) {
        super(AccountItemType.CAGNOTTE);
        this.cagnotte = cagnotte;
    }
}
