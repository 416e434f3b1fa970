/*
 * Wraps one Loan as a list item tagged LOAN and returns it through getLoan.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.Loan;

public class AccountLoanItem extends AccountItem {
    private Loan loan;

    public AccountLoanItem(Loan loan) {
        super(AccountItemType.LOAN);
        this.loan = loan;
    }

    public Loan getLoan() {
        return loan;
    }
}
