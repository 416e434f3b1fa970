/*
 * Feeds one RecyclerView with a mixed list of section titles (plain strings) and model objects,
 * and picks a row layout and view holder for each object class. Content is kept in three buckets
 * held in fields: finance requests, running services and the default detail rows. The mortgage,
 * collect, agenda, running-service and one-argument setData setters each rebuild the shown list as
 * finance, then services, then default, while setDataDetail and the two-argument setData replace
 * what is shown directly. getItemViewType maps each object to a numeric type, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder casts the row back and binds it.
 */
package fr.galsavio.fr.immo;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.model.ImmoAgenda;
import fr.galsavio.fr.immo.model.ImmoButton;
import fr.galsavio.fr.immo.model.ImmoCollect;
import fr.galsavio.fr.immo.model.ImmoMentionLegal;
import fr.galsavio.fr.immo.model.ImmoMortgage;
import fr.galsavio.fr.immo.model.ImmoPartnerCompany;
import fr.galsavio.fr.immo.model.ImmoPartnerCompanyService;
import fr.galsavio.fr.immo.model.ImmoPartnerDescription;
import fr.galsavio.fr.immo.model.ImmoPartnerLegal;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoButton;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoCellItem;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoCollectItem;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoDescriptionItem;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoDescriptionSliderItem;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoLegal;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoMortgage;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoPartner;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoServiceItem;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoTitle;
import fr.galsavio.fr.ui.activities.BREDActivity;

import java.util.ArrayList;

/**
 * getItemCount, getItemViewType and onBindViewHolder all read mDataToShow, so the bucket lists
 * affect the screen only after a setter copies them into it.
 */
public class ImmoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows of the default section; each merging setter places them after finance and services.
     */
    private ArrayList<Object> mDataDefault = new ArrayList<>();
    /**
     * Running-services section; it gets a title string on its first insert and is placed between
     * the finance and default rows.
     */
    private ArrayList<Object> mDataServices = new ArrayList<>();
    /**
     * Finance section (mortgage and collect requests), placed first in every merge; reset leaves
     * it untouched, so its rows come back at the next merge.
     */
    private ArrayList<Object> mDataFinance = new ArrayList<>();

    /**
     * Handed to every holder except the title holder so rows can act on the hosting activity.
     */
    public AppCompatActivity mContext;

    /** Liste des éléments à afficher au rendu*/
    private ArrayList<Object> mDataToShow = new ArrayList<>();

    public ImmoAdapter(Activity context) {
        // The activity must be the app's base activity class, or this cast throws
        // ClassCastException.
        mContext = (BREDActivity) context;
    }

    /**
     * Only the plain description holder (type 2) receives this code; it stays null when the
     * one-argument constructor is used.
     */
    public String mServiceCode;

    public ImmoAdapter(Activity context, String serviceCode) {
        mContext = (BREDActivity) context;
        this.mServiceCode = serviceCode;
    }

    /**
     * Clears the default, services and shown lists, then notifies so the list empties on screen;
     * mDataFinance is not cleared.
     */
    public void reset()
    {
        if (mDataDefault != null) {
            mDataDefault.clear();
            mDataDefault = new ArrayList<>();
        }
        if (mDataServices != null) {
            mDataServices.clear();
            mDataServices = new ArrayList<>();
        }
        if (mDataToShow != null) {
            mDataToShow.clear();
            mDataToShow = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces both the default and shown rows with a copy of data and adds no title; finance and
     * services rows are not merged in.
     */
    public void setDataDetail(ArrayList<Object> data)
    {
        if (data != null) {
            mDataDefault.clear();
            mDataDefault.addAll(data);
            mDataToShow.clear();
            mDataToShow.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts the title at index 0 of the caller's own list before copying. For example, with
     * titleTab null, [A, B] becomes ["L'essentiel", A, B] both for the caller and on screen.
     * Finance and services rows are not shown.
     */
    public void setData(ArrayList<Object> data, String titleTab)
    {
        if (data != null) {
            if (titleTab == null) {
                data.add(0, "L'essentiel");
            }else{
                data.add(0, titleTab);
            }
            mDataDefault.clear();
            mDataDefault.addAll(data);
            mDataToShow.clear();
            mDataToShow.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends to mDataDefault instead of clearing it, so two calls produce two titled groups.
     * Example: finance ["Vos demandes de financement", M1], empty services and data [A] give the
     * rows [title, M1, "L'essentiel", A].
     */
    public void setData(ArrayList<Object> data)
    {
        if (data != null) {
            data.add(0, "L'essentiel");
            mDataDefault.addAll(data);
            ArrayList<Object> dataToShow = new ArrayList<>();
            dataToShow.addAll(mDataFinance);
            dataToShow.addAll(mDataServices);
            dataToShow.addAll(mDataDefault);
            setDataToShow(dataToShow);
        }
    }

    /**
     * Copies the list, so later changes to a bucket stay off screen until the next merge; null is
     * ignored.
     */
    public void setDataToShow(ArrayList<Object> data)
    {
        if (data != null) {
            mDataToShow.clear();
            mDataToShow.addAll(data);
            notifyDataSetChanged();
        }
    }

    /** Ajout des données Finance */
    public void setMortgage(ArrayList<ImmoMortgage> dataMortgage){
        // More than one element means the title and at least one request are already present, so
        // new requests are appended without another title. An empty incoming list adds no title.
        // The shown list is rebuilt even when dataMortgage is null.
        if (mDataDefault != null && mDataFinance != null) {
            if (dataMortgage != null) {
                if (mDataFinance.size() > 1) {
                    mDataFinance.addAll(dataMortgage);
                }else{
                    if (!dataMortgage.isEmpty()) {
                        mDataFinance.add("Vos demandes de financement");
                        mDataFinance.addAll(dataMortgage);
                    }
                }
            }

            ArrayList<Object> dataToShow = new ArrayList<>();
            dataToShow.addAll(mDataFinance);
            dataToShow.addAll(mDataServices);
            dataToShow.addAll(mDataDefault);
            setDataToShow(dataToShow);

        } else if (mDataDefault != null) {
            // Reached only when mDataFinance is null. It is rebuilt from the requests without a
            // title, and the display is not refreshed.
            mDataFinance = new ArrayList<>();
            if (dataMortgage != null) {
                mDataFinance.addAll(dataMortgage);
            }
        }
    }

    /** Ajout des données Finance */
    public void setMortgageAndCollect(ArrayList<ImmoMortgage> dataMortgage, ArrayList<ImmoCollect> dataCollect){
        // Unlike setMortgage, when the section has at most one element the title is added even if
        // both lists are empty; collect rows always follow the mortgage rows.
        if (mDataDefault != null && mDataFinance != null) {
            if (mDataFinance.size() > 1) {
                mDataFinance.addAll(dataMortgage);
                if (dataCollect != null) {
                    mDataFinance.addAll(dataCollect);
                }
            }else{
                mDataFinance.add("Vos demandes de financement");
                mDataFinance.addAll(dataMortgage);
                if (dataCollect != null) {
                    mDataFinance.addAll(dataCollect);
                }
            }

            ArrayList<Object> dataToShow = new ArrayList<>();
            dataToShow.addAll(mDataFinance);
            dataToShow.addAll(mDataServices);
            dataToShow.addAll(mDataDefault);
            setDataToShow(dataToShow);

        }
    }

    /** Ajout des données raccourcis service */
    public void setAgenda(ImmoAgenda dataAgenda){
        // The agenda becomes a single row, which getItemViewType renders with the service layout
        // (type 3).
        if (mDataDefault != null && mDataServices != null) {
            if (mDataServices.size() > 1) {
                mDataServices.add(dataAgenda);
            }else{
                mDataServices.add("Vos services en cours");
                mDataServices.add(dataAgenda);
            }

            ArrayList<Object> dataToShow = new ArrayList<>();
            dataToShow.addAll(mDataFinance);
            dataToShow.addAll(mDataServices);
            dataToShow.addAll(mDataDefault);
            setDataToShow(dataToShow);

        }
    }

    /** Ajout des données raccourcis service */
    public void setServicesRunning(ArrayList<Object> data)
    {
        // This title differs from the one setAgenda adds. Whichever of the two runs first on an
        // empty bucket decides the section title.
        if (mDataDefault != null && mDataServices != null) {
            if (mDataServices.size() > 1) {
                mDataServices.addAll(data);
            }else{
                mDataServices.add("Services en cours");
                mDataServices.addAll(data);
            }

            ArrayList<Object> dataToShow = new ArrayList<>();
            dataToShow.addAll(mDataFinance);
            dataToShow.addAll(mDataServices);
            dataToShow.addAll(mDataDefault);
            setDataToShow(dataToShow);

        }
    }

    /**
     * Ids equal positions, so an item's id changes whenever rows above it are inserted or removed.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    @Override public int getItemCount() {
        return mDataToShow.size();
    }



    /**
     * Définition du type de ViewHolder
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {

        // Positions outside the shown list fall through to type 0.
        if (mDataToShow != null && position < mDataToShow.size()) {

            Object object = mDataToShow.get(position);

            // Titles are type 1, descriptions 2 or 8, company services and agenda 3, buttons 4,
            // legal mentions 5, partner legal 6, mortgage 7, collect 9, and partner companies or
            // unknown objects 0.
            if (object instanceof String) {
                return 1;
            } else if (object instanceof ImmoPartnerDescription) {
               String type = ((ImmoPartnerDescription) object).type;
               // The comparison ignores case, so "Slider" and "SLIDER" also choose the slider
               // layout; a null type gets the plain description.
               if (type != null && type.equalsIgnoreCase("slider")) {
                   return 8;
               }else{
                   return 2;
               }
            } else if (object instanceof ImmoCollect) {
                return 9;
            } else if (object instanceof ImmoPartnerCompany) {
                return 0;
            } else if (object instanceof ImmoPartnerCompanyService) {
                return 3;
            } else if (object instanceof ImmoAgenda) {
                // Shares type 3 with company services, which is why the service holder is bound
                // with the raw object.
                return 3;
            } else if (object instanceof ImmoButton) {
                return 4;
            } else if (object instanceof ImmoMentionLegal) {
                return 5;
            } else if (object instanceof ImmoPartnerLegal) {
                return 6;
            } else if (object instanceof ImmoMortgage) {
                return 7;
            }
        }
        return 0;
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each case matches a number returned by getItemViewType; the default case gives the title
        // layout.
        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_item_adapter, parent, false);
                return new ViewHolderImmoCellItem(view, mContext);
            }

            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_title_item_adapter, parent, false);
                return new ViewHolderImmoTitle(view);
            }

            case 2: {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_description_item_adapter, parent, false);
                // Only this holder receives the service code.
                return new ViewHolderImmoDescriptionItem(view, mContext, mServiceCode);
            }

            case 3: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_item_service_adapter, parent, false);
                return new ViewHolderImmoServiceItem(view, mContext);
            }

            case 4: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_button_item_adapter, parent, false);
                return new ViewHolderImmoButton(view, mContext);
            }

            case 5: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_legal_item_adapter, parent, false);
                return new ViewHolderImmoLegal(view, mContext);
            }

            case 6: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_partner_item_adapter, parent, false);
                return new ViewHolderImmoPartner(view, mContext);
            }

            case 7: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_item_mortgage_adapter, parent, false);
                return new ViewHolderImmoMortgage(view, mContext);
            }

            case 8: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_description_item_slider_adapter, parent, false);
                return new ViewHolderImmoDescriptionSliderItem(view, mContext);
            }

            case 9: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_item_collect_adapter, parent, false);
                return new ViewHolderImmoCollectItem(view, mContext);
            }

            default: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_title_item_adapter, parent, false);
                return new ViewHolderImmoTitle(view);
            }
        }
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Row and type are read from the same position, so the casts below match the holders that
        // onCreateViewHolder built for that type.
        Object object = mDataToShow.get(position);
        int viewType = getItemViewType(position);

        switch (viewType) {

            case 0:
                ViewHolderImmoCellItem holderItem = (ViewHolderImmoCellItem) holder;
                // Unknown objects mapped to type 0 end here without being bound, so the inflated
                // cell keeps whatever it showed before.
                if (object instanceof ImmoPartnerCompany) {
                    holderItem.bind((ImmoPartnerCompany) object);
                }
                break;

            case 1:
                ViewHolderImmoTitle holderTitle = (ViewHolderImmoTitle) holder;
                if (object instanceof String) {
                    holderTitle.bind((String) object);
                }
                break;

            case 2:
                ViewHolderImmoDescriptionItem holderDescription = (ViewHolderImmoDescriptionItem) holder;
                if (object instanceof ImmoPartnerDescription) {
                    holderDescription.bind((ImmoPartnerDescription) object);
                }
                break;

            case 3:
                ViewHolderImmoServiceItem holderService = (ViewHolderImmoServiceItem) holder;
                // No type check here, because both agenda and company-service objects arrive at
                // this case.
                holderService.bind(object);
                break;

            case 4:
                ViewHolderImmoButton holderButton = (ViewHolderImmoButton) holder;
                if (object instanceof ImmoButton) {
                    holderButton.bind((ImmoButton) object);
                }
                break;

            case 5:
                ViewHolderImmoLegal holderLegal = (ViewHolderImmoLegal) holder;
                if (object instanceof ImmoMentionLegal) {
                    // Only the legal field of the mention is passed to the holder.
                    holderLegal.bind(((ImmoMentionLegal) object).legal);
                }
                break;

            case 6:
                ViewHolderImmoPartner holderPartner = (ViewHolderImmoPartner) holder;
                if (object instanceof ImmoPartnerLegal) {
                    holderPartner.bind((ImmoPartnerLegal) object);
                }
                break;

            case 7:
                ViewHolderImmoMortgage holderMortgage = (ViewHolderImmoMortgage) holder;
                if (object instanceof ImmoMortgage) {
                    holderMortgage.bind((ImmoMortgage) object);
                }
                break;

            case 8:
                ViewHolderImmoDescriptionSliderItem holderDescriptionSlider = (ViewHolderImmoDescriptionSliderItem) holder;
                if (object instanceof ImmoPartnerDescription) {
                    holderDescriptionSlider.bind((ImmoPartnerDescription) object);
                }
                break;

            case 9:
                ViewHolderImmoCollectItem holderCollect = (ViewHolderImmoCollectItem) holder;
                if (object instanceof ImmoCollect) {
                    holderCollect.bind((ImmoCollect) object);
                }
                break;
        }
    }

    @Override public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stop the shared countdown timers of the description cells
        if (holder instanceof ViewHolderImmoDescriptionItem) {
            // The timer lives in a static field of the holder class, so detaching any one cell of
            // that type stops it for all cells of that type.
            CountDownTimer countDownTimer = ViewHolderImmoDescriptionItem.countDownTimer;
            if (countDownTimer != null) {
                countDownTimer.cancel();
                // Clearing the field means a later detach finds nothing to cancel.
                ViewHolderImmoDescriptionItem.countDownTimer = null;
            }
        }
        if (holder instanceof ViewHolderImmoDescriptionSliderItem) {
            CountDownTimer countDownTimer = ViewHolderImmoDescriptionSliderItem.countDownTimer;
            if (countDownTimer != null) {
                countDownTimer.cancel();
                ViewHolderImmoDescriptionSliderItem.countDownTimer = null;
            }
        }
    }
}
