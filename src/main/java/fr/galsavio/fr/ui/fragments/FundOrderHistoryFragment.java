/*
 * Shows the user's fund order history in a list grouped under date headers, and lets the user
 * cancel an order from a row. onCreateView creates the adapter with a cancel callback, binds the
 * list and its empty view, then loads the history through getHistoryFundOrder. A confirmed cancel
 * goes through cancelFundOrder, which reloads the history through that same method when it
 * succeeds. Both requests share the loading view: it is started before each call and stopped on
 * each failure and when the history arrives.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FundOrderedManager;
import fr.galsavio.fr.data.models.FundOrderHistory;
import fr.galsavio.fr.ui.adapters.FundOrderHistoryAdapter;
import fr.galsavio.fr.ui.adapters.items.OperationHeaderItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class FundOrderHistoryFragment extends BREDFragment
{
  private FundOrderHistoryAdapter adapter;
  private ListView                listView;
  /**
   * Holds both OperationHeaderItem headers and FundOrderHistory rows, which is why the element
   * type is Object; it is replaced on every successful non-empty load.
   */
  private ArrayList<Object>       fundOrderList = new ArrayList<>();
  private LoadingView             loadingView;

  public FundOrderHistoryFragment()
  {

  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_fund_order_history, container, false);

    // The adapter forwards a row's cancel action through this callback, and the fragment asks for
    // confirmation before sending anything.
    adapter = new FundOrderHistoryAdapter(getActivity(), new FundOrderHistoryInterface()
    {
      @Override
      public void cancel(FundOrderHistory item)
      {
        // "Oui" runs cancelFundOrder with the tapped row's item, while "Non" only closes the
        // dialog.
        AlertDialogBuilder.createDoubleMandatoryAlertDialog(getActivity(), "Confirmation", "Souhaitez-vous annuler la commande d'espèces ?", "Oui", "Non", (dialog, which) -> cancelFundOrder(item), (dialog, which) -> dialog.cancel());
      }
    });

    loadingView = (LoadingView) view.findViewById(R.id.loadingView);
    listView = (ListView) view.findViewById(R.id.listView);
    listView.setAdapter(adapter);
    TextView empty = (TextView) view.findViewById(R.id.empty);
    empty.setText("Aucune commande de fonds");
    // The empty text stays visible while the adapter holds no items, which covers the time before
    // the first load and a null or empty server answer.
    listView.setEmptyView(empty);

    // The history is requested each time the view is created, so returning to this screen fetches
    // it again.
    getHistoryFundOrder();

    return view;
  }

  private void cancelFundOrder(FundOrderHistory item)
  {
    if (loadingView != null)
    {
      loadingView.start();
    }
    // The success path does not stop the loader itself, because getHistoryFundOrder restarts it
    // and stops it once the refreshed list arrives.
    FundOrderedManager.cancelFundOrder(item.numeroDossier, new Callback<Object>()
    {
      @Override
      public void success(Object result)
      {
        getHistoryFundOrder();
      }

      @Override
      public void failure(BREDError error)
      {
        if (loadingView != null)
        {
          loadingView.stop();
        }
        AlertDialogBuilder.errorDialog(error, getActivity());
      }
    });
  }

  private void getHistoryFundOrder()
  {
    if (loadingView != null)
    {
      loadingView.start("Chargement de l'historique...");
    }

    FundOrderedManager.getOrderHistory(new Callback<ArrayList<FundOrderHistory>>()
    {
      @Override
      public void success(ArrayList<FundOrderHistory> result)
      {
        if (loadingView != null)
        {
          loadingView.stop();
        }
        if (result != null && !result.isEmpty())
        {
          // Because this starts at 0, the first order always gets a header unless its dateCreation
          // is exactly 0.
          long currentDate = 0;

          fundOrderList = new ArrayList<>();

          for (FundOrderHistory fundOrderHistory : result)
          {
            // A header is inserted whenever the timestamp differs from the previous row, so only
            // consecutive equal values share one. Timestamps A, A, B give header A, row, row,
            // header B, row. The comparison uses full milliseconds, so two orders from the same
            // day with different times each get their own header.
            if (currentDate != fundOrderHistory.dateCreation)
            {
              OperationHeaderItem operationHeaderItem = new OperationHeaderItem(getDateString(fundOrderHistory.dateCreation), null, 1);

              currentDate = fundOrderHistory.dateCreation;

              fundOrderList.add(operationHeaderItem);
            }
            fundOrderList.add(fundOrderHistory);
          }
          adapter.setItems(fundOrderList);
        } else
        {
          // Setting an empty list clears rows from an earlier load, which lets the empty view
          // appear.
          adapter.setItems(new ArrayList());
        }
      }

      @Override
      public void failure(BREDError error)
      {
        if (loadingView != null)
        {
          loadingView.stop();
        }
        AlertDialogBuilder.errorDialog(error, getActivity());
      }
    });
  }

  /**
   * Formats epoch milliseconds as a two-digit day, the full month name and the year, using the
   * device's default locale and time zone.
   */
  public String getDateString(long date)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(date);
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");
    return simpleDateFormat.format(calendar.getTime());
  }
}
