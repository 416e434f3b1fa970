/*
 * Shows a summary of a fund order before it is sent and submits it when the user confirms.
 * newInstance packs the selected money items (as JSON text), the date, account, total, optional
 * agency and optional motivation into the arguments, and onCreate unpacks them and parses the
 * money list with Gson. onCreateView fills the summary with one compound row per money item. If an
 * agency was given, it also chains getAgencyByService and then getPhoneNumbers to fill the pickup
 * information text. The valid button runs confirmOrder, which sends the order and then replaces
 * this screen with the confirmation fragment, while the previous button pops the back stack.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AgenciesManager;
import fr.galsavio.fr.data.managers.FundOrderedManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Agency;
import fr.galsavio.fr.data.models.BankOffice;
import fr.galsavio.fr.data.models.FundOrderMoney;
import fr.galsavio.fr.data.models.FundOrderMotivation;
import fr.galsavio.fr.data.models.PhoneNumbers;
import fr.galsavio.fr.data.models.components.BUIFundOrder;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundFundOrder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.StringFormatter;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FundOrderOverviewFragment extends BREDFragment
{
  /**
   * The caller passes this total, which is shown through SommeNumberFormat.formatMoney with a euro
   * sign and sent unchanged as "montant".
   */
  private int totalordered = 0;
  private String date;
  private Account account;
  private FundOrderMotivation motivationSelected;
  private TextView motivation, infos;
  private LinearLayout motivationContainer;
  private Agency agency;
  private LoadingView loadingView;
  /**
   * mail is read from the current user in onCreate, and tel is filled from the phone numbers
   * response; both feed the information text.
   */
  private String tel, mail;

  /**
   * newInstance and onCreate must use the same keys, since the keys are all that links the stored
   * arguments to the fields.
   */
  private static String KEY_TOTALAMOUNT = "totalordered";
  private static String KEY_DATE = "date";
  private static String KEY_AGENCY = "agency";
  private static String KEY_ACCOUNT = "account";
  private static String KEY_MOTIVATION = "motivation";
  private static String KEY_MONEY_LIST = "listMoneySelected";

  /**
   * Raw JSON text from the arguments; listMoney is its parsed form, built once in onCreate.
   */
  private String listMoneyJson;
  private List<FundOrderMoney> listMoney;

  public FundOrderOverviewFragment()
  {

  }

  public static FundOrderOverviewFragment newInstance(List<JSONObject> listMoneySelected,
                                                      String date, Account account,
                                                      int totalordered, Agency agency,
                                                      FundOrderMotivation motivation)
  {
    FundOrderOverviewFragment fragment = new FundOrderOverviewFragment();

    Bundle args = new Bundle();
    // List.toString on JSONObject elements gives JSON array text such as [{...},{...}], which
    // onCreate parses back into FundOrderMoney objects.
    args.putString(KEY_MONEY_LIST, listMoneySelected.toString());
    args.putSerializable(KEY_MOTIVATION, motivation);
    args.putSerializable(KEY_ACCOUNT, account);

    // The agency is stored only when present, so onCreate reads null otherwise and the agency
    // lookup and information text are skipped.
    if (agency != null)
    {
      args.putSerializable(KEY_AGENCY, agency);
    }
    args.putString(KEY_DATE, date);
    args.putInt(KEY_TOTALAMOUNT, totalordered);

    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Without arguments every field keeps its default value and listMoney stays null.
    if (getArguments() != null)
    {
      totalordered = getArguments().getInt(KEY_TOTALAMOUNT);
      date = getArguments().getString(KEY_DATE);
      account = (Account) getArguments().getSerializable(KEY_ACCOUNT);
      motivationSelected = (FundOrderMotivation) getArguments().getSerializable(KEY_MOTIVATION);
      agency = (Agency) getArguments().getSerializable(KEY_AGENCY);
      listMoneyJson = getArguments().getString(KEY_MONEY_LIST);

      Gson gson = new Gson();
      // The anonymous TypeToken subclass keeps the generic List<FundOrderMoney> type so that Gson
      // builds FundOrderMoney elements instead of generic maps.
      Type type = new TypeToken<List<FundOrderMoney>>()
      {
      }.getType();
      listMoney = gson.fromJson(listMoneyJson, type);
    }

    // The email is read once at creation, so a later change to the user is not reflected on this
    // screen.
    mail = UserManager.getUser().emailPerso;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_fund_order_overview, container, false);

    LinearLayout llayout = view.findViewById(R.id.container);
    loadingView = view.findViewById(R.id.loader);

    motivation = view.findViewById(R.id.motivation);
    motivationContainer = view.findViewById(R.id.motivationContainer);
    infos = view.findViewById(R.id.infos);

    // This local TextView hides the date field, which is why the string is reached through
    // this.date.
    TextView date = view.findViewById(R.id.date);
    if (this.date != null)
    {
      String formattedDate = null;
      try
      {
        // If the text does not match this pattern, parse throws, formattedDate stays null and the
        // raw string is shown instead.
        SimpleDateFormat originalformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Date d = originalformat.parse(this.date);
        SimpleDateFormat newFormat = new SimpleDateFormat("dd/MM/yyyy");
        formattedDate = newFormat.format(d);
      } catch (Exception e)
      {
        e.printStackTrace();
      }

      if (formattedDate != null)
      {
        date.setText(formattedDate);
      } else
      {
        date.setText(this.date);
      }
    } else
    {
      // With no delivery date the whole date row is hidden rather than left blank.
      LinearLayout dateContainer = view.findViewById(R.id.dateContainer);
      dateContainer.setVisibility(View.GONE);
    }

    if (motivationSelected != null)
    {
      motivationContainer.setVisibility(View.VISIBLE);
      motivation.setText(motivationSelected.motif);
    } else
    {
      motivationContainer.setVisibility(View.GONE);
    }

    TextView tvaccount = view.findViewById(R.id.account);

    if (account != null)
    {
      // Shows the trimmed account title on one line, then the account label and the formatted
      // number on the next.
      tvaccount.setText(account.intitule.trim() + "\n" + account.libelle + " N°" + account.numeroFormate);
    }

    TextView tvamount = view.findViewById(R.id.amount);
    String total = SommeNumberFormat.formatMoney(totalordered);
    tvamount.setText(total + " €");

    ArrayList<BREDCompoundFundOrder> listMoneyCompound = new ArrayList<>();

    if (listMoney != null)
    {
      for (FundOrderMoney item : listMoney)
      {
        // Each money item becomes one BUIFundOrder: its image comes from its face value, its
        // packaging is used as the multiplier, and its count and line total are set. The rows are
        // appended to the container in list order.
        BREDCompoundFundOrder compound = new BREDCompoundFundOrder(getActivity(), true);
        BUIFundOrder buiFundOrder = new BUIFundOrder();
        buiFundOrder.money = item;
        buiFundOrder.imageMoney = FundOrderFragment.getMoneyImage(item.valeurDeFond);
        buiFundOrder.amountMultiplier = item.conditionnement;
        buiFundOrder.amount = item.nombre;
        buiFundOrder.amountTotal = item.montant;
        compound.setComponent(buiFundOrder);
        listMoneyCompound.add(compound);

        llayout.addView(compound);
      }
    }

    // The agency details and contact text are loaded only for an order delivered to an agency.
    if (agency != null)
    {
      getAgencyByService(agency.peo);
    }

    AppCompatButton previousStepButton = view.findViewById(R.id.previousStepButton);
    AppCompatButton validButton = view.findViewById(R.id.validButton);

    // Going back pops this summary without sending anything.
    previousStepButton.setOnClickListener((v) ->
    {
      getActivity().getSupportFragmentManager().popBackStack();
    });

    validButton.setOnClickListener((v) ->
    {
      confirmOrder();
    });

    return view;
  }

  /**
   * Builds the request map. With an agency, centrePaiement is true and peoLivraison is the
   * agency's peo; otherwise it is false and the account's managing peo is used.
   */
  private void confirmOrder()
  {
    loadingView.setVisibility(View.VISIBLE);

    HashMap<String, Object> data = new HashMap<>();
    // dateLivraison and codeMotif are added only when a value exists, so the request omits those
    // keys otherwise.
    if (date != null)
    {
      data.put("dateLivraison", date);
    }
    data.put("montant", totalordered);
    data.put("numeroCompte", account.numero);
    if (agency != null)
    {
      data.put("centrePaiement", true);
      data.put("peoLivraison", agency.peo);
    } else
    {
      data.put("centrePaiement", false);
      data.put("peoLivraison", account.peoGestion);
    }

    if (motivationSelected != null)
    {
      data.put("codeMotif", motivationSelected.identifiant);
    }

    // Each non-null item is converted to a JSONObject, with montant and nombre cast to int so any
    // fraction is dropped. An item whose conversion throws is skipped after its stack trace is
    // printed.
    if (!listMoney.isEmpty())
    {
      ArrayList<JSONObject> fondCommandeList = new ArrayList<>();
      for (FundOrderMoney money : listMoney)
      {
        if (money != null)
        {
          if (money != null)
          {
            try
            {
              JSONObject json = new JSONObject();
              json.put("conditionnement", money.conditionnement);
              json.put("libelle", money.libelle);
              json.put("montant", (int) money.montant);
              json.put("nombre", (int) money.nombre);
              json.put("typeDeFond", money.typeDeFond);
              json.put("valeurDeFond", money.valeurDeFond);

              fondCommandeList.add(json);
            } catch (Exception e)
            {
              e.printStackTrace();
            }
          }
        }
        // This put runs on every iteration with the same list object, so after the loop the map
        // holds the complete list.
        data.put("fondCommandeList", fondCommandeList);
      }
    }

    // On success the confirmation fragment replaces this one without a back stack entry. The
    // getActivity check skips the transaction when the fragment is no longer attached.
    new FundOrderedManager().creerDossierCommande(data, new Callback<Object>()
    {
      @Override
      public void success(Object result)
      {
        loadingView.setVisibility(View.GONE);
        if (getActivity() == null)
        {
          return;
        }
        FundOrderConfirmFragment fundOrderConfirmFragment = new FundOrderConfirmFragment();

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fundOrderConfirmFragment);
        fragmentTransaction.commit();
      }

      @Override
      public void failure(BREDError error)
      {
        // Errors go to the host activity's error manager and are dropped if the fragment has been
        // detached.
        loadingView.setVisibility(View.GONE);
        if (getActivity() != null)
        {
          ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
        }
      }
    });
  }

  /**
   * Looks up the BankOffice for the given peo and, on success, passes it to getPhoneNumbers, which
   * shows the loader again until the phone numbers arrive.
   */
  private void getAgencyByService(String peo)
  {
    loadingView.setVisibility(View.VISIBLE);

    AgenciesManager manager = new AgenciesManager();
    manager.getAgencyByPeo(peo, new Callback<BankOffice>()
    {
      @Override
      public void success(BankOffice result)
      {
        loadingView.setVisibility(View.GONE);
        getPhoneNumbers(result);
      }

      @Override
      public void failure(BREDError error)
      {
        loadingView.setVisibility(View.GONE);

        if (getActivity() != null)
        {
          // Display error.
          ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
        }
      }
    });
  }

  /**
   * Fetches the user's phone numbers and fills the information text with the notification channels
   * and the agency's details.
   */
  private void getPhoneNumbers(final BankOffice agence)
  {
    loadingView.setVisibility(View.VISIBLE);

    UserManager.getPhoneNumbers(new Callback<PhoneNumbers>()
    {
      @Override
      public void success(PhoneNumbers result)
      {
        tel = result.numeroMobile;

        // Only the available channels are listed; with a mobile number and no email, for example,
        // the text has just the SMS line.
        if (infos != null && agence != null)
        {
          String text = "";

          if (tel != null)
          {
            text += "- par SMS au numéro : " + tel + "\n";
          }
          if (mail != null)
          {
            text += "- par mail à l'adresse :" + mail + "\n";
          }

          // The string resource receives, as format arguments, the contact lines, the agency name
          // from the field, the street and zip code on two lines, and the opening hours from the
          // BankOffice.
          infos.setText(StringFormatter.fromHtml(getString(R.string.fund_order_overview_infos, text, agency.libelle, agence.street + "\n" + agence.zipCode, agence.bredAgenceHorairesOuverture)));
        }

        loadingView.setVisibility(View.GONE);
      }

      @Override
      public void failure(BREDError error)
      {
        loadingView.setVisibility(View.GONE);
        if (getActivity() != null)
        {
          // Display error.
          ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
        }
      }
    });
  }
}
