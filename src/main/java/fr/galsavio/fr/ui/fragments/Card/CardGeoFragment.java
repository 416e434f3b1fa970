/*
 * Lets the user choose which geographic regions to block for a card and whether distance payment
 * is allowed, then passes those choices to CardGeoValidationFragment. Loading runs as a chain on
 * every onStart: getListeCardGeoBlocking, then optionsCardGeoBlocking for the stored index, then
 * getCardZoneGeographiques. The options step sets the payment switch and the blocked-zone codes.
 * The zones step marks matching regions selected, fills the adapter, enables the valid button and
 * draws the map. The map is a stack of seven image overlays, one per region code, and the
 * adapter's region list is shared by the row switches, the map and validation.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardGeoOptions;
import fr.galsavio.fr.data.models.Card.CardRegion;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.List;

public class CardGeoFragment extends BREDFragment {

    private AppCompatButton cancel;
    private AppCompatButton valid;
    private Switch switchPayment;
    private GeoCardAdapter adapter;
    private LinearLayout listView;
    private LoadingView loadingView;
    /**
     * Overlays for region codes A to G in order: worldMap0 is A, worldMap1 is B, up to worldMap6
     * for G. initMap and updateMap toggle their visibility.
     */
    private ImageView worldMap0 = null;
    private ImageView worldMap1 = null;
    private ImageView worldMap2 = null;
    private ImageView worldMap3 = null;
    private ImageView worldMap4 = null;
    private ImageView worldMap5 = null;
    private ImageView worldMap6 = null;
    private Card card;
    /**
     * Region codes the server reports as blocked; they are compared case-insensitively against
     * region codes when the list and the map are built.
     */
    private List<String> zonesBloquees = new ArrayList<>();
    /**
     * Card index from the arguments, 0 when absent; used to fetch the options and forwarded to the
     * validation screen.
     */
    private int index = 0;
    /**
     * Mirrors switchPayment through its listener, including when loading the options checks the
     * switch programmatically.
     */
    private Boolean isDistPaymentAllow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            index = getArguments().getInt("index");
            card = (Card) getArguments().getSerializable("card");
        }
    }

    /**
     * Looks up every view the fragment uses; it must run before any listener or network callback
     * touches these fields.
     */
    public void initView(View v) {
        worldMap0 = (ImageView) v.findViewById(R.id.world_map_0);
        worldMap1 = (ImageView) v.findViewById(R.id.world_map_1);
        worldMap2 = (ImageView) v.findViewById(R.id.world_map_2);
        worldMap3 = (ImageView) v.findViewById(R.id.world_map_3);
        worldMap4 = (ImageView) v.findViewById(R.id.world_map_4);
        worldMap5 = (ImageView) v.findViewById(R.id.world_map_5);
        worldMap6 = (ImageView) v.findViewById(R.id.world_map_6);
        switchPayment = (Switch) v.findViewById(R.id.switchPayment);
        listView = (LinearLayout) v.findViewById(R.id.list);
        cancel = (AppCompatButton) v.findViewById(R.id.cancelButton);
        valid = (AppCompatButton) v.findViewById(R.id.validButton);
        loadingView = v.findViewById(R.id.loadingView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card_geoblocking, container, false);

        initView(v);

        // The adapter starts empty; rows appear only after the zone list has loaded.
        adapter = new GeoCardAdapter(getContext());

        valid.setOnClickListener((View view) -> {
            valideContestCard();
        });

        // Disabled until the regions have loaded, so the user cannot validate before the region
        // list is shown.
        valid.setEnabled(false);

        cancel.setOnClickListener((View view) -> {
            getActivity().onBackPressed();
        });

        // Only records the state; nothing is sent until validation.
        switchPayment.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            isDistPaymentAllow = isChecked;
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Running the chain in onStart reloads the data each time the fragment starts again,
        // including when it comes back from the validation screen.
        getListeCardGeoBlocking();
    }

    /**
     * Collects the codes of the selected regions from the adapter's list, which the row switches
     * update in place.
     */
    private void valideContestCard() {
        List<CardRegion> items = adapter.mZone;
        List<String> regionsSelected = new ArrayList<>();
        for(CardRegion cardRegion : items) {
            if(cardRegion.regionSelected) {
                regionsSelected.add(cardRegion.code);
            }
        }


        // The switch is encoded under distance_switch as 3 when distance payment is allowed and 0
        // otherwise; for example, switch on gives 3.
        int distPayment = (isDistPaymentAllow) ? 3 : 0;

        Bundle args = new Bundle();
        // The cast holds because regionsSelected was created as an ArrayList.
        args.putStringArrayList("regions_blocked", (ArrayList<String>) regionsSelected);
        args.putInt("distance_switch", distPayment);
        args.putInt("index", index);
        args.putSerializable("card", card);
        // Regions, switch value, index and card go to CardGeoValidationFragment, which is pushed
        // on the back stack so that back returns here.
        Fragment fragment = new CardGeoValidationFragment();
        fragment.setArguments(args);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack("CardGeoValidationFragment");
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }

    /**
     * First step of the load chain. Its success moves on to the options request for index, and the
     * loading view stays up until the zones step.
     */
    private void getListeCardGeoBlocking() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        CardManager.getListeCardGeoBlocking(new Callback<List<Card>>() {
            @Override
            public void success(List<Card> cards) {
                optionsCardGeoBlocking(index);
            }

            @Override
            public void failure(BREDError error) {
                // Each step's failure hides the loading view and reports through the host
                // BREDActivity's error manager, but only while attached to an activity; the chain
                // stops there.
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
     * Unlike the static CardManager calls elsewhere, this call and the zone fetch go through a new
     * CardManager instance.
     */
    private void optionsCardGeoBlocking(int index) {
        CardManager cardManager = new CardManager();
        cardManager.optionsCardGeoBlocking(index, new Callback<CardGeoOptions>() {
            @Override
            public void success(CardGeoOptions cardGeoOptions) {
                if(cardGeoOptions != null) {
                    // A flag of "0" unchecks the payment switch and any other value checks it;
                    // equalsIgnoreCase is called on the flag, so it must not be null.
                    if(cardGeoOptions.flagOptionInhibition.equalsIgnoreCase("0")) {
                        switchPayment.setChecked(false);
                    } else {
                        switchPayment.setChecked(true);
                    }
                    // Replaces the blocked-zone list with the server's; a missing list counts as
                    // no blocked zones.
                    zonesBloquees = cardGeoOptions.zonesBloquees != null ? cardGeoOptions.zonesBloquees : new ArrayList<>();
                }
                // Zones are fetched even when the options come back null; zonesBloquees then keeps
                // its previous contents.
                getCardZoneGeographiques();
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
        });
    }

    private void getCardZoneGeographiques() {
        CardManager cardManager = new CardManager();
        cardManager.getCardZoneGeographiques(new Callback<List<CardRegion>>() {
            @Override
            public void success(List<CardRegion> cardRegions) {
                // Regions whose code matches a blocked code, ignoring case, are marked selected;
                // for example, a blocked list ["b"] marks region B. A null list leaves the loading
                // view visible and the button disabled.
                if(cardRegions != null) {
                    for(CardRegion region: cardRegions) {
                        for(String str: zonesBloquees) {
                            if(str.equalsIgnoreCase(region.code)) {
                                region.regionSelected = true;
                            }
                        }
                    }
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    adapter.setZoneItems(cardRegions);
                    valid.setEnabled(true);
                    // initMap only shows overlays for the blocked codes; overlays of other regions
                    // keep whatever visibility they already had.
                    initMap();
                    // The list is cleared and its rows rebuilt on each load, including reloads in
                    // onStart.
                    updateView();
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
        });
    }

    /**
     * Renders every adapter row into a plain LinearLayout rather than a ListView, so rows are not
     * recycled; each getView call inflates a fresh row.
     */
    private void updateView() {
        listView.removeAllViews();
        int count = adapter.getCount();
        for(int i = 0; i < count; i++) {
            // A null parent is passed, so the inflater does not apply the row root's layout
            // attributes; the LinearLayout assigns default ones on addView.
            View item = adapter.getView(i, null, null);
            listView.addView(item);
        }
    }

    /**
     * Shows the overlay for each blocked code in the server list; codes outside A to G are
     * ignored.
     */
    private void initMap() {
        if(zonesBloquees != null) {
            for(String str: zonesBloquees) {
                if(str.equalsIgnoreCase("B")) {
                    worldMap1.setVisibility(View.VISIBLE);
                } else if(str.equalsIgnoreCase("C")) {
                    worldMap2.setVisibility(View.VISIBLE);
                } else if(str.equalsIgnoreCase("D")) {
                    worldMap3.setVisibility(View.VISIBLE);
                } else if(str.equalsIgnoreCase("E")) {
                    worldMap4.setVisibility(View.VISIBLE);
                } else if(str.equalsIgnoreCase("F")) {
                    worldMap5.setVisibility(View.VISIBLE);
                } else if(str.equalsIgnoreCase("G")) {
                    worldMap6.setVisibility(View.VISIBLE);
                } else if(str.equalsIgnoreCase("A")) {
                    worldMap0.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Syncs every overlay with the adapter's current selection, showing selected regions and
     * hiding the rest. It runs after each row switch change, and each region code must be
     * non-null.
     */
    private void updateMap() {
        List<CardRegion> items = adapter.mZone;
        if(items != null) {
            for(CardRegion region: items) {
                if(region.code.equalsIgnoreCase("B")) {
                    if(region.regionSelected) {
                        worldMap1.setVisibility(View.VISIBLE);
                    } else {
                        worldMap1.setVisibility(View.GONE);
                    }
                } else if(region.code.equalsIgnoreCase("C")) {
                    if(region.regionSelected) {
                        worldMap2.setVisibility(View.VISIBLE);
                    } else {
                        worldMap2.setVisibility(View.GONE);
                    }
                } else if(region.code.equalsIgnoreCase("D")) {
                    if(region.regionSelected) {
                        worldMap3.setVisibility(View.VISIBLE);
                    } else {
                        worldMap3.setVisibility(View.GONE);
                    }
                } else if(region.code.equalsIgnoreCase("E")) {
                    if(region.regionSelected) {
                        worldMap4.setVisibility(View.VISIBLE);
                    } else {
                        worldMap4.setVisibility(View.GONE);
                    }
                } else if(region.code.equalsIgnoreCase("F")) {
                    if(region.regionSelected) {
                        worldMap5.setVisibility(View.VISIBLE);
                    } else {
                        worldMap5.setVisibility(View.GONE);
                    }
                } else if(region.code.equalsIgnoreCase("G")) {
                    if(region.regionSelected) {
                        worldMap6.setVisibility(View.VISIBLE);
                    } else {
                        worldMap6.setVisibility(View.GONE);
                    }
                } else if(region.code.equalsIgnoreCase("A")) {
                    if(region.regionSelected) {
                        worldMap0.setVisibility(View.VISIBLE);
                    } else {
                        worldMap0.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Holds the region list; the fragment reads mZone directly for validation and for the map.
     */
    private class GeoCardAdapter extends BaseAdapter {

        public ArrayList<CardRegion> mZone = new ArrayList();
        private LayoutInflater inflater;

        public GeoCardAdapter(final Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setZoneItems(final List<CardRegion> items) {
            // The list is refilled with the given CardRegion objects, so a switch change also
            // modifies the objects the caller passed in.
            mZone.clear();
            mZone.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // getItemViewType returns the position, so the type count must exceed the largest
            // position; the list size plus 5 does.
            return mZone.size() + 5;
        }

        @Override
        public int getCount() {
            return mZone.size();
        }

        @Override
        public Object getItem(int position) {
            return mZone.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            final CardRegion item = (CardRegion) getItem(position);
            // A new row is inflated on every call and the passed-in view is ignored.
            view = inflater.inflate(R.layout.card_geoblocking_item, viewGroup, false);
            TextView regionText = (TextView) view.findViewById(R.id.regionText);

            regionText.setText(item.libelle);

            SwitchCompat regionSwitch = (SwitchCompat) view.findViewById(R.id.switchRegion);

            // The listener is detached before setChecked, so setting the initial state does not
            // fire it.
            regionSwitch.setOnCheckedChangeListener(null);
            regionSwitch.setChecked(item.regionSelected);
            // A toggle writes straight into the shared CardRegion and then refreshes the map
            // overlays; the row's own switch already shows the new state.
            regionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                item.regionSelected = isChecked;
                updateMap();
                notifyDataSetChanged();
            });
            return view;
        }
    }
}
