/*
 * Shows one partner service as a scrolling detail page, with a floating action button that either
 * routes to another screen or opens a form in a bottom sheet. On creation, three requests run in a
 * chain: the service fields, the partner descriptions, then the service offers. Their results
 * become one mixed list for ImmoAdapter, while the fields also feed the header title, header
 * image, button label and footers. The button's click routes by its link or fetches form metadata
 * for showForm. showForm builds input views into responseList, and its validate button later reads
 * that list back into request maps.
 */
package fr.galsavio.fr.immo;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMImmoManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.immo.model.ImmoButton;
import fr.galsavio.fr.immo.model.ImmoField;
import fr.galsavio.fr.immo.model.ImmoFormInfos;
import fr.galsavio.fr.immo.model.ImmoMentionLegal;
import fr.galsavio.fr.immo.model.ImmoOffer;
import fr.galsavio.fr.immo.model.ImmoPartnerCompany;
import fr.galsavio.fr.immo.model.ImmoPartnerCompanyOffer;
import fr.galsavio.fr.immo.model.ImmoPartnerDescription;
import fr.galsavio.fr.immo.model.ImmoPartnerDescriptionItem;
import fr.galsavio.fr.immo.model.ImmoPartnerLegal;
import fr.galsavio.fr.immo.model.ImmoPartnerService;
import fr.galsavio.fr.immo.model.ImmoResponse;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoButton;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoDescriptionItem;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoDescriptionSliderItem;
import fr.galsavio.fr.ui.activities.AdvisorMeetingActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.BredAppCompatButton;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Anim;
import fr.galsavio.fr.utils.BREDFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

/**
 * Fragment whose arguments are read in onCreate before onCreateView uses serviceCode to build the
 * adapter and the request chain. The fields from loadingView to header are bound in onCreateView.
 * The fields after mImmoPartnerService are rebuilt or overwritten by showForm and its listeners.
 * They are shared across every form opened from the same fragment instance.
 */
public class ImmoDetailFragment extends BREDFragment {

    private LoadingView loadingView;
    private RecyclerView recyclerView;
    private ImmoAdapter adapter;
    private AppCompatButton mImmoButton;
    private BredAppCompatButton backButton;
    private AppCompatTextView title;
    private ImageView header;
    /**
     * Company passed in through the arguments bundle. It can be null, because bindImmoButton
     * creates this fragment with a null company, so every use of it is null-guarded or sits inside
     * a branch that already checked it.
     */
    private ImmoPartnerCompany mImmoPartnerCompany;
    /**
     * Set by the first request in onCreateView. Every field getter below reads it, so their
     * results are meaningful only after that request has succeeded.
     */
    private ImmoPartnerService mImmoPartnerService;
    private String serviceCode;
    /**
     * Input views of the form currently shown, in build order: offer radio group, user and company
     * fields, then property fields. The validate button walks this list to collect values, so each
     * entry must carry its ImmoField as a tag, except the radio group.
     */
    private ArrayList<Object> responseList = new ArrayList<>();
    /**
     * Offer radio buttons of the current form. Their ids are list indexes, which lets the validate
     * step match the checked id back to the offer stored in the button's tag.
     */
    private ArrayList<RadioButton> offersRadioButton = new ArrayList<>();
    /**
     * Single calendar shared by every date picker of every form. Picking a date in one field moves
     * the starting date of all the other pickers to that day.
     */
    private Calendar myCalendar = Calendar.getInstance();
    /**
     * Offer code sent when the user has not picked an offer from a radio group. showForm sets it
     * to the first trial offer when the form does not ask for both user and company data.
     */
    private String firstCodeOffer = null;
    /**
     * Set by the "same address" radio group. When true, the property fields are collected on
     * submit. When false and all three attribute groups exist, the company address is copied into
     * the property data instead.
     */
    private boolean isComplementaryInfosDisplay = false;

    /**
     * Builds the fragment with its two arguments under the keys "serviceCode" and
     * "ImmoPartnerCompany", which onCreate reads back. The company is stored as a Serializable and
     * may be null, and it is logged before being stored.
     */
    public static ImmoDetailFragment newInstance(String serviceCode, ImmoPartnerCompany immoPartnerCompany) {
        Bundle args = new Bundle();
        args.putString("serviceCode", serviceCode);
        Log.e("ImmoPartnerCompany", "ImmoDetailFragment immoPartnerCompany : " + immoPartnerCompany);
        args.putSerializable("ImmoPartnerCompany", immoPartnerCompany);
        ImmoDetailFragment fragment = new ImmoDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are absent if the fragment was created without newInstance. In that case
        // serviceCode and the company stay null, and the adapter and requests receive a null code.
        Bundle extras = this.getArguments();
        if (extras != null) {
            serviceCode = extras.getString("serviceCode");
            mImmoPartnerCompany = (ImmoPartnerCompany) extras.getSerializable("ImmoPartnerCompany");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The view holders keep their countdown timers in static fields, so a timer would outlive
        // this view and keep ticking. Each one is cancelled and then cleared, so a later null
        // check sees that no timer is running.
        if(ViewHolderImmoDescriptionSliderItem.countDownTimer != null) {
            ViewHolderImmoDescriptionSliderItem.countDownTimer.cancel();
            ViewHolderImmoDescriptionSliderItem.countDownTimer = null;
        }

        if(ViewHolderImmoDescriptionItem.countDownTimer != null) {
            ViewHolderImmoDescriptionItem.countDownTimer.cancel();
            ViewHolderImmoDescriptionItem.countDownTimer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {

        // Binds the header, title, action button and back button from the detail layout. The
        // button starts without a tag, so the scroll listener leaves it alone until a button title
        // has been loaded.
        View view = inflater.inflate(R.layout.fragment_immo_detail, container, false);
        loadingView = view.findViewById(R.id.loadingViewDetail);
        header = view.findViewById(R.id.header);
        title = view.findViewById(R.id.title);
        mImmoButton = view.findViewById(R.id.immoButton);
        backButton = view.findViewById(R.id.backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to the host activity's back handling, which pops this fragment when it
                // was added to the back stack.
                getActivity().onBackPressed();
            }
        });

        recyclerView = view.findViewById(R.id.recyclerview);
        // The list is vertical and not reversed. Stable ids must be switched on before setAdapter,
        // because RecyclerView refuses the change once the adapter has observers.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter = new ImmoAdapter(getActivity(), serviceCode);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        // The button tag is set only when the service has a button title. Untagged buttons never
        // fade. Once a scroll settles at the top (the list cannot scroll up, direction -1), the
        // button fades out. Anywhere lower, it fades back in.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //masquer ou afficher le bouton immoButton
                if (mImmoButton.getTag() != null) {
                    if (!recyclerView.canScrollVertically(-1)) {
                        displayButton(false); // top of screen
                    } else {
                        displayButton(true);
                    }
                }
            }
        });

        // The spinner runs until one of the callbacks below ends the chain. Each terminal path,
        // whether success or failure, calls stop, including the no-user branch at the end.
        loadingView.start();

        // Without a logged-in user no request is sent. The spinner stops and the page stays empty
        // apart from its static views.
        final User user = UserManager.getUser();
        if (user != null) {
            ArrayList<String> servicesCodes = new ArrayList<>();
            servicesCodes.add(serviceCode);
            
            // The three requests are nested so each one starts only after the previous one
            // succeeds. Any failure stops the spinner and shows the error dialog, and the adapter
            // then never receives data.
            ImmoManager.getServicesFields(user.id, servicesCodes, new Callback<ImmoPartnerService>() {
                @Override
                public void success(ImmoPartnerService immoPartnerService) {

                    // Kept on the fragment so the getters can read it here and later from the
                    // button and form code.
                    mImmoPartnerService = immoPartnerService;

                    ImmoManager.getPartnersDescription(user.id, serviceCode, new Callback<ArrayList<ImmoPartnerDescription>>() {
                        @Override
                        public void success(final ArrayList<ImmoPartnerDescription> immoPartnerDescriptions) {

                            ImmoManager.getPartnersServiceOffer(serviceCode, new Callback<ArrayList<ImmoOffer>>() {

                                @Override
                                public void success(final ArrayList<ImmoOffer> immoOffers) {

                                    // Gives the whole offer list to the first item typed "feature"
                                    // in each description, compared without case. The break limits
                                    // this to one item per description. Descriptions with a null
                                    // item list are skipped.
                                    for (ImmoPartnerDescription immoPartnerDescription : immoPartnerDescriptions) {
                                        if (immoPartnerDescription.descriptions != null) {
                                            for (final ImmoPartnerDescriptionItem immoPartnerDescriptionItem : immoPartnerDescription.descriptions) {
                                                if (immoPartnerDescriptionItem.type != null && immoPartnerDescriptionItem.type.equalsIgnoreCase("feature")) {
                                                    immoPartnerDescriptionItem.offers = immoOffers;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Final order of rows: the optional button row at index 0,
                                    // then every description, then the text footer, then the
                                    // footer, then any matching partner legal entry.
                                    final ArrayList<Object> allResponses = new ArrayList<>();
                                    allResponses.addAll(immoPartnerDescriptions);

                                    // External providers ("external" or "external_phone") get the
                                    // company's titleLabel, a space, and the header title. Other
                                    // providers get only the header title. When the company is
                                    // null, the title keeps its layout text.
                                    if(mImmoPartnerCompany != null && mImmoPartnerCompany.serviceProvider != null && (mImmoPartnerCompany.serviceProvider.equalsIgnoreCase("external_phone") || mImmoPartnerCompany.serviceProvider.equalsIgnoreCase("external"))) {
                                        if(mImmoPartnerCompany != null && title != null) {
                                            String titreHeader = mImmoPartnerCompany.titleLabel+" "+getTitleHeader();
                                            title.setText(titreHeader);
                                        }
                                    } else if(mImmoPartnerCompany != null && title != null) {
                                        title.setText(getTitleHeader());
                                    }

                                    // The header image is fetched only when the field is
                                    // non-empty. The unbraced getActivity check guards just the
                                    // fetch call. A failed or null download leaves the layout's
                                    // header image in place.
                                    if(getBGHeader() != null && !getBGHeader().isEmpty()) {
                                        if(getActivity() != null)
                                        ImmoManager.getIcon(getBGHeader(), new Callback<Bitmap>() {
                                            @Override
                                            public void success(Bitmap result) {
                                                if(result != null) {
                                                    header.setImageBitmap(result);
                                                }
                                            }

                                            @Override
                                            public void failure(BREDError error) {

                                            }
                                        });
                                    }

                                    // The button row exists only when the service defines a button
                                    // title. The same ImmoButton becomes the floating button's tag
                                    // and click model, and is also inserted as a list row. The
                                    // floating button and the row therefore share one object.
                                    if(getButtonTitle() != null && !getButtonTitle().isEmpty()) {
                                        ImmoButton immoButton = new ImmoButton();

                                        immoButton.serviceCode = serviceCode;
                                        immoButton.immoPartnerCompany = mImmoPartnerCompany;
                                        immoButton.immoPartnerService = mImmoPartnerService;
                                        //On recup le titre de la partner compagny
                                        immoButton.titlePopup = mImmoPartnerCompany != null ? mImmoPartnerCompany.label : null;

                                        /**
                                         * phoneNumber uniquement sur JeChangeInternet
                                         */

                                        if(serviceCode.equalsIgnoreCase("jechangeinternet")) {
                                            // The contact number is attached only for the
                                            // "jechangeinternet" code, compared without case. An
                                            // empty value is turned into null so later code can
                                            // test for absence with a null check alone.
                                            immoButton.phoneNumber = getPhoneNumber().isEmpty()? null: getPhoneNumber();
                                        }

                                        immoButton.descriptions = immoPartnerDescriptions;

                                        // The link decides how bindImmoButton routes a click.
                                        // Without it the button opens the form instead.
                                        if(mImmoPartnerCompany != null && mImmoPartnerCompany.serviceLink != null) {
                                            immoButton.serviceLink = mImmoPartnerCompany.serviceLink;
                                        }

                                        immoButton.title = getButtonTitle();
                                        mImmoButton.setTag(immoButton);
                                        bindImmoButton(immoButton);

                                        // Inserted at the front so the button row comes before the
                                        // descriptions already in the list.
                                        allResponses.add(0, immoButton);
                                    }

                                    // Each non-empty footer text becomes its own legal mention
                                    // row, with the over-text footer placed before the plain
                                    // footer.
                                    if(getTextFooter() != null && !getTextFooter().isEmpty()) {
                                        ImmoMentionLegal immoMentionLegal = new ImmoMentionLegal(getTextFooter());
                                        allResponses.add(immoMentionLegal);
                                    }

                                    if(getFooter() != null && !getFooter().isEmpty()) {
                                        ImmoMentionLegal immoMentionLegal = new ImmoMentionLegal(getFooter());
                                        allResponses.add(immoMentionLegal);
                                    }

                                    // External providers also fetch the partner legal mentions.
                                    // Only the first entry whose serviceCode equals the company's,
                                    // ignoring case, is linked to the company and service,
                                    // appended, and pushed to the adapter. With no match, the list
                                    // stays as it was pushed further down.
                                    if (mImmoPartnerCompany != null && mImmoPartnerCompany.serviceProvider != null && (mImmoPartnerCompany.serviceProvider.equalsIgnoreCase("external") || mImmoPartnerCompany.serviceProvider.equalsIgnoreCase("external_phone"))) {
                                        ImmoManager.getPartnersMentionLegal(user.id, new Callback<ArrayList<ImmoPartnerLegal>>() {
                                            @Override
                                            public void success(ArrayList<ImmoPartnerLegal> result) {
                                                loadingView.stop();
                                                if(result != null) {
                                                    for(ImmoPartnerLegal immoPartnerLegal: result) {
                                                        if(mImmoPartnerCompany.serviceCode.equalsIgnoreCase(immoPartnerLegal.serviceCode)) {
                                                            immoPartnerLegal.immoPartnerCompany = mImmoPartnerCompany;
                                                            immoPartnerLegal.immoPartnerService = mImmoPartnerService;

                                                            Log.e("IMMO_DETAIL", "SERVICECODE  " + mImmoPartnerCompany.serviceCode);
                                                            Log.e("IMMO_DETAIL", "SERVICECODE  " + mImmoPartnerCompany.serviceCode);
                                                            allResponses.add(immoPartnerLegal);

                                                            // The same allResponses object was already given to
                                                            // the adapter below. Calling setDataDetail again
                                                            // lets the adapter pick up the legal row appended
                                                            // after that first push.
                                                            adapter.setDataDetail(allResponses);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void failure(BREDError error) {
                                                // On failure, the rows gathered so far are pushed
                                                // again without a legal entry.
                                                loadingView.stop();
                                                adapter.setDataDetail(allResponses);
                                            }
                                        });
                                    } else {
                                        // Non-external providers need no further request, so the
                                        // spinner stops as soon as the rows are ready.
                                        loadingView.stop();
                                    }

                                    // Runs synchronously after the legal request is started, so
                                    // the page shows its rows at once. For external providers, the
                                    // legal callback may push the same list again with one more
                                    // row.
                                    adapter.setDataDetail(allResponses);
                                }

                                @Override
                                public void failure(BREDError error) {
                                    loadingView.stop();
                                    AlertDialogBuilder.errorDialog(error, getActivity());
                                }
                            });
                        }

                        @Override
                        public void failure(BREDError error) {
                            loadingView.stop();
                            AlertDialogBuilder.errorDialog(error, getActivity());
                        }
                    });
                }

                @Override
                public void failure(BREDError error) {
                    loadingView.stop();
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            });
        } else {
            loadingView.stop();
        }

        return view;
    }

    /**
     * Text of the floating button and of its list row. An empty or null value means no button is
     * built. Like the getters below, it looks up a field by name in mImmoPartnerService for the
     * current serviceCode.
     */
    public String getButtonTitle() {
        return ImmoUtils.getField(mImmoPartnerService, "SoluOverBtnActionMobile", serviceCode);
    }

    /**
     * Plain footer text, shown as the last legal mention row when non-empty.
     */
    public String getFooter() {
        return ImmoUtils.getField(mImmoPartnerService, "SoluFooterText", serviceCode);
    }

    /**
     * Contact phone, read only for the "jechangeinternet" service and carried on the button for
     * web sheets.
     */
    public String getPhoneNumber() {
        return ImmoUtils.getField(mImmoPartnerService, "ServiceTelContact", serviceCode);
    }

    /**
     * Image reference fetched by ImmoManager.getIcon and drawn into the header when non-empty.
     */
    public String getBGHeader() {
        return ImmoUtils.getField(mImmoPartnerService, "SoluTitleImg", serviceCode);
    }

    /**
     * Header title, shown alone or after the company's titleLabel for external providers.
     */
    public String getTitleHeader() {
        return ImmoUtils.getField(mImmoPartnerService, "SoluTitleLabelMobile", serviceCode);
    }

    /**
     * Footer text shown as the first legal mention row, before the plain footer.
     */
    public String getTextFooter() {
        return ImmoUtils.getField(mImmoPartnerService, "SoluOverTextFooter", serviceCode);
    }

    /**
     * Binds one ImmoButton to the floating button: its title becomes the text, and a click routes
     * either by serviceLink or to the form. Nothing is bound when the button is null, so an
     * earlier listener stays in place.
     */
    public void bindImmoButton(final ImmoButton immoButton) {
        if(immoButton != null) {
            mImmoButton.setText(immoButton.title);

            mImmoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A link starting the route is tagged through ImmoUtils.tagByLink, but only
                    // when it contains "http". Other links, such as "tel:" ones, are routed
                    // without that tag.
                    if(immoButton.serviceLink != null) {
                        if(immoButton.serviceLink.contains("http")) {
                            ImmoUtils.tagByLink(immoButton.serviceLink);
                        }

                        if(immoButton.serviceLink != null) {
                            // Markers are tested in a fixed order: simulator, meeting booking, new
                            // mail, agenda, phone, then a generic web sheet. A link matching two
                            // markers takes the first. For example, a link containing both
                            // "/simulateur-pret" and "tel:" opens the simulator.
                            if(immoButton.serviceLink.contains("/simulateur-pret")) {//appel simu
                                Log.e("bsdWeb", "bsdWeb ---> immodetail 1");
                                // The simulator opens at a fixed page with its own title, whatever
                                // else the matched link contains.
                                ImmoUtils.bsdWeb(getActivity(), "https://loan-simulator.example/credit/opp/enter", "Simulateur de prêt");
                            } else if(immoButton.serviceLink.contains("/rendezvous/creation/PRIMMO")) {
                                // A meeting booking is launched with "PRIMMO" preselected instead
                                // of opening the link.
                                AdvisorMeetingActivity.launchWithPreselection(getActivity(), "PRIMMO");
                            } else if(immoButton.serviceLink.contains("mailbox/nouveau")) {
                                // The main activity is reached through its static reference. When
                                // that reference is null, the click does nothing.
                                MainActivity activity = MainActivity.thisRef;
                                if(activity != null) {
                                    activity.setSelectedItem(MenuItemKey.MAIL_NEW);
                                }
                            } else if(immoButton.serviceLink.contains("/servicesimmo/agenda-immo")) {
                                // The agenda screen replaces this fragment in content_frame and
                                // goes onto the back stack, so back returns here. The state-loss
                                // commit lets the transaction run even after the activity has
                                // saved its state.
                                if(getActivity() != null) {
                                    ImmoAgendaFragment immoAgendaFragment = new ImmoAgendaFragment();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.addToBackStack("immoAgendaFragment");
                                    fragmentTransaction.replace(R.id.content_frame, immoAgendaFragment);
                                    fragmentTransaction.commitAllowingStateLoss();
                                }
                            } else if(immoButton.serviceLink.toLowerCase().contains("tel:")) {
                                if(immoButton != null) {
                                     // A CRM tag with code 0 is posted for the service before the
                                     // dialer opens.
                                     CRMImmoManager.postImmoTag(0, immoButton.serviceCode);
                                }
                                String phone = ImmoUtils.extractPhoneNumber(immoButton.serviceLink);
                                try {
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                                    getActivity().startActivity(intent);
                                } catch(Exception exception) {
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                                }
                            }

                            else {
                                Log.e("bsdWeb", "bsdWeb ---> immodetail 2");
                                // Any other link opens in a web sheet with the popup title and
                                // phone. The button itself is passed along only when its company
                                // has a serviceProvider, otherwise null is passed.
                                ImmoUtils.bsdWeb(getActivity(), immoButton.serviceLink, immoButton.titlePopup, immoButton.phoneNumber, immoButton.immoPartnerCompany != null && immoButton.immoPartnerCompany.serviceProvider != null? immoButton: null);
                            }
                        } else if (getActivity() != null) {
                            // Opens a new detail page for the same service code, with no company,
                            // and puts it on the back stack.
                            ImmoDetailFragment immoDetailFragment = ImmoDetailFragment.newInstance(immoButton.serviceCode, null);
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.addToBackStack("ImmoDetailFragment");
                            fragmentTransaction.replace(R.id.content_frame, immoDetailFragment);
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                    }
                    // Pas de lien : affichage du formulaire
                    else {
                        // With no link, the form metadata is fetched for the logged-in user and
                        // shown in a bottom sheet. Without a user the click does nothing. The
                        // spinner calls are null-guarded because this callback can run after the
                        // view is gone.
                        final User user = UserManager.getUser();
                        if (user != null) {
                            if(loadingView != null) {
                                loadingView.start();
                            }

                            ImmoManager.getFormInfos(user.id, immoButton.serviceCode, new Callback<ImmoFormInfos>() {
                                @Override
                                public void success(ImmoFormInfos result) {
                                    if(loadingView != null) {
                                        loadingView.stop();
                                    }
                                    showForm(result, immoButton);
                                }

                                @Override
                                public void failure(BREDError error) {
                                    if(loadingView != null) {
                                        loadingView.stop();
                                    }
                                    AlertDialogBuilder.errorDialog(error, getActivity());
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds and shows the bottom-sheet form for one service. Its input views are gathered in
     * responseList, and the validate listener reads them back in the same order to build the three
     * request maps.
     */
    public void showForm(final ImmoFormInfos form, final ImmoButton immoButton) {//Afficher le formulaire

        if(immoButton != null) {
            // Posts CRM tag 4 for the service each time a form opens.
            CRMImmoManager.postImmoTag(4, immoButton.serviceCode);
        }

        final FragmentActivity mContext = getActivity();
        if (mContext != null) {
            // A fresh list for every form, so views from a previously opened sheet are never read
            // by this one's validate button.
            responseList = new ArrayList<>();
            final BottomSheetDialog BSDForm = new BottomSheetDialog(mContext);
            BSDForm.setContentView(R.layout.immo_bottom_dialog_form);
            // Tapping outside cancels the sheet without posting the close tag. That tag is posted
            // only by the close button.
            BSDForm.setCanceledOnTouchOutside(true);

            LinearLayout containerForm = BSDForm.findViewById(R.id.containerForm);
            final LoadingView immoLoading = BSDForm.findViewById(R.id.immoLoading);
            Button bsdValidButton = BSDForm.findViewById(R.id.bsdValidButton);
            Button bsdCloseButton = BSDForm.findViewById(R.id.closeButton);

            bsdCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(immoButton != null) {
                        // The close button posts CRM tag 2 before cancelling the sheet.
                        CRMImmoManager.postImmoTag(2, immoButton.serviceCode);
                    }
                    BSDForm.cancel();
                }
            });

            // Without metadata or fields, the sheet still opens with its close and validate
            // buttons but no inputs.
            if (form != null && form.fields != null) {

                // Whether any field belongs to the "user" and "company" models decides the layout.
                // With both, the sheet shows an offer choice and a "same address" section holding
                // the property fields. Otherwise every typed field is listed flat and the trial
                // offer is used.
                boolean hasUserTag = ViewHolderImmoButton.hasModelAttribute(form.fields, "user");
                boolean hasCompanyTag = ViewHolderImmoButton.hasModelAttribute(form.fields, "company");

                if (hasUserTag && hasCompanyTag) {
                    //afficher a ma demande concerne
                    offersRadioButton = new ArrayList<>();

                    // Each company offer becomes a radio button whose id is its index (three
                    // offers give ids 0, 1, 2) and whose tag is the offer. Only the group goes
                    // into responseList. The validate step uses offersRadioButton to turn the
                    // checked id back into an offer code.
                    if (immoButton.immoPartnerCompany != null && immoButton.immoPartnerCompany.offers != null) {

                        View immoFormTextItem = View.inflate(mContext, R.layout.immo_form_title_item, null);
                        AppCompatTextView leftTitleTextView = immoFormTextItem.findViewById(R.id.leftTitle);
                        leftTitleTextView.setText("Ma demande concerne");

                        containerForm.addView(immoFormTextItem);

                        View itemView = View.inflate(mContext, R.layout.immo_form_radiogroup_item, null);
                        RadioGroup radioGroup = itemView.findViewById(R.id.radioGroupImmo);

                        int index = 0;
                        for (ImmoPartnerCompanyOffer offer : immoButton.immoPartnerCompany.offers) {
                            final View view = View.inflate(mContext, R.layout.immo_form_radiobutton_item, null);

                            RadioButton radioButton = view.findViewById(R.id.radioButtonImmo);
                            radioButton.setId(index);
                            radioButton.setText(offer.description);
                            radioButton.setTag(offer);

                            offersRadioButton.add(radioButton);

                            radioGroup.addView(view);

                            index++;
                        }
                        responseList.add(radioGroup);
                        containerForm.addView(radioGroup);
                    }
                } else {
                    // Without both models no offer is asked for, so the first trial offer's code
                    // is kept as the fallback for submission. When no offer is a trial, the
                    // previous value stays.
                    if (immoButton.immoPartnerCompany != null && immoButton.immoPartnerCompany.offers != null) {
                        for (ImmoPartnerCompanyOffer offer : immoButton.immoPartnerCompany.offers) {
                            if (offer.trial) {
                                firstCodeOffer = offer.offerCode;
                                break;
                            }
                        }
                    }
                }

                // The prefill switch starts off. Turning it on copies the user's names and the
                // company's zip, city, address, country and corporate name into the matching text
                // fields. Turning it off blanks those same seven fields. Date and list views are
                // untouched, and only entries that are AppCompatEditText instances take part.
                if (hasUserTag) {
                    View immoCheckBoxItem = View.inflate(mContext, R.layout.immo_form_preremplir_checkbox_item, null);
                    final SwitchCompat switchButton = immoCheckBoxItem.findViewById(R.id.switchButton);
                    switchButton.setChecked(false);
                    switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            if(isChecked) {
                                for (Object objectView : responseList) {

                                    if (objectView instanceof AppCompatEditText) {
                                        final AppCompatEditText editText = (AppCompatEditText) objectView;
                                        final ImmoField immoField = (ImmoField) editText.getTag();

                                        // Attributes are compared whole and without case, so only
                                        // exactly "user.firstname" and its siblings are filled.
                                        // Fields with any other attribute keep what the user
                                        // typed.
                                        if (immoField.modelAttribute.equalsIgnoreCase("user.firstname")) {
                                            editText.setText(form.user.firstname);
                                        }

                                        if (immoField.modelAttribute.equalsIgnoreCase("user.lastname")) {
                                            editText.setText(form.user.lastname);
                                        }

                                        if (immoField.modelAttribute.equalsIgnoreCase("company.zip")) {
                                            editText.setText(form.company.zip);
                                        }

                                        if (immoField.modelAttribute.equalsIgnoreCase("company.city")) {
                                            editText.setText(form.company.city);
                                        }

                                        if (immoField.modelAttribute.equalsIgnoreCase("company.address")) {
                                            editText.setText(form.company.address);
                                        }

                                        if (immoField.modelAttribute.equalsIgnoreCase("company.country")) {
                                            editText.setText(form.company.country);
                                        }

                                        if (immoField.modelAttribute.equalsIgnoreCase("company.corporateName")) {
                                            editText.setText(form.company.corporateName);
                                        }
                                    }
                                }
                            } else {
                                for (Object objectView : responseList) {

                                    if (objectView instanceof AppCompatEditText) {
                                        final AppCompatEditText editText = (AppCompatEditText) objectView;
                                        final ImmoField immoField = (ImmoField) editText.getTag();

                                        if (immoField.modelAttribute.equalsIgnoreCase("user.firstname") ||
                                                immoField.modelAttribute.equalsIgnoreCase("user.lastname") ||
                                                immoField.modelAttribute.equalsIgnoreCase("company.zip") ||
                                                immoField.modelAttribute.equalsIgnoreCase("company.city") ||
                                                immoField.modelAttribute.equalsIgnoreCase("company.address") ||
                                                immoField.modelAttribute.equalsIgnoreCase("company.country") ||
                                                immoField.modelAttribute.equalsIgnoreCase("company.corporateName")) {

                                            editText.setText("");
                                        }
                                    }
                                }
                            }
                        }
                    });

                    containerForm.addView(immoCheckBoxItem);
                }

                // Sorts the field list in place, so views are built in comparator order. The same
                // reordered list is later sent with the form.
                Collections.sort(form.fields, new ViewHolderImmoButton.ImmoFieldComparator());

                for (final ImmoField field : form.fields) {

                    // Fields with no type produce no view and no response entry.
                    if(field.type != null) {

                        // With both models present, only "company." and "user." fields are built
                        // here, and property fields wait for the address section below. The
                        // repeated tag check inside is always true at that point.
                        if (hasUserTag && hasCompanyTag) {

                            if (hasUserTag && hasCompanyTag && (ViewHolderImmoButton.isModelAttribute(field, "company.") || ViewHolderImmoButton.isModelAttribute(field, "user."))) {

                                // Three kinds of input: "list" becomes a popup selector, "date" a
                                // date picker, and any other type a text field. Types are compared
                                // without case.
                                if (field.type.equalsIgnoreCase("list")) {//IS COMBO
                                    final View immoComboItem = View.inflate(mContext, R.layout.immo_form_combo_item, null);
                                    AppCompatTextView title = immoComboItem.findViewById(R.id.title);
                                    final AppCompatTextView selectionButton = immoComboItem.findViewById(R.id.date);
                                    if (field.label != null) {
                                        title.setText(field.label);
                                    }

                                    // A selection stores the chosen value on the field and only
                                    // then tags the selector with the field. An untouched selector
                                    // has no ImmoField tag, so the validate loop skips it and its
                                    // required check.
                                    if (field.values != null) {
                                        ArrayAdapter arrayAdapter = new ArrayAdapter(mContext, R.layout.item_meeting_motivation, field.values);
                                        final ListPopupWindow listPopup = new ListPopupWindow(mContext, null, R.attr.listPopupWindowStyle);
                                        listPopup.setAdapter(arrayAdapter);
                                        listPopup.setAnchorView(selectionButton);
                                        listPopup.setModal(true);
                                        listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                // The selector shows the chosen entry's label, while
                                                // valueSelected keeps the whole entry, whose value
                                                // is what property lists send.
                                                selectionButton.setText("" + field.values.get(position).label);
                                                field.valueSelected = field.values.get(position);

                                                selectionButton.setTag(field);
                                                listPopup.dismiss();
                                            }
                                        });
                                        selectionButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (listPopup != null) {
                                                    listPopup.show();
                                                }
                                            }
                                        });
                                    }
                                    // The selector joins responseList even when the field has no
                                    // values. It then shows no popup and is never tagged.
                                    responseList.add(selectionButton);
                                    containerForm.addView(immoComboItem);
                                } else if (field.type.equalsIgnoreCase("date")) {//IS DATE
                                    final View immoDateItem = View.inflate(mContext, R.layout.immo_form_datepicker_item, null);
                                    final AppCompatTextView title = immoDateItem.findViewById(R.id.title);
                                    final AppCompatTextView date = immoDateItem.findViewById(R.id.date);
                                    final LoadingView loadingView = immoDateItem.findViewById(R.id.loadingView);
                                    // Required fields get a trailing "*" after their label.
                                    title.setText("" + field.label + (field.required ? "*" : ""));
                                    responseList.add(date);

                                    // The chosen day is written into the shared calendar and shown
                                    // as two-digit day, two-digit month and four-digit year,
                                    // separated by slashes. The value sent on submit is this
                                    // displayed text.
                                    final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

                                        @Override
                                        public void onDateSet(DatePicker view, int year,
                                                              int monthOfYear, int dayOfMonth) {
                                            myCalendar.set(Calendar.YEAR, year);
                                            myCalendar.set(Calendar.MONTH, monthOfYear);
                                            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                            String myFormat = "dd/MM/yyyy";
                                            SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                                            String dateFormated = sdf.format(myCalendar.getTimeInMillis());
                                            date.setText(dateFormated);
                                        }
                                    };

                                    date.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Each picker opens on the shared calendar's current
                                            // day, which is today until any date field is set.
                                            new DatePickerDialog(mContext, datePickerListener, myCalendar
                                                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                                        }
                                    });

                                    // The date view is tagged when built, unlike selectors. An
                                    // untouched required date therefore reaches the validate loop
                                    // with empty text and blocks submission.
                                    date.setTag(field);
                                    containerForm.addView(immoDateItem);
                                } else {//IS EDITTEXT

                                    // The text field is tagged with its field. The validate and
                                    // prefill loops only consider it when the inflated view is an
                                    // AppCompatEditText instance.
                                    View result = View.inflate(mContext, R.layout.immo_form_edittext_item, null);
                                    TextView title = result.findViewById(R.id.title);
                                    final EditText editText = result.findViewById(R.id.editText);
                                    editText.setTag(field);

                                    responseList.add(editText);
                                    title.setText("" + field.label + (field.required ? "*" : ""));

                                    containerForm.addView(result);
                                }
                            }
                        } else {

                            // Same three kinds of input for forms that do not ask for both user
                            // and company data. Here every typed field, property fields included,
                            // goes straight into the form container.
                            if (field.type.equalsIgnoreCase("list")) {//IS COMBO
                                final View immoComboItem = View.inflate(mContext, R.layout.immo_form_combo_item, null);
                                AppCompatTextView title = immoComboItem.findViewById(R.id.title);
                                final AppCompatTextView selectionButton = immoComboItem.findViewById(R.id.date);
                                if (field.label != null) {
                                    title.setText(field.label);
                                }

                                if (field.values != null) {
                                    ArrayAdapter arrayAdapter = new ArrayAdapter(mContext, R.layout.item_meeting_motivation, field.values);
                                    final ListPopupWindow listPopup = new ListPopupWindow(mContext, null, R.attr.listPopupWindowStyle);
                                    listPopup.setAdapter(arrayAdapter);
                                    listPopup.setAnchorView(selectionButton);
                                    listPopup.setModal(true);
                                    listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            selectionButton.setText("" + field.values.get(position).label);
                                            field.valueSelected = field.values.get(position);

                                            selectionButton.setTag(field);
                                            listPopup.dismiss();
                                        }
                                    });
                                    selectionButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (listPopup != null) {
                                                listPopup.show();
                                            }
                                        }
                                    });
                                }
                                responseList.add(selectionButton);
                                containerForm.addView(immoComboItem);
                            } else if (field.type.equalsIgnoreCase("date")) {//IS DATE
                                final View immoDateItem = View.inflate(mContext, R.layout.immo_form_datepicker_item, null);
                                final AppCompatTextView title = immoDateItem.findViewById(R.id.title);
                                final AppCompatTextView date = immoDateItem.findViewById(R.id.date);
                                final LoadingView loadingView = immoDateItem.findViewById(R.id.loadingView);
                                title.setText("" + field.label + (field.required ? "*" : ""));
                                responseList.add(date);

                                final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year,
                                                          int monthOfYear, int dayOfMonth) {
                                        myCalendar.set(Calendar.YEAR, year);
                                        myCalendar.set(Calendar.MONTH, monthOfYear);
                                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                        String myFormat = "dd/MM/yyyy";
                                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                                        String dateFormated = sdf.format(myCalendar.getTimeInMillis());
                                        date.setText(dateFormated);
                                    }
                                };

                                date.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new DatePickerDialog(mContext, datePickerListener, myCalendar
                                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                                    }
                                });

                                date.setTag(field);
                                containerForm.addView(immoDateItem);
                            } else {//IS EDITTEXT
                                View result = View.inflate(mContext, R.layout.immo_form_edittext_item, null);
                                TextView title = result.findViewById(R.id.title);
                                final EditText editText = result.findViewById(R.id.editText);
                                editText.setTag(field);

                                responseList.add(editText);
                                title.setText("" + field.label + (field.required ? "*" : ""));

                                containerForm.addView(result);
                            }
                        }
                    }
                }

                // "Yes" hides the property section and clears the flag, so property fields are
                // ignored and the company address is reused. "No" shows the section and sets the
                // flag, so the property fields are validated and sent.
                if (hasUserTag && hasCompanyTag) {
                    View immoRadioButtonItem = View.inflate(mContext, R.layout.immo_form_radiobutton_sameaddress_item, null);
                    RadioGroup radioGroup = immoRadioButtonItem.findViewById(R.id.radioGroupAddress);
                    final LinearLayout adresseContainer = immoRadioButtonItem.findViewById(R.id.adresseContainer);

                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // checkedId is the RadioButton selected
                            if(checkedId == R.id.yesRadioButton) {
                                adresseContainer.setVisibility(View.GONE);
                                isComplementaryInfosDisplay = false;
                            } else if(checkedId == R.id.noRadioButton) {
                                isComplementaryInfosDisplay = true;
                                adresseContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    if (form.fields != null) {
                        for (final ImmoField field : form.fields) {

                            // Only fields whose model attribute is "property." go into the hidden
                            // section. They still join responseList, and the validate loop decides
                            // from the flag whether to read them.
                            if (field.type != null && ViewHolderImmoButton.isModelAttribute(field, "property.")) {
                                if (field.type.equalsIgnoreCase("list")) {//IS COMBO
                                    final View immoComboItem = View.inflate(mContext, R.layout.immo_form_combo_item, null);
                                    AppCompatTextView title = immoComboItem.findViewById(R.id.title);
                                    final AppCompatTextView selectionButton = immoComboItem.findViewById(R.id.date);
                                    if (field.label != null) {
                                        title.setText(field.label);
                                    }

                                    if (field.values != null) {
                                        ArrayAdapter arrayAdapter = new ArrayAdapter(mContext, R.layout.item_meeting_motivation, field.values);
                                        final ListPopupWindow listPopup = new ListPopupWindow(mContext, null, R.attr.listPopupWindowStyle);
                                        listPopup.setAdapter(arrayAdapter);
                                        listPopup.setAnchorView(selectionButton);
                                        listPopup.setModal(true);
                                        listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                selectionButton.setText("" + field.values.get(position).label);
                                                field.valueSelected = field.values.get(position);

                                                selectionButton.setTag(field);
                                                listPopup.dismiss();
                                            }
                                        });
                                        selectionButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (listPopup != null) {
                                                    listPopup.show();
                                                }
                                            }
                                        });
                                    }
                                    responseList.add(selectionButton);
                                    adresseContainer.addView(immoComboItem);
                                } else if (field.type.equalsIgnoreCase("date")) {//IS DATE
                                    final View immoDateItem = View.inflate(mContext, R.layout.immo_form_datepicker_item, null);
                                    final AppCompatTextView title = immoDateItem.findViewById(R.id.title);
                                    final AppCompatTextView date = immoDateItem.findViewById(R.id.date);
                                    final LoadingView loadingView = immoDateItem.findViewById(R.id.loadingView);
                                    title.setText("" + field.label + (field.required ? "*" : ""));
                                    responseList.add(date);

                                    final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

                                        @Override
                                        public void onDateSet(DatePicker view, int year,
                                                              int monthOfYear, int dayOfMonth) {
                                            myCalendar.set(Calendar.YEAR, year);
                                            myCalendar.set(Calendar.MONTH, monthOfYear);
                                            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                            String myFormat = "dd/MM/yyyy";
                                            SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                                            String dateFormated = sdf.format(myCalendar.getTimeInMillis());
                                            date.setText(dateFormated);
                                        }
                                    };

                                    date.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            new DatePickerDialog(mContext, datePickerListener, myCalendar
                                                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                                        }
                                    });

                                    date.setTag(field);
                                    adresseContainer.addView(immoDateItem);
                                } else {//IS EDITTEXT
                                    View result = View.inflate(mContext, R.layout.immo_form_edittext_item, null);
                                    TextView title = result.findViewById(R.id.title);
                                    final EditText editText = result.findViewById(R.id.editText);
                                    editText.setTag(field);

                                    responseList.add(editText);
                                    title.setText("" + field.label + (field.required ? "*" : ""));

                                    adresseContainer.addView(result);
                                }
                            }
                        }
                    }
                    containerForm.addView(immoRadioButtonItem);
                }


                //Footer mentions légales
                String FormFooterText = ImmoUtils.getField(immoButton.immoPartnerService, "FormFooterText", immoButton.serviceCode);

                if (FormFooterText != null && !FormFooterText.isEmpty()) {
                    View legalFooter = View.inflate(mContext, R.layout.immo_legal_item_adapter, null);
                    AppCompatTextView legalTV = legalFooter.findViewById(R.id.legalMentionText);
                    // The footer text is rendered as HTML, so links and formatting in the field
                    // appear styled inside the sheet.
                    legalTV.setText(Html.fromHtml(FormFooterText));

                    AppCompatButton legalButton = legalFooter.findViewById(R.id.immoButton);
                    final String finalFormFooterText = FormFooterText;
                    legalButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The footer button opens in a web sheet the link that
                            // ImmoUtils.extractLinks finds in the footer text. When none is found,
                            // the tap does nothing.
                            String url = ImmoUtils.extractLinks(finalFormFooterText);
                            if (url != null) {
                                Log.e("bsdWeb", "bsdWeb ---> immodetail 3");
                                ImmoUtils.bsdWeb(mContext, url, "Mentions légales");
                            }
                        }
                    });

                    containerForm.addView(legalFooter);
                }
            }

            // The sheet is shown before the validate listener is attached. Both happen in this
            // same call on the main thread, so the listener is in place before any tap is handled.
            BSDForm.show();

            final LoadingView finalImmoLoading = immoLoading;
            bsdValidButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(immoButton != null) {
                        // Posts CRM tag 3 on each validate attempt, including attempts later
                        // stopped by a missing field.
                        CRMImmoManager.postImmoTag(3, immoButton.serviceCode);
                    }

                    // Values are grouped by model. The key is the attribute with its prefix
                    // removed, so "company.zip" becomes "zip" in companyInfos. The user map also
                    // carries the logged-in user's id as functionalUserId.
                    final HashMap<String, String> userInfos = new HashMap<>();
                    final HashMap<String, String> companyInfos = new HashMap<>();
                    final HashMap<String, String> propertyInfos = new HashMap<>();

                    if (UserManager.getUser() != null) {
                        userInfos.put("functionalUserId", UserManager.getUser().id);
                    }

                    String offerCode = null;

                    // Walks the inputs in build order. The first required field found empty shows
                    // a "missing information" alert, and the return ends the whole click, so
                    // nothing is sent and earlier values are dropped.
                    for (Object objectView : responseList) {
                        Log.e("RESPONSE_DEBUG", "LOOP");

                        if (objectView instanceof RadioGroup) {
                            RadioGroup radioGroup = (RadioGroup) objectView;

                            // With no offer checked, getCheckedRadioButtonId returns -1 and
                            // offerCode stays null, which leads to the fallback further down.
                            if (radioGroup.getCheckedRadioButtonId() != -1) {
                                if (offersRadioButton != null) {
                                    for (RadioButton radioButtonCash : offersRadioButton) {
                                        if (radioButtonCash.getId() == radioGroup.getCheckedRadioButtonId()) {
                                            ImmoPartnerCompanyOffer offer = (ImmoPartnerCompanyOffer) radioButtonCash.getTag();
                                            if (offer != null && offer.offerCode != null) {
                                                Log.e("RESPONSE_DEBUG", "OFFERCODE : " + offer.offerCode);
                                                offerCode = offer.offerCode;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (objectView instanceof AppCompatEditText) {
                            AppCompatEditText appCompatEditText = (AppCompatEditText) objectView;
                            ImmoField tagField = (ImmoField) appCompatEditText.getTag();
                            String value = appCompatEditText.getText().toString();

                            Log.e("RESPONSE_DEBUG", "value : " + value);

                            if(tagField.modelAttribute != null) {
                                // The prefixes are matched with contains, so "company." is tested
                                // first. An attribute naming both models lands in the company map.
                                if (tagField.modelAttribute.contains("company.")) {
                                    String cleanedTag = tagField.modelAttribute.replace("company.", "");

                                    if (tagField.required && value.isEmpty()) {
                                        AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", "Merci de renseigner le champ : " + tagField.label + "\n", null);
                                        return;
                                    }

                                    companyInfos.put(cleanedTag, value);
                                } else if (tagField.modelAttribute.contains("user.")) {
                                    String cleanedTag = tagField.modelAttribute.replace("user.", "");

                                    if (tagField.required && value.isEmpty()) {
                                        AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", "Merci de renseigner le champ : " + tagField.label + "\n", null);
                                        return;
                                    }

                                    userInfos.put(cleanedTag, value);
                                } else {
                                    // Property text fields with both models present are read only
                                    // when the user answered "no" to the same address. Otherwise
                                    // they are skipped along with their required check.
                                    boolean hasUserTag = ViewHolderImmoButton.hasModelAttribute(form.fields, "user");
                                    boolean hasCompanyTag = ViewHolderImmoButton.hasModelAttribute(form.fields, "company");

                                    if (hasUserTag && hasCompanyTag) {
                                        if (tagField.modelAttribute.contains("property.") && isComplementaryInfosDisplay) {
                                            String cleanedTag = tagField.modelAttribute.replace("property.", "");

                                            if (tagField.required && value.isEmpty()) {
                                                AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", "Merci de renseigner le champ : " + tagField.label + "\n", null);
                                                return;
                                            }

                                            propertyInfos.put(cleanedTag, value);
                                        }
                                    } else {
                                        if (tagField.modelAttribute.contains("property.")) {
                                            String cleanedTag = tagField.modelAttribute.replace("property.", "");

                                            if (tagField.required && value.isEmpty()) {
                                                AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", "Merci de renseigner le champ : " + tagField.label + "\n", null);
                                                return;
                                            }

                                            propertyInfos.put(cleanedTag, value);
                                        }
                                    }
                                }
                            }
                        } else if (objectView instanceof AppCompatTextView) {
                            AppCompatTextView appCompatTextView = (AppCompatTextView) objectView;
                            // Selectors and dates are both AppCompatTextView. Selectors are tagged
                            // only after a choice, so the tag test skips untouched ones. Date
                            // views, tagged at build time, always pass it.
                            if(appCompatTextView.getTag() instanceof ImmoField) {
                                ImmoField tagField = (ImmoField) appCompatTextView.getTag();
                                String value = appCompatTextView.getText().toString();

                                Log.e("RESPONSE_DEBUG", "value : " + value);

                                if (tagField.modelAttribute != null) {
                                    // User and company selectors send the label shown on screen,
                                    // because this reads the view's text, not valueSelected.
                                    if (tagField.modelAttribute.contains("company.")) {
                                        String cleanedTag = tagField.modelAttribute.replace("company.", "");

                                        if (tagField.required && value.isEmpty()) {
                                            AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", "Merci de renseigner le champ : " + tagField.label + "\n", null);
                                            return;
                                        }

                                        companyInfos.put(cleanedTag, value);
                                    } else if (tagField.modelAttribute.contains("user.")) {
                                        String cleanedTag = tagField.modelAttribute.replace("user.", "");

                                        if (tagField.required && value.isEmpty()) {
                                            AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", "Merci de renseigner le champ : " + tagField.label + "\n", null);
                                            return;
                                        }

                                        userInfos.put(cleanedTag, value);
                                    } else {
                                        boolean hasUserTag = ViewHolderImmoButton.hasModelAttribute(form.fields, "user");
                                        boolean hasCompanyTag = ViewHolderImmoButton.hasModelAttribute(form.fields, "company");

                                        if (hasUserTag && hasCompanyTag) {
                                            if (tagField.modelAttribute.contains("property.") && isComplementaryInfosDisplay) {
                                                String cleanedTag = tagField.modelAttribute.replace("property.", "");

                                                if (tagField.required && value.isEmpty()) {
                                                    AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", "Merci de renseigner le champ : " + tagField.label + "\n", null);
                                                    return;
                                                }

                                                propertyInfos.put(cleanedTag, value);
                                            }
                                        } else {
                                            // Without both models, a property list sends the
                                            // selected entry's value rather than its label. No
                                            // required check applies here, but a list reaches this
                                            // point only after a selection, which is what tagged
                                            // it.
                                            if (tagField.modelAttribute.contains("property.") && tagField.type.equalsIgnoreCase("list")) {
                                                propertyInfos.put(tagField.modelAttribute.replace("property.", ""), tagField.valueSelected.value);
                                            } else if (tagField.modelAttribute.contains("property.")) {
                                                String cleanedTag = tagField.modelAttribute.replace("property.", "");

                                                if (tagField.required && value.isEmpty()) {
                                                    AlertDialogBuilder.createSimpleInformationAlertDialog(mContext, "Informations manquantes", "Merci de renseigner le champ : " + tagField.label + "\n", null);
                                                    return;
                                                }

                                                propertyInfos.put(cleanedTag, value);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When all three models exist and the user kept the same address, the
                    // company's address, zip and city text are copied into the property map under
                    // "address", "zip" and "city". Other property keys stay absent.
                    boolean hasUserTag = ViewHolderImmoButton.hasModelAttribute(form.fields, "user");
                    boolean hasCompanyTag = ViewHolderImmoButton.hasModelAttribute(form.fields, "company");
                    boolean hasPropertyTag = ViewHolderImmoButton.hasModelAttribute(form.fields, "property");

                    if (hasCompanyTag && hasUserTag && hasPropertyTag && !isComplementaryInfosDisplay) {
                        for (Object objectView : responseList) {
                            if (objectView instanceof AppCompatEditText) {
                                AppCompatEditText appCompatEditText = (AppCompatEditText) objectView;
                                ImmoField tagField = (ImmoField) appCompatEditText.getTag();
                                if(tagField.modelAttribute != null) {
                                    String value = appCompatEditText.getText().toString();

                                    if (tagField.modelAttribute.equalsIgnoreCase("company.address")) {
                                        propertyInfos.put("address", value);
                                    }

                                    if (tagField.modelAttribute.equalsIgnoreCase("company.zip")) {
                                        propertyInfos.put("zip", value);
                                    }

                                    if (tagField.modelAttribute.equalsIgnoreCase("company.city")) {
                                        propertyInfos.put("city", value);
                                    }
                                }
                            }
                        }
                    }

                    // Without a radio choice, the trial offer found when the form was built is
                    // used. That value can still be null.
                    if(offerCode == null) {
                        offerCode = firstCodeOffer;
                    }

                    if(finalImmoLoading != null) {
                        // This is the spinner inside the sheet. The fragment's own spinner is used
                        // only for the agenda check further down.
                        finalImmoLoading.start();
                    }

                    // Sends the chosen offer, the sorted field list and the three maps. The
                    // callback decides whether the sheet closes and where the user goes next.
                    ImmoManager.sendForm(offerCode, form.fields, userInfos, companyInfos, propertyInfos, new Callback<ImmoResponse>() {
                        @Override
                        public void success(ImmoResponse result) {
                            if(finalImmoLoading != null) {
                                finalImmoLoading.stop();
                            }
                            // A null result only stops the spinner, and the sheet stays open.
                            if(result != null) {
                                // A returned URL closes the sheet and is routed by the same marker
                                // order as the button link. The agenda case differs: it first asks
                                // whether an agenda already exists.
                                if(result.serviceURL != null) {
                                    BSDForm.cancel();

                                    String redirectionUrl = result.serviceURL;
                                    if (redirectionUrl != null) {
                                        if(redirectionUrl.contains("/simulateur-pret")) {//appel simu
                                            Log.e("bsdWeb", "bsdWeb ---> immodetail 4");
                                            ImmoUtils.bsdWeb(mContext, "https://loan-simulator.example/credit/opp/enter", "Simulateur de prêt");
                                        } else if(result.serviceURL.contains("/rendezvous/creation/PRIMMO") && companyInfos != null) {//rdv
                                            AdvisorMeetingActivity.launchWithPreselection(mContext, "PRIMMO");
                                        } else if(result.serviceURL.contains("mailbox/nouveau")) {
                                            MainActivity activity = MainActivity.thisRef;
                                            if(activity != null) {
                                                activity.setSelectedItem(MenuItemKey.MAIL_NEW);
                                            }
                                        } else if(result.serviceURL.contains("/servicesimmo/agenda-immo")) {
                                            //Création de l'agenda seulement si ce n'est pas déjà créé
                                            if(mContext != null) {
                                                if(loadingView != null) {
                                                    loadingView.start();
                                                }

                                                // The fragment's spinner runs while the agenda check
                                                // is pending. A true answer opens the agenda screen
                                                // on the back stack. False or null opens the agenda
                                                // creation sheet instead.
                                                ImmoManager.getAgenda(new Callback<Boolean>() {
                                                    @Override
                                                    public void success(Boolean result) {

                                                        if(loadingView != null) {
                                                            loadingView.stop();
                                                        }

                                                        if(result != null && result) {
                                                            ImmoAgendaFragment immoAgendaFragment = new ImmoAgendaFragment();
                                                            FragmentManager fragmentManager = mContext.getSupportFragmentManager();
                                                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                            fragmentTransaction.addToBackStack("immoAgendaFragment");
                                                            fragmentTransaction.replace(R.id.content_frame, immoAgendaFragment);
                                                            fragmentTransaction.commitAllowingStateLoss();
                                                        } else {
                                                            //bsd demande de la création de l'agenda
                                                            ImmoUtils.bsdAgendaCreation(mContext);
                                                        }
                                                    }

                                                    @Override
                                                    public void failure(BREDError error) {
                                                        if(loadingView != null) {
                                                            loadingView.stop();
                                                        }
                                                        AlertDialogBuilder.errorDialog(error, mContext);
                                                    }
                                                });
                                            }
                                        } else if(result.serviceURL.toLowerCase().contains("tel:")) {
                                            if(immoButton != null) {
                                                CRMImmoManager.postImmoTag(0, immoButton.serviceCode);
                                            }
                                            // The number is extracted from the returned URL and
                                            // dialled through ACTION_DIAL after posting CRM tag 0.
                                            // If no dialer can take it, a toast is shown.
                                            String phone = ImmoUtils.extractPhoneNumber(result.serviceURL);
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                                                getActivity().startActivity(intent);
                                            } catch(Exception exception) {
                                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Log.e("bsdWeb", "bsdWeb ---> immodetail 5");
                                            ImmoUtils.bsdWeb(mContext, result.serviceURL, immoButton.titlePopup, immoButton.phoneNumber, immoButton.immoPartnerCompany != null && immoButton.immoPartnerCompany.serviceProvider != null? immoButton: null);
                                        }
                                    }
                                } else {
                                    // With no URL, the request is confirmed in a dialog. Its
                                    // message lists every item text from descriptions typed
                                    // "slider", each on its own line after "- ". For example,
                                    // items "A" and "B" give "- A", then "- B".
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme_OLD);
                                    LayoutInflater inflater = mContext.getLayoutInflater();
                                    View dialogView = inflater.inflate(R.layout.immo_alertdialog_view, null);
                                    dialog.setView(dialogView);

                                    final TextView textView = dialogView.findViewById(R.id.textDialog);
                                    final TextView titleTextView = dialogView.findViewById(R.id.titleContainer);

                                    String message = "";
                                    for(ImmoPartnerDescription partnerDescription: immoButton.descriptions) {
                                        if(partnerDescription.type != null && partnerDescription.type.equalsIgnoreCase("slider")) {
                                            for(ImmoPartnerDescriptionItem immoPartnerDescriptionItem: partnerDescription.descriptions) {
                                                message += "- "+immoPartnerDescriptionItem.text+"\n";
                                            }
                                        }
                                    }
                                    textView.setText(""+message);
                                    titleTextView.setText("Confirmation");
                                    // "Ok" closes both the dialog and the form sheet. Touching
                                    // outside is disabled, so this button is the only way out.
                                    dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            BSDForm.cancel();
                                            dialog.dismiss();
                                        }
                                    });

                                    AlertDialog alertDialog = dialog.create();
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
                                    alertDialog.show();
                                }
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            // On failure the sheet stays open with its inputs intact, so the user
                            // can correct them and submit again after the error dialog.
                            if(finalImmoLoading != null) {
                                finalImmoLoading.stop();
                            }
                            AlertDialogBuilder.errorDialog(error, mContext);
                        }
                    });
                }
            });
       }
    }

    /**
     * Fades the floating button in or out based on its current visibility. A fade runs only when
     * the button is not already in the target state, so repeated scroll-state events do not
     * restart the animation.
     */
    private void displayButton(boolean show) {
        if (show) {
            if (mImmoButton.getVisibility() != View.VISIBLE) {
                Anim.fadeInAnimation(mImmoButton);
            }
        } else {
            if (mImmoButton.getVisibility() == View.VISIBLE) {
                Anim.fadeOutAnimation(mImmoButton);
            }
        }
    }
}
