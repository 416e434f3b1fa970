/*
 * Callbacks a row fires on selection, carrying either a text value or a BankOffice.
 */
package fr.galsavio.fr.ui.fragments.Meeting;

import fr.galsavio.fr.data.models.BankOffice;

public interface MeetingComboListener {
    void onClick(String item);

    void onClick(BankOffice item);
}
