/*
 * Callback that the history adapter uses to pass a row's cancel request back to the fragment.
 */
package fr.galsavio.fr.ui.fragments;

import fr.galsavio.fr.data.models.FundOrderHistory;

public interface FundOrderHistoryInterface
{
  void cancel(FundOrderHistory item);
}
