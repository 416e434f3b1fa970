/*
 * Shows a confirmation screen for a card's geographic payment restrictions and submits them.
 * onCreate takes the distance-payment flag, the blocked region codes, the card index and the card
 * from the fragment arguments. onCreateView fills in the holder and formatted number, then fetches
 * the region catalogue so that the blocked codes can be shown as labels. The validate button sends
 * the flag and the code list for the card index through CardManager and, on success, a dialog
 * takes MainActivity back to the card menu. Cancel only goes back. Both network calls show the
 * loading view and hide it again; failures are passed to the hosting BREDActivity's error manager.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardRegion;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CardGeoValidationFragment extends BREDFragment {

    private TextView name;
    private TextView accountNumber;
    private TextView distancePayment;
    private TextView regionsAuthorized;
    private TextView regionsTitle;
    private AppCompatButton cancel;
    private AppCompatButton valid;
    private LoadingView loadingView;


    private Card card;
    /**
     * Starts as an empty list so that it has a value when no arguments arrive. onCreate replaces
     * it with the "regions_blocked" argument list itself.
     */
    private List<String> regionsBlockedList = new ArrayList<>();
    /**
     * Position of the card sent with the update request. It stays 0 when the fragment has no
     * arguments.
     */
    private int index = 0;

    /**
     * Label shown for distance payments. It keeps the authorised text unless onCreate switches it.
     */
    private String distanceSwitchText = "Autorisés";
    /**
     * Raw "distance_switch" value. It is used only to pick the label and is sent unchanged as
     * flagOptionInhibition.
     */
    private int isDistanceSwitchChecked = 0 ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if(bundle != null) {
            isDistanceSwitchChecked = bundle.getInt("distance_switch");
            // Only the value 3 selects the blocked label. Any other value, including the default
            // 0, keeps the authorised label.
            if (isDistanceSwitchChecked == 3) {
                distanceSwitchText = "Bloqués";
            }
            regionsBlockedList = bundle.getStringArrayList("regions_blocked");
            index = bundle.getInt("index");
            card = (Card) bundle.getSerializable("card");
        }
    }


    /**
     * Binds every widget field. It must run before the setText calls in onCreateView, because the
     * fields are null until then.
     */
    public void initView(View v) {
        name = (TextView)v.findViewById(R.id.name);
        loadingView = (LoadingView)v.findViewById(R.id.loadingView);
        accountNumber = (TextView)v.findViewById(R.id.accountNumber);
        distancePayment = (TextView)v.findViewById(R.id.distancePayment);
        regionsAuthorized = (TextView)v.findViewById(R.id.regions);
        regionsTitle = (TextView)v.findViewById(R.id.regionsTitle);
        cancel = (AppCompatButton)v.findViewById(R.id.cancelButton);
        valid = (AppCompatButton)v.findViewById(R.id.validButton);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_card_geoblocking_validation, container, false);


        initView(v);
        accountNumber.setText(card.numeroFormat);
        distancePayment.setText(distanceSwitchText);
        // Left empty here because the region text is only known once the region catalogue has
        // loaded.
        regionsAuthorized.setText("");
        name.setText(card.titulaire);
        // Called after initView so that loadingView and the region views are bound before the
        // callback uses them.
        getCardZoneGeographiques();

        valid.setOnClickListener( view -> {
            validGeoBlocking();
        });

        cancel.setOnClickListener( view -> {
            this.getActivity().onBackPressed();
        });


        return v;
    }


    /**
     * Shows the loader, then sends the flag and the blocked codes for the card at index. The
     * loader is hidden in both callbacks.
     */
    private void validGeoBlocking() {

        loadingView.setVisibility(View.VISIBLE );
        HashMap<String,Object> map = new HashMap<>();
        map.put("flagOptionInhibition", isDistanceSwitchChecked);
        map.put("zonesBloquees", regionsBlockedList);
        CardManager manager = new CardManager();
        manager.modifyOptionsCardGeoBlocking( map, index, new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                // The confirmation dialog appears only when the host is a MainActivity. With any
                // other host the loader is hidden and nothing more happens.
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(),
                            "Information",
                            "Vos modifications ont été prises en compte.",
                            (dialog, which) -> {
                                // Read again inside the dialog callback because the fragment may
                                // have been detached while the dialog was open, and getActivity
                                // then returns null.
                                final MainActivity mainActivity = (MainActivity)getActivity();
                                if (mainActivity != null) {
                                    mainActivity.setSelectedItem(MenuItemKey.CARD);
                                }
                            });
                }
            }

            @Override
            public void failure(BREDError error) {
                // When the fragment is detached, this whole branch is skipped, including hiding
                // the loader.
                if (getActivity() != null) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });

    }

    /**
     * Loads the list of all card regions. Its only use is to turn the blocked codes into readable
     * labels.
     */
    private void getCardZoneGeographiques() {

        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        CardManager manager = new CardManager();
        manager.getCardZoneGeographiques( new Callback<List<CardRegion>>() {
                                              @Override
                                              public void success(List<CardRegion> regions) {

                                                  // When regions is null, the region text stays empty
                                                  // and only the loader is hidden.
                                                  if (regions != null) {
                                                      // An empty blocked list means every zone is allowed,
                                                      // so the title is hidden and a single sentence is
                                                      // shown.
                                                      if (regionsBlockedList.isEmpty()) {
                                                          regionsTitle.setVisibility(View.GONE);
                                                          regionsAuthorized.setText("Paiements à l'étranger autorisés pour toutes les zones");
                                                      } else {
                                                          regionsTitle.setVisibility(View.VISIBLE);
                                                          String regionsTextAuthorized = "";
                                                          // The outer loop runs over the blocked codes, so
                                                          // lines follow the blocked-list order. Codes match
                                                          // case-insensitively. A code with no catalogue entry
                                                          // adds nothing, and a code that matches two entries
                                                          // adds two lines. Example: blocked "eu" with a
                                                          // catalogue entry whose code is "EU" and libelle is
                                                          // "Europe" gives "- Europe\n".
                                                          for (String regionBlock :regionsBlockedList ) {
                                                              for (CardRegion region : regions) {
                                                                  if (regionBlock.equalsIgnoreCase(region.code)) {
                                                                      regionsTextAuthorized += "- " + region.libelle + "\n";
                                                                  }
                                                              }
                                                          }
                                                          regionsAuthorized.setText(regionsTextAuthorized);
                                                      }
                                                  }

                                                  if (loadingView != null) {
                                                      loadingView.setVisibility(View.GONE);
                                                  }

                                              }
                                              @Override
                                              public void failure(BREDError error) {
                                                  if (getActivity() != null) {
                                                      if (loadingView != null) {
                                                          loadingView.setVisibility(View.GONE);
                                                      }
                                                      ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                                  }
                                              }
                                          }
        );
    }

}
