/*
 * Builds a sectioned list of products the user can subscribe to and opens the matching
 * subscription screen. On every start, getOptions fetches the user's options and updates the
 * user's safe and e-flash flags. Then, for a user outside the SPACE_PRO universe,
 * getAvailableSubsciptions fetches the product sections, and reloadData rebuilds the whole adapter
 * from the user flags and those sections. reloadData may also jump straight into a subscription,
 * once, based on the CRM parameters or the "AK" argument. The nested adapter holds headers,
 * products and at most one expanded row, whose buttons call the launch methods.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Option;
import fr.galsavio.fr.data.models.OptionResponse;
import fr.galsavio.fr.data.models.Subscription.SubscriptionAvailableProduct;
import fr.galsavio.fr.data.models.Subscription.SubscriptionAvailableSection;
import fr.galsavio.fr.data.models.Subscription.SubscriptionItem;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.GenericSubscriptionActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.PickerDialogFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.UrlImageView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.ViewHolder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class SubscriptionListFragment extends BREDFragment implements AdapterView.OnItemClickListener {

    private ListView subscriptionProductListView;

    /**
     * Sections from the last successful fetch, or null before any fetch, in which case reloadData
     * lists only the items derived from the user flags. The success callback may append a locally
     * built PEL product to these sections.
     */
    private List<SubscriptionAvailableSection> products;
    private SubscriptionProductAdapter subscriptionProductAdapter;
    private LoadingView loadingView;

    /**
     * Its "produit" value picks a product or screen to open automatically. Once reloadData gets
     * past its user check, it sets this field to null, so the jump happens only once even though
     * reloadData runs on every start.
     */
    private JsonObject crmParams;

    /**
     * Comes from the "AK" argument in onCreate. It is honoured only when no CRM parameters are
     * pending, and it is reset after the first redirect.
     */
    private boolean redirectAugmentationCapital = false;

    /**
     * Builds an instance whose "AK" argument is true, so the first rebuild without CRM parameters
     * tries to open the capital-increase screen.
     */
    public static SubscriptionListFragment newInstanceRedirectAK(){

        Bundle bundle = new Bundle();
        bundle.putBoolean("AK",true);

        SubscriptionListFragment subscriptionListFragment = new SubscriptionListFragment();
        subscriptionListFragment.setArguments(bundle);

        return subscriptionListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null when the fragment is built with the plain constructor, which leaves
        // the redirect flag false.
        Bundle bundle = getArguments();
        if (bundle !=null) {
            redirectAugmentationCapital = bundle.getBoolean("AK");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_list, container, false);

        subscriptionProductListView = view.findViewById(R.id.list);
        subscriptionProductListView.setOnItemClickListener(this);
        // The adapter is created here but is attached to the list only in reloadData, so the list
        // shows nothing until the first load completes.
        subscriptionProductAdapter = new SubscriptionProductAdapter(getActivity());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Because this runs on every start, coming back from a launched subscription screen
        // fetches the options again and rebuilds the list.
        getOptions();
    }

    /**
     * True only when a user exists and at least one of the five yearly capital flags is set. It
     * gates both the capital section in reloadData and the launch in launchCapitalSubscription.
     */
    public boolean hasAugmentationCapital(){

        boolean isActive = false;
        User user = UserManager.getUser();
        if (user != null && (user.augmentCapitalActive2017 || user.augmentCapitalActive2018
                || user.augmentCapitalActive2019 || user.augmentCapitalActive2021 || user.augmentCapitalActive2022 )) {
            isActive = true;
        }
        return isActive;
    }

    /**
     * Takes effect only if it is set before reloadData runs. reloadData reads the "produit" key
     * and then drops the object.
     */
    public void setCRMParams(JsonObject params){
        this.crmParams = params;
    }

    private void reloadData(){

        // Clearing first makes every call a full rebuild, so repeated onStart loads do not
        // duplicate rows.
        subscriptionProductAdapter.clear();

        User user = UserManager.getUser();
        // With no user, nothing is added and the adapter is not attached. Any pending CRM jump or
        // redirect also stays pending.
        if(user == null){
            return;
        }

        // The header appears only when at least one of the three services is missing, and each
        // missing service adds its own item. Example: a user who has the safe option but neither
        // e-flash nor connect gets the header, then the connect item, then the e-flash item.
        if(!user.optionCoffre || !user.optionEflash || !user.bredConnect) {
            subscriptionProductAdapter.addSectionHeaderItem("Banque à distance");

            if(!user.bredConnect){
                subscriptionProductAdapter.addSubscriptionProductItem(SubscriptionItem.generateBREDConnectSubscriptionItem());
            }

            if(!user.optionEflash){
                subscriptionProductAdapter.addSubscriptionProductItem(SubscriptionItem.generateEflashSubscriptionItem());
            }

            if(!user.optionCoffre){
                subscriptionProductAdapter.addSubscriptionProductItem(SubscriptionItem.generateSafeSubscriptionItem());
            }
        }

        // This section is shown only in the individual universe. A single 2022 item stands for any
        // of the yearly flags.
        if(hasAugmentationCapital() && UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(UserManager.getUser().univers)) {
            subscriptionProductAdapter.addSectionHeaderItem("Augmentation de capital");
            subscriptionProductAdapter.addSubscriptionProductItem(SubscriptionItem.generateCapital2022SubscriptionItem());
        }

        SubscriptionAvailableProduct subscriptionProductToLaunch = null;
        String codeProduitCrm = null;
        JsonElement code = null;

        if(products != null) {

            if (this.crmParams != null) {
                // A missing "produit" key leaves the code null, so no product can match.
                codeProduitCrm = this.crmParams.get("produit") != null ? this.crmParams.get("produit").getAsString(): null;
            }

            for (int idx = 0; idx < products.size(); ++idx) {

                SubscriptionAvailableSection section = products.get(idx);

                // Sections are coloured by their position. Positions 0 to 2 each get their own
                // colour, and position 3 and every later one share the medium blue.
                int color = getColor(idx);

                if (section.getListProduits() != null) {
                    List<SubscriptionAvailableProduct> subscriptionProducts = section.getListProduits();

                    List<SubscriptionAvailableProduct> subscriptionProductsWithoutMFDuplicate = new ArrayList<>();
                    // Only products starting before this timestamp are listed
                    double DateLimiteAffichageEparnes = Double.valueOf("1459758617000");

                    for (int x = 0; x < subscriptionProducts.size(); ++x) {
                        SubscriptionAvailableProduct subscriptionProduct = subscriptionProducts.get(x);

                        subscriptionProduct.color = color;

                        if (subscriptionProduct.dateDebut < DateLimiteAffichageEparnes) {

                            // Products sharing a tagMultiProduit are grouped under a single entry
                            if (subscriptionProduct.tagMultiProduit == null || "".equalsIgnoreCase(subscriptionProduct.tagMultiProduit)) {
                                subscriptionProductsWithoutMFDuplicate.add(subscriptionProduct);
                            } else {
                                SubscriptionAvailableProduct groupProduct = null;
                                // Only entries already kept for this section are searched, and the
                                // tag match ignores case. When no entry matches, a new group entry
                                // is filled from this first member and added at the first member's
                                // place. Every member, the first one included, is then added to
                                // the group's products. Example: products A (tag X), C (untagged)
                                // and B (tag X), if the filled entry carries tag X, give the
                                // entries [group X, C], with the group holding A and B.
                                for (Iterator<SubscriptionAvailableProduct> groupProductIterator = subscriptionProductsWithoutMFDuplicate.iterator(); groupProductIterator.hasNext(); ) {
                                    SubscriptionAvailableProduct tempGroupedProduct = groupProductIterator.next();
                                    // The scan also gives each kept entry it passes, group entries
                                    // included, the colour of the section.
                                    tempGroupedProduct.color = color;

                                    if (subscriptionProduct.tagMultiProduit.equalsIgnoreCase(tempGroupedProduct.tagMultiProduit)) {
                                        groupProduct = tempGroupedProduct;
                                        break;
                                    }
                                }
                                if (groupProduct == null) {
                                    groupProduct = new SubscriptionAvailableProduct();
                                    groupProduct.fillGroupedSubscriptionAvailableProduct(subscriptionProduct);
                                    subscriptionProductsWithoutMFDuplicate.add(groupProduct);
                                }
                                groupProduct.products.add(subscriptionProduct);
                            }

                            // The CRM code is compared with individual products, including grouped
                            // members. When several products match, the last one in section order
                            // wins. Products at or past the date limit are never matched.
                            if (codeProduitCrm != null && (codeProduitCrm != null && codeProduitCrm.equalsIgnoreCase(subscriptionProduct.identifiantFonctionnel))) {
                                subscriptionProductToLaunch = subscriptionProduct;
                            }
                        }
                    }

                    // A section whose products were all filtered out gets no header.
                    if (subscriptionProductsWithoutMFDuplicate != null && subscriptionProductsWithoutMFDuplicate.size() > 0) {
                        subscriptionProductAdapter.addSectionHeaderItem(section.getLibelle());
                        subscriptionProductAdapter.addSubscriptionProductItems(subscriptionProductsWithoutMFDuplicate);
                    }
                }
            }
        }

        // Setting the adapter here is what makes rows appear the first time this method completes.
        subscriptionProductListView.setAdapter(subscriptionProductAdapter);

        // At most one jump happens per rebuild: first a matched product, otherwise a CRM code for
        // the capital or connect screens, otherwise the "AK" redirect. Clearing crmParams before
        // launching stops the next onStart rebuild from launching again.
        if (subscriptionProductToLaunch != null) {
            this.crmParams = null;
            launchSubscription(subscriptionProductToLaunch);
        } else if(this.crmParams != null){
            code = this.crmParams.get("produit");
            this.crmParams = null;
            String param = code != null ? code.getAsString() : null;

            // The contains test is case-sensitive. Example: "augmentationcapital2021" matches
            // through contains, while "AugmentationCapital2022" matches only through the equality
            // test, which ignores case.
            if (code != null && param != null
                    && (param.equalsIgnoreCase("augmentationcapital2022") ||
                    param.contains("augmentationcapital"))) {
                launchCapitalSubscription();

            } else if (code != null && "bredconnect".equalsIgnoreCase(code.getAsString()) && !user.bredConnect) {
                // The connect screen is offered only to users who do not already have the service.
                launchBREDConnectSubscription();
            }

        }else if(redirectAugmentationCapital){
            // launchCapitalSubscription does nothing when no capital flag is set, but the redirect
            // flag is still cleared afterwards.
            launchCapitalSubscription();
            redirectAugmentationCapital = false;
        }
    }

    /**
     * Colours are resolved through getActivity(), so this needs an attached activity.
     */
    public int getColor(int position) {

        int color;
        switch (position) {
            case 0:
                color = ContextCompat.getColor(getActivity(), R.color.subscription_blue_light);
            break;
            case 1:
                color =ContextCompat.getColor(getActivity(), R.color.subscription_red);
            break;
            case 2:
                color = ContextCompat.getColor(getActivity(), R.color.subscription_blue);
            break;
            case 3:
                color =  ContextCompat.getColor(getActivity(), R.color.subscription_blue_medium);
            break;
            default:
                color =  ContextCompat.getColor(getActivity(), R.color.subscription_blue_medium);
            break;
        }
        return color;
    }

    private void getOptions() {

        FragmentActivity context = getActivity();

        // The overlay is kept in a local variable, so the callback closes exactly this one. Adding
        // it requires the fragment's root view to be a ViewGroup.
        final LoadingView loadingView = new LoadingView(context);
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        UserManager.getOptions(new Callback<OptionResponse>() {
            @Override
            public void success(OptionResponse optionResponse) {
                loadingView.close();

                // The overlay is closed before this check, so it is removed even if the fragment
                // detached during the request.
                if(getActivity() == null){
                    return;
                }

                User user = UserManager.getUser();
                if(user != null) {
                    // Only the ECOFFRE and REL options change flags. An option counts as held when
                    // it is subscribed and not pending closure. Example: souscrit true with
                    // instanceCloture true leaves optionCoffre false, so the safe item is still
                    // offered.
                    for (Option option : optionResponse.options) {
                        if ("ECOFFRE".equalsIgnoreCase(option.id)) {
                            user.optionCoffre = !option.instanceCloture && option.souscrit;
                        } else if ("REL".equalsIgnoreCase(option.id)) {
                            user.optionEflash = !option.instanceCloture && option.souscrit;
                        }
                    }
                }

                // Users outside SPACE_PRO fetch the sections before rebuilding. The others rebuild
                // from the flags alone, and with no user at all the rebuild returns at once.
                if (UserManager.getUser() != null && !UserManager.SPACE_PRO.equalsIgnoreCase(UserManager.getUser().univers)) {
                    getAvailableSubsciptions();
                } else {
                    reloadData();
                }
            }

            @Override
            public void failure(BREDError bredError) {
                if (loadingView != null) {
                    loadingView.close();
                }

                // A failure is shown to the user but does not stop the list: the same branch as in
                // success runs, with the user flags left unchanged.
                AlertDialogBuilder.errorDialog(bredError, getActivity());

                if (UserManager.getUser() != null && !UserManager.SPACE_PRO.equalsIgnoreCase(UserManager.getUser().univers)) {
                    getAvailableSubsciptions();
                } else {
                    reloadData();
                }
            }
        });
    }

    private void getAvailableSubsciptions(){

        if (getActivity() != null && !getActivity().isFinishing()) {
            // The overlay goes into the loadingView field, which both callbacks close.
            loadingView = new LoadingView(getActivity());
            if (getView() != null) {
                ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        // The user is captured before the request, so the PEL flag is read from the user present
        // when the call is made.
        final User user = UserManager.getUser();

        new SubscriptionManager().getAvailableSubscriptions(new Callback<List<SubscriptionAvailableSection>>() {
            @Override
            public void success(List<SubscriptionAvailableSection> availableSectionList) {
                if (loadingView != null) {
                    loadingView.close();
                }

                // The fetched sections replace the previous ones entirely.
                products = availableSectionList;

                // With this flag set, a locally built PEL product is merged into the sections. If
                // the fetch returned null, the sections become a new list that holds only the PEL
                // section.
                if (user != null && user.activationSouscriptionPELNonNoe) {
                    SubscriptionAvailableProduct pelProduct = new SubscriptionAvailableProduct();
                    pelProduct.libelle = "Plan Epargne Logement";
                    pelProduct.imgLarge = "img_souscription/souscription-pel.jpg";
                    pelProduct.imgSmall = "img_souscription/souscription-pel.jpg";
                    pelProduct.textArray = Arrays.asList("Idéal pour préparer dès aujourd'hui votre achat immobilier de demain.");

                    pelProduct.identifiantFonctionnel = "PEL";
                    pelProduct.identifiantTechnique = "2014-01-01-00.00.01.00002700000";
                    pelProduct.link = "/pdf/fp/bred_fpc_plan_epargne_logement.pdf";
                    pelProduct.color = getColor(0);

                    boolean pelSectionAlreadyFetch = false;
                    if (products != null) {
                        for (SubscriptionAvailableSection subscriptionAvailableSection : products) {

                            // The label match ignores case, so "Pour préparer un projet" also
                            // matches. Every section with this label receives the product.
                            if ("POUR PRÉPARER UN PROJET".equalsIgnoreCase(subscriptionAvailableSection.getLibelle())) {
                                subscriptionAvailableSection.getListProduits().add(pelProduct);
                                pelSectionAlreadyFetch = true;
                            }
                        }

                    }else{
                        products = new ArrayList<>();
                    }

                    // When no section matched, a new section is appended at the end, so reloadData
                    // gives it the colour of that last position.
                    if (!pelSectionAlreadyFetch) {
                        SubscriptionAvailableSection subscriptionAvailableSection = new SubscriptionAvailableSection();
                        subscriptionAvailableSection.setLibelle("Pour préparer un projet");
                        subscriptionAvailableSection.getListProduits().add(pelProduct);
                        products.add(subscriptionAvailableSection);
                    }

                }

                // The rebuild is skipped once the fragment has detached, because it resolves
                // colours through the activity.
                if (getActivity() != null) {
                    reloadData();
                }

            }

            @Override
            public void failure(BREDError bredError) {
                if (loadingView != null) {
                    loadingView.close();
                }


                // On failure the list is not rebuilt and keeps whatever the adapter showed before.
                AlertDialogBuilder.errorDialog(bredError, getActivity());
            }
        });
    }

    /**
     * Shows a picker of the group's members, labelled by complementNom. The chosen index is mapped
     * back to the same position in products, so both lists are built in the same order.
     */
    private void chooseSubscription(SubscriptionAvailableProduct subscriptionProduct) {

        if (subscriptionProduct == null || subscriptionProduct.products == null) {
            return;
        }

        ArrayList<String> list = new ArrayList<>();

        for (SubscriptionAvailableProduct subProduct : subscriptionProduct.products) {
            list.add(subProduct.complementNom);
        }

        PickerDialogFragment pickerDialogFragment = new PickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PickerDialogFragment.KEY_TITLE, "Choisissez votre livret");
        bundle.putStringArrayList(PickerDialogFragment.KEY_DATA, list);
        pickerDialogFragment.setArguments(bundle);

        pickerDialogFragment.setPickerDialogListener(index -> {
            SubscriptionAvailableProduct subProduct = subscriptionProduct.products.get(index);
            launchSubscription(subProduct);
        });

        // The picker is shown on the activity that App reports as current, which must be a
        // FragmentActivity for the cast to succeed.
        pickerDialogFragment.show(((FragmentActivity) App.getCurrentActivity()).getSupportFragmentManager(), "fragment_dialog_picker");
    }

    /**
     * The product is stored in SubscriptionManager and also passed as an intent extra. The extra
     * compiles only because the product type is Serializable or Parcelable.
     */
    private void launchSubscription(SubscriptionAvailableProduct subscriptionProduct){

        if (getActivity() == null) {
            return;
        }

        SubscriptionManager.setCurrentsubscriptionProduct(subscriptionProduct);
        Intent intent = new Intent(getActivity(), GenericSubscriptionActivity.class);
        intent.putExtra(GenericSubscriptionActivity.KEY_EPARGNE_PRODUCT, subscriptionProduct);
        startActivity(intent);
    }

    /**
     * Opens the capital-increase screen only when hasAugmentationCapital is true; otherwise it
     * does nothing.
     */
    private void launchCapitalSubscription(){

        User user = UserManager.getUser();

        if(hasAugmentationCapital()) {
            Intent intent = new Intent(getActivity(), GenericSubscriptionActivity.class);
            intent.putExtra(GenericSubscriptionActivity.KEY_EPARGNE_CAPITAL_2017, true);
            startActivity(intent);
        }
    }

    /**
     * Opens the generic subscription screen in its connect mode, and does nothing once the
     * fragment is detached.
     */
    private void launchBREDConnectSubscription(){

        if (getActivity() == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), GenericSubscriptionActivity.class);
        intent.putExtra(GenericSubscriptionActivity.KEY_BREDCONNECT, true);
        startActivity(intent);
    }

    /**
     * Opens the generic subscription screen in its dedicated PEL mode, used for products whose
     * identifier is "PEL".
     */
    private void launchPELSubscription() {
        if (getActivity() == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), GenericSubscriptionActivity.class);
        intent.putExtra(GenericSubscriptionActivity.KEY_PEL, true);
        startActivity(intent);
    }

    /**
     * Any URL containing "pdf" anywhere, in any case, opens in the document viewer. Example: a
     * link ending in ".PDF" goes to the viewer. Other URLs go to an ACTION_VIEW intent.
     */
    private void showMoreInfo(String url){

        if(url.toLowerCase().contains("pdf")){
            Document.showDocument("En savoir +", url, getFragmentManager());
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Tapping the expanded row collapses it, and tapping any other row expands that row
        // instead, so at most one row is ever expanded. A header can become the selected position,
        // but getItemViewType checks headers first, so a header never expands.
        if (position == subscriptionProductAdapter.getSelectedItem()) {
            subscriptionProductAdapter.setSelectedItem(-1);
        } else {
            subscriptionProductAdapter.setSelectedItem(position);

            if (subscriptionProductListView != null) {
                subscriptionProductListView.smoothScrollToPosition(position);
            }
        }

        adapterView.setSelected(false);
    }

    /**
     * Keeps headers and products in one list and records the header positions in sectionHeader.
     * Its three view types (product, header, expanded product) each use their own layout.
     */
    private class SubscriptionProductAdapter extends BaseAdapter {

        /**
         * Positions are recorded as items are appended, so rows must only ever be appended.
         * Inserting earlier in the list would shift rows away from their header marks.
         */
        private TreeSet<Integer> sectionHeader = new TreeSet<>();
        private ArrayList<Object> mData = new ArrayList<>();
        private LayoutInflater inflater;
        /**
         * -1 means that no row is expanded.
         */
        private int selectedItem = -1;

        public SubscriptionProductAdapter(final Context context) {
            super();
            inflater = LayoutInflater.from(context);
        }

        /**
         * Items and header positions are cleared. The selected index stays, so it may point at a
         * row of the previous list until reset.
         */
        public void clear() {
            mData.clear();
            sectionHeader.clear();
            notifyDataSetChanged();
        }

        public void addSubscriptionProductItems(List<SubscriptionAvailableProduct> items) {
            mData.addAll(items);
            notifyDataSetChanged();
        }

        public void addSubscriptionProductItem(Object subscriptionProduct) {
            mData.add(subscriptionProduct);
            notifyDataSetChanged();
        }

        public void addSectionHeaderItem(final String item) {
            mData.add(item);
            // The header's index is the last position, taken right after the string is appended.
            sectionHeader.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        public int getSelectedItem() {
            return selectedItem;
        }

        public void setSelectedItem(int selectedItem) {
            this.selectedItem = selectedItem;
            notifyDataSetChanged();
        }

        /**
         * Header status takes priority over selection, so a selected header still renders as a
         * header.
         */
        @Override
        public int getItemViewType(int position) {
            if (sectionHeader.contains(position)) {
                return 1;
            } else if (position == selectedItem) {
                return 2;
            }
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // This must equal the number of distinct values getItemViewType returns (0, 1 and 2).
            return 3;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the positions.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            Object item = getItem(position);

            int type = getItemViewType(position);
            // A recycled view is only reused for a row of the same type, so inflating by type is
            // needed only when nothing is recycled.
            if (view == null) {
                if (type == 0) {
                    view = inflater.inflate(R.layout.subscription_product_item, parent, false);
                } else if (type == 1) {
                    view = inflater.inflate(R.layout.subscription_header_item, parent, false);
                } else if (type == 2) {
                    view = inflater.inflate(R.layout.subscription_product_selected_item, parent, false);
                }
            }

            // Header rows show only their title string.
            if (type == 1) {
                if (item instanceof String) {
                    ((TextView) ViewHolder.get(view, R.id.titleTextView)).
                            setText(((String) item));
                }
            } if (type != 1) {

                // Product and expanded-product layouts both provide these four views.
                AppCompatTextView titleTextView = ViewHolder.get(view, R.id.titleTextView);
                AppCompatTextView subtitleTextView = ViewHolder.get(view, R.id.subtitleTextView);
                UrlImageView thumbImageView = ViewHolder.get(view, R.id.thumbImageView);
                View bottomBorder = ViewHolder.get(view, R.id.border);

                if (item instanceof SubscriptionAvailableProduct) {

                    SubscriptionAvailableProduct subscriptionProduct = (SubscriptionAvailableProduct) item;

                    titleTextView.setText(subscriptionProduct.libelle);

                    // Config turns the relative imgSmall path into the full thumbnail URL.
                    String imageUrl = Config.getSubscriptionThumbURL(subscriptionProduct.imgSmall);

                    titleTextView.setTextColor(subscriptionProduct.color);
                    bottomBorder.setBackgroundColor(subscriptionProduct.color);

                    String text = "";

                    if (subscriptionProduct.textArray != null) {
                        for (int i = 0; i < subscriptionProduct.textArray.size(); i++) {
                            // Each non-null line gets a trailing newline and null lines are
                            // skipped. Example: ["a", null, "b"] gives "a\nb\n".
                            text = text + (subscriptionProduct.textArray.get(i) != null ? subscriptionProduct.textArray.get(i) + "\n" : "");
                        }
                    }

                    subtitleTextView.setText(text);

                    // The drawable is cleared before the new URL is set, so a recycled row does
                    // not keep the previous row's picture. A malformed URL leaves the thumbnail
                    // empty.
                    try {
                        thumbImageView.setImageDrawable(null);
                        thumbImageView.setImageURL(new URL(imageUrl));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    if (type == 2) {

                        TextView descriptionTextView = ViewHolder.get(view, R.id.descriptionTextView);
                        descriptionTextView.setVisibility(View.GONE);
                        AppCompatButton moreInfoButton = ViewHolder.get(view, R.id.moreInfoButton);
                        // The product link is relative and is joined to the base URL.
                        moreInfoButton.setOnClickListener(v -> showMoreInfo(Config.BRED_PROD_BASE_URL + subscriptionProduct.link));

                        AppCompatButton subscriptionCTA = ViewHolder.get(view, R.id.subscriptionButton);
                        // The user's PEL flags are read when the button is tapped. In every
                        // branch, a grouped product opens the picker. A product whose identifier
                        // is "PEL" opens the dedicated PEL screen, except when
                        // activationSouscriptionPELNOE is set, where it goes through the generic
                        // launcher.
                        subscriptionCTA.setOnClickListener(v -> {
                            User user = UserManager.getUser();
                            if (user.activationSouscriptionPELNOE) {
                                if (subscriptionProduct.tagMultiProduit != null && !"".equalsIgnoreCase(subscriptionProduct.tagMultiProduit)) {
                                    chooseSubscription((SubscriptionAvailableProduct) item);
                                } else {
                                    launchSubscription((SubscriptionAvailableProduct) item);
                                }
                            } else if (user.activationSouscriptionPELNonNoe) {
                                if (subscriptionProduct.tagMultiProduit != null && !"".equalsIgnoreCase(subscriptionProduct.tagMultiProduit)) {
                                    chooseSubscription((SubscriptionAvailableProduct) item);
                                } else if ("PEL".equalsIgnoreCase(subscriptionProduct.identifiantFonctionnel)) {
                                    launchPELSubscription();
                                } else {
                                    launchSubscription((SubscriptionAvailableProduct) item);
                                }
                            } else {
                                if (subscriptionProduct.tagMultiProduit != null && !"".equalsIgnoreCase(subscriptionProduct.tagMultiProduit)) {
                                    chooseSubscription((SubscriptionAvailableProduct) item);
                                } else if ("PEL".equalsIgnoreCase(subscriptionProduct.identifiantFonctionnel)) {
                                    launchPELSubscription();
                                } else {
                                    launchSubscription((SubscriptionAvailableProduct) item);
                                }
                            }
                        });
                    }
                } else if (item instanceof SubscriptionItem) {

                    SubscriptionItem subscriptionItem = (SubscriptionItem) item;
                    titleTextView.setText(subscriptionItem.title);
                    // Unlike product colours, which are already colour ints, the colour of these
                    // items is a resource id and has to be resolved.
                    titleTextView.setTextColor(ContextCompat.getColor(getActivity(), subscriptionItem.color));
                    bottomBorder.setBackgroundColor(ContextCompat.getColor(getActivity(), subscriptionItem.color));

                    // A subtitle takes the subtitle line. The description fills that line only
                    // when there is no subtitle.
                    if (subscriptionItem.subtitle != null) {
                        subtitleTextView.setText(subscriptionItem.subtitle);
                        subtitleTextView.setVisibility(View.VISIBLE);
                    }

                    if (subscriptionItem.subtitle == null && subscriptionItem.description != null) {
                        subtitleTextView.setText(subscriptionItem.description);
                    }

                    // An imgId of 0 means the item has no image resource.
                    if (subscriptionItem.imgId != 0) {
                        thumbImageView.setImageResource(subscriptionItem.imgId);
                    }

                    if (type == 2) {

                        TextView descriptionTextView = ViewHolder.get(view, R.id.descriptionTextView);
                        if (subscriptionItem.subtitle != null) {
                            subtitleTextView.setText(subscriptionItem.subtitle);
                            subtitleTextView.setVisibility(View.VISIBLE);
                        }

                        if (subscriptionItem.subtitle == null && subscriptionItem.description != null) {
                            subtitleTextView.setText(subscriptionItem.description);
                        }

                        // In the expanded row, the description gets its own field only when a
                        // subtitle occupies the subtitle line. That field is hidden when there is
                        // no description.
                        if (subscriptionItem.subtitle != null && subscriptionItem.description != null) {
                            descriptionTextView.setText(subscriptionItem.description);
                        }

                        if (subscriptionItem.description == null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }

                        AppCompatButton moreInfoButton = ViewHolder.get(view, R.id.moreInfoButton);
                        moreInfoButton.setOnClickListener(v -> showMoreInfo(subscriptionItem.detailsUrl));

                        AppCompatButton subscriptionCTA = ViewHolder.get(view, R.id.subscriptionButton);
                        subscriptionCTA.setOnClickListener(v -> {
                            // Ids -4 and -3 launch the connect and capital screens. Ids -2 and -1
                            // switch MainActivity's menu selection to the safe and e-invoice
                            // entries. Any other id does nothing.
                            switch (subscriptionItem.id) {
                                case -4:
                                    launchBREDConnectSubscription();
                                    break;
                                case -3:
                                    launchCapitalSubscription();
                                    break;
                                case -2:
                                    MainActivity.thisRef.setSelectedItem(MenuItemKey.SAFE_BANK);
                                    break;
                                case -1:
                                    MainActivity.thisRef.setSelectedItem(MenuItemKey.SAFE_E_FACTURE);
                                    break;
                            }
                        });
                    }
                }
            }

            return view;
        }

    }
}
