/*
 * Feeds a RecyclerView from one mixed list of account objects. Each element's runtime class, or a
 * MyAccountItems itemType, or a MyAccountsInfos type, decides its view type, layout and view
 * holder. The constructor keeps an untouched copy of the input, and setfavori rebuilds the
 * displayed list from that copy each time it runs. For list type 1, setfavori adds a favourite
 * header at the top; when the stored favourite names a poste, that poste and the postes sharing
 * its number follow the header. The favourite row's callbacks save a new choice through
 * UserManager and call setfavori again, so the list is recomputed rather than edited.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Casden;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorBankInfo;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.EpargneConnectee.ECBredy;
import fr.galsavio.fr.data.models.Favorite;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceContract;
import fr.galsavio.fr.data.models.Loan;
import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderAggregator;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderButton;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderCagnotte;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderCard;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderCasden;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderDate;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderFavorite;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderHeader;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderHeaderBlue;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderInsurance;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderLoan;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderOpe;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderPoste;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderStatusAgregator;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderStatusAllbank;
import fr.galsavio.fr.ui.ViewHolders.VHAccounts$ViewHolderTotalAvoirBRED;
import fr.galsavio.fr.ui.ViewHolders.VHDefault;
import fr.galsavio.fr.ui.adapters.FavoriteInterface;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountItems;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountsInfos;

import java.util.ArrayList;

public class AllInOneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The rows currently shown. It is only reassigned, by the constructor and by setDatasFavori,
     * and its elements are not edited one by one.
     */
    private ArrayList<Object> mData = new ArrayList<>();
    /**
     * Base list that setfavori starts from each time, so favourite rows added by an earlier call
     * are dropped rather than stacked. It holds the same element objects as mData, so a change
     * made to a Poste, such as showOperations, shows in both lists.
     */
    private ArrayList<Object> mDataDefault = new ArrayList<>();
    /**
     * Summary infos handed only to the favourite row's binder.
     */
    private ArrayList<MyAccountsInfos> infosList = new ArrayList<>();
    private FragmentActivity mContext;
    /**
     * Stays 2 if the constructor receives a null list. Only type 1 gets a favourite header in
     * setfavori; the value is also passed to several binders.
     */
    private int mListType = 2;
    /**
     * Read once when the adapter is built, then passed to the date and operation binders.
     */
    private User mUser = UserManager.getUser();

    /**
     * A null mData leaves both lists empty and mListType at 2, and setfavori is skipped. When
     * mData is non-null, infos must be non-null too, because addAll(null) throws
     * NullPointerException.
     */
    public AllInOneAdapter(FragmentActivity mContext, ArrayList<Object> mData,ArrayList<MyAccountsInfos> infos,int mType){
        this.mContext = mContext;

        if(mData != null) {
            mDataDefault = new ArrayList<>();
            mDataDefault.addAll(mData);

            this.mData = new ArrayList<>();
            this.mData.addAll(mData);
            this.infosList = new ArrayList<>();
            infosList.addAll(infos);
            notifyDataSetChanged();
            // Set before setfavori, which reads mListType to decide whether to add a favourite
            // header.
            mListType = mType;
            setfavori();
        }
    }

    /**
     * Swaps in a copy of the given list and redraws every row; null is ignored. View holders that
     * received the old mData in onCreateViewHolder keep that older list object.
     */
    public void setDatasFavori(ArrayList<Object> arrays) {
        if(arrays != null) {

            this.mData = new ArrayList<>();

            this.mData.addAll(arrays);

            notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the shown list from mDataDefault and the favourite saved in UserManager. For list
     * type 1, no saved value gives Favorite(true), "1" gives Favorite(false), any other single
     * character gives Favorite(), and a longer value is matched against postes. Other list types
     * get the base list unchanged.
     */
    public void setfavori() {

        // A one-character value is a total/none choice; anything longer is a poste number
        String fav = UserManager.getFavorite(mContext);
        ArrayList<Object> returnData = new ArrayList<>();
        returnData.addAll(mDataDefault);
        if(mListType == 1) {
            if (fav != null) {
                if (fav.length() == 1) {

                    if (fav.equalsIgnoreCase("1")) {
                        returnData.add(0, new Favorite(false));
                    }
                    else {
                        returnData.add(0, new Favorite());

                    }

                } else {

                    Object objectPoste = null;

                    // Looks for a poste with nature code 000 whose numero equals the favourite,
                    // ignoring case; if several match, the last one wins. Every other poste,
                    // including those with a null nature code, gets showOperations set to false on
                    // the shared object.
                    for (Object object : returnData) {
                        if (object instanceof Poste) {

                            Poste poste = ((Poste) object);
                            if (poste.codeNature != null && poste.codeNature.equalsIgnoreCase("000") && poste.numero.equalsIgnoreCase(fav)) {
                                objectPoste = object;
                            }else {
                                ((Poste) object).showOperations = false;
                            }
                        }
                    }

                    // Inserting the poste and then the header, both at index 0, gives [Favorite,
                    // poste, ...base list]. The poste also stays at its original place further
                    // down.
                    if (objectPoste != null) {
                        returnData.add(0,objectPoste);
                        returnData.add(0,new Favorite(1,true,false));

                        // Iterates a snapshot because returnData grows inside the loop; adding to
                        // the list being iterated would throw ConcurrentModificationException.
                        ArrayList<Object> tmpObj = new ArrayList<>();

                        tmpObj.addAll(returnData);

                        for(Object object : tmpObj) {
                            if (object instanceof Poste) {

                                Poste poste = ((Poste) object);
                                // Only postes with nature 050, 522 or 011 and the same numero as
                                // the favourite are copied up under it.
                                if (poste.codeNature != null &&
                                        ( (poste.codeNature.equalsIgnoreCase("050") ||
                                        poste.codeNature.equalsIgnoreCase("522") ||
                                        poste.codeNature.equalsIgnoreCase("011")) && poste.numero.equalsIgnoreCase(fav) ) ) {

                                    Log.e("DEBUG_FAVORI","Poste ["+poste.codeNature+"]["+poste.libelle+"]["+poste.libellePoste+"]");
                                    // Each insert at index 2 lands just below the favourite poste,
                                    // and the label inserted next goes above it. Example: matches
                                    // A then B give [Favorite, poste, label B, B, label A, A,
                                    // ...].
                                    returnData.add(2,poste);

                                    String libelle = ((Poste) object).libelle;
                                    if(libelle != null) {
                                        returnData.add(2, new MyAccountItems(libelle, MyAccountItems.TYPE_DATE));
                                    }else {
                                        // A null libelle falls back to this fixed label.
                                        returnData.add(2, new MyAccountItems("Carte bancaire", MyAccountItems.TYPE_DATE));
                                    }

                                }
                            }
                        }

                    } else {
                        // A poste number that matches no 000 poste still gets a plain favourite
                        // header.
                        returnData.add(0, new Favorite());
                    }
                }
            }
            else {
                returnData.add(0, new Favorite(true));
            }
        }

        // For list types other than 1, this just shows a fresh copy of mDataDefault.
        setDatasFavori(returnData);

    }

    /**
     * Positions outside mData return TYPE_DEFAULT. A MyAccountItems whose itemType is zero or less
     * also maps to TYPE_DEFAULT. So does a MyAccountsInfos whose type matches none of the three
     * checked constants, because that branch falls through to the final return.
     */
    @Override
    public int getItemViewType(int position) {

        if(mData != null && ( position < mData.size())) {
            Object tmpObject = mData.get(position);
            if (tmpObject instanceof Poste) {
                return MyAccountItems.TYPE_POSTE;
            } else if (tmpObject instanceof MyAccountItems) {
                int type = ((MyAccountItems) tmpObject).itemType;
                if (type > 0) {
                    return type;
                } else {
                    return MyAccountItems.TYPE_DEFAULT;
                }
            } else if (tmpObject instanceof LifeInsurance) {
                return MyAccountItems.TYPE_LIFEINSURANCE;
            }else if (tmpObject instanceof LifeInsuranceContract) {
                return MyAccountItems.TYPE_LIFEINSURANCE_CONTRACT;
            } else if (tmpObject instanceof AccountAggregatorBankInfo) {
                return MyAccountItems.TYPE_AGGREGATOR;
            } else if (tmpObject instanceof Operation) {
                return MyAccountItems.TYPE_OPERATION;
            } else if (tmpObject instanceof Loan) {
                return MyAccountItems.TYPE_LOAN;
            } else if (tmpObject instanceof Card) {
                return MyAccountItems.TYPE_CARD;
            } else if (tmpObject instanceof ECBredy) {
                return MyAccountItems.TYPE_CAGNOTTE;
            } else if (tmpObject instanceof Casden) {
                return MyAccountItems.TYPE_CASDEN;
            } else if (tmpObject instanceof Favorite) {
                return MyAccountItems.TYPE_FAVORITE;
            }else if (tmpObject instanceof MyAccountsInfos) {
              if(( (MyAccountsInfos) tmpObject).type == MyAccountsInfos.TYPE_OTHER_BANK ) {
                  return MyAccountItems.TYPE_STATUS_AGREGATOR;
              }else if(( (MyAccountsInfos) tmpObject).type == MyAccountsInfos.TYPE_ALL_BANK ) {
                  return MyAccountItems.TYPE_STATUS_ALLBANK;
              }else if(( (MyAccountsInfos) tmpObject).type == MyAccountsInfos.TYPE_BRED ) {
                  return MyAccountItems.TYPE_TOTAL_AVOIR_BRED;
              }
            }else {
                // Any unrecognised object type is shown as a date row (TYPE_DATE), whose binder then
                // ignores it unless it is a MyAccountItems.
                return MyAccountItems.TYPE_DATE;
            }
        }

        return MyAccountItems.TYPE_DEFAULT;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Unknown view types share the TYPE_DEFAULT branch and get VHDefault. Some types share a
     * holder class but use different layouts: both life-insurance types use ViewHolderInsurance,
     * and grey header and filter use ViewHolderHeader. Operation and intraday share ViewHolderOpe
     * with the same layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case MyAccountItems.TYPE_DEFAULT:
            default: {
                return new VHDefault( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_default_item,parent,false));
            }
            case MyAccountItems.TYPE_HEADER_BLUE:{
                return new VHAccounts$ViewHolderHeaderBlue( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_header_item,parent,false), mContext, this);
            }
            case MyAccountItems.TYPE_POSTE:{
                // The holder keeps the list object that is current at creation time.
                return new VHAccounts$ViewHolderPoste(LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_poste_item,parent,false), mData, mContext);
            }
            case MyAccountItems.TYPE_HEADER_GREY:{
                return new VHAccounts$ViewHolderHeader( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_header_item_grey,parent,false));
            }
            case MyAccountItems.TYPE_DATE: {
                return new VHAccounts$ViewHolderDate( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_date_item,parent,false));
            }
            case MyAccountItems.TYPE_LIFEINSURANCE: {
                return new VHAccounts$ViewHolderInsurance( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_insurance_item,parent,false), mData, mContext);
            }
            case MyAccountItems.TYPE_LIFEINSURANCE_CONTRACT: {
                return new VHAccounts$ViewHolderInsurance( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_insurance_contract_item,parent,false), mData, mContext);
            }
            case MyAccountItems.TYPE_AGGREGATOR: {
                return new VHAccounts$ViewHolderAggregator( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_aggregator_item,parent,false), mContext);
            }
            case MyAccountItems.TYPE_OPERATION:
            case MyAccountItems.TYPE_INTRADAY:
            {
                return new VHAccounts$ViewHolderOpe( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_operation_item,parent,false), mData, mContext);
            }
            case MyAccountItems.TYPE_LOAN: {
                return new VHAccounts$ViewHolderLoan( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_loan_item,parent,false), mData, mContext);
            }
            case MyAccountItems.TYPE_FILTER: {
                return new VHAccounts$ViewHolderHeader( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_filter_item,parent,false));
            }
            case MyAccountItems.TYPE_CARD: {
                return new VHAccounts$ViewHolderCard( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_card_item,parent,false));
            }
            case MyAccountItems.TYPE_EPARGNE_BUTTON: {
                return new VHAccounts$ViewHolderButton( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_button,parent,false));
            }

            case MyAccountItems.TYPE_CAGNOTTE: {
                return new VHAccounts$ViewHolderCagnotte( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_cagnotte_item,parent,false));
            }

            case MyAccountItems.TYPE_CASDEN: {
                return new VHAccounts$ViewHolderCasden( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_casden_item2,parent,false));
            }

            case MyAccountItems.TYPE_FAVORITE: {
                return new VHAccounts$ViewHolderFavorite( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_favorite_item,parent,false));
            }
            case MyAccountItems.TYPE_STATUS_AGREGATOR: {
                return new VHAccounts$ViewHolderStatusAgregator( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_status_agregator_item,parent,false));
            }
            case MyAccountItems.TYPE_STATUS_ALLBANK: {
                return new VHAccounts$ViewHolderStatusAllbank( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_status_allbank_item,parent,false));
            }
            case MyAccountItems.TYPE_TOTAL_AVOIR_BRED: {
                return new VHAccounts$ViewHolderTotalAvoirBRED( LayoutInflater.from(parent.getContext() ).inflate(R.layout.viewholder_totalavoir_item,parent,false));
            }
        }
    }

    /**
     * Binds only recyclable holders; a holder marked non-recyclable keeps whatever it showed
     * before. Most cases check the element's class before casting, so a row whose object does not
     * match its view type is left unbound.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.isRecyclable()) {

            switch (holder.getItemViewType()) {
                case MyAccountItems.TYPE_DEFAULT:
                default: {
                    break;
                }
                case MyAccountItems.TYPE_HEADER_BLUE:{
                    Object object = mData.get(position);
                    if(object instanceof  MyAccountItems) {
                        MyAccountItems item = (MyAccountItems) object;
                        ((VHAccounts$ViewHolderHeaderBlue) holder).mTitle.setText(item.libelle);
                    }
                    break;
                }
                case MyAccountItems.TYPE_POSTE:{
                    Object object = mData.get(position);
                    if(object instanceof Poste) {
                        ((VHAccounts$ViewHolderPoste) holder).posteBinder((Poste) object,mListType,position);
                    }
                    break;
                }
                case MyAccountItems.TYPE_HEADER_GREY:{
                    Object object = mData.get(position);
                    if(object instanceof  MyAccountItems) {
                        ((VHAccounts$ViewHolderHeader) holder).binder((MyAccountItems) object,mContext, mListType, (( position != 0 ) && ( ((this.getItemViewType(position-1)) == 1) || ((this.getItemViewType(position-1)) == 2) )));
                    }
                    break;
                }
                case MyAccountItems.TYPE_DATE: {
                    Object object = mData.get(position);
                    if(object instanceof  MyAccountItems) {
                        ((VHAccounts$ViewHolderDate) holder).binder(mUser,(MyAccountItems) object,mContext, false);
                    }
                    break;
                }
                case MyAccountItems.TYPE_LIFEINSURANCE: {
                    Object object = mData.get(position);
                    if(object instanceof  LifeInsurance) {
                        ((VHAccounts$ViewHolderInsurance) holder).binderInsurance((LifeInsurance)object);
                    }
                    break;
                }
                case MyAccountItems.TYPE_LIFEINSURANCE_CONTRACT: {
                    Object object = mData.get(position);
                    if(object instanceof  LifeInsuranceContract) {
                        ((VHAccounts$ViewHolderInsurance) holder).binderInsuranceContract((LifeInsuranceContract)object);
                    }
                    break;
                }
                case MyAccountItems.TYPE_AGGREGATOR: {
                    Object object = mData.get(position);
                    if(object instanceof  AccountAggregatorBankInfo) {
                        ((VHAccounts$ViewHolderAggregator) holder).binder((AccountAggregatorBankInfo)object,mListType);
                    }

                    break;
                }
                // TYPE_INTRADAY uses the same holder class but binds through binder() in its own
                // case below.
                case MyAccountItems.TYPE_OPERATION:
                {
                    Object object = mData.get(position);
                    if(object instanceof  Operation) {
                        ((VHAccounts$ViewHolderOpe) holder).operationBinder((Operation)object,mUser,false);
                    }
                    break;
                }
                case MyAccountItems.TYPE_LOAN: {
                    Object object = mData.get(position);
                    if(object instanceof  Loan) {
                        ((VHAccounts$ViewHolderLoan) holder).loanBinder((Loan)object,mListType);
                    }
                    break;
                }
                case MyAccountItems.TYPE_FILTER: {
                    Object object = mData.get(position);
                    if(object instanceof  MyAccountItems) {
                        MyAccountItems item = (MyAccountItems)object;
                        ((VHAccounts$ViewHolderHeader) holder).mTitle.setText(item.libelle);

                    }
                    break;
                }
                case MyAccountItems.TYPE_CARD : {
                    Object object = mData.get(position);
                    if(object instanceof  Card) {
                        ((VHAccounts$ViewHolderCard) holder).cardBinder((Card) object,mContext);
                    }
                    break;
                }
                case MyAccountItems.TYPE_INTRADAY : {
                    Object object = mData.get(position);
                    if(object instanceof  MyAccountItems) {
                        ((VHAccounts$ViewHolderOpe) holder).binder((MyAccountItems) object, mUser);
                    }
                    break;
                }
                case MyAccountItems.TYPE_EPARGNE_BUTTON : {
                    Object object = mData.get(position);
                    if(object instanceof  MyAccountItems) {
                        MyAccountItems item = (MyAccountItems)object;
                        ((VHAccounts$ViewHolderButton) holder).mTitle.setText(item.libelle);
                    }
                    break;
                }
                case MyAccountItems.TYPE_CAGNOTTE : {
                    Object object = mData.get(position);
                    if(object instanceof ECBredy) {
                        ((VHAccounts$ViewHolderCagnotte) holder).binder((ECBredy) object);
                    }
                    break;
                }
                case MyAccountItems.TYPE_CASDEN : {
                    Object object = mData.get(position);
                    if(object instanceof Casden) {
                        ((VHAccounts$ViewHolderCasden) holder).binder((Casden)object);
                    }
                    break;
                }
                case MyAccountItems.TYPE_FAVORITE : {
                    Object object = mData.get(position);
                    if(object instanceof Favorite) {
                        ((VHAccounts$ViewHolderFavorite) holder).binder((Favorite)object,infosList,mContext, new FavoriteInterface() {
                            @Override
                            public void totalAvoir() {
                                // setfavori later reads "1" as the total choice and shows
                                // Favorite(false).
                                UserManager.saveFavorite("1", mContext);
                                setfavori();
                            }

                            @Override
                            public void noneFavorite() {
                                // "2" is a single character other than "1", so setfavori shows a
                                // plain Favorite().
                                UserManager.saveFavorite("2", mContext);
                                setfavori();
                            }

                            @Override
                            public void favoritePoste(String posteId) {
                                Log.e("DEBUG_FAVORI", "INTERFACE favoritePoste : "+posteId);
                                // An id longer than one character is matched against 000 postes; a
                                // one-character id would be read as a total/none choice instead.
                                UserManager.saveFavorite(""+posteId, mContext);
                                setfavori();
                            }
                        });
                    }
                    break;
                }
                case MyAccountItems.TYPE_STATUS_AGREGATOR : {
                    Object object = mData.get(position);
                    if(object instanceof MyAccountsInfos) {
                        ((VHAccounts$ViewHolderStatusAgregator) holder).binder((MyAccountsInfos)object,mContext);
                    }
                    break;
                }
                case MyAccountItems.TYPE_STATUS_ALLBANK : {
                    Object object = mData.get(position);
                    ((VHAccounts$ViewHolderStatusAllbank) holder).binder((MyAccountsInfos)object,mContext);
                    break;
                }
                case MyAccountItems.TYPE_TOTAL_AVOIR_BRED : {
                    Object object = mData.get(position);
                    ((VHAccounts$ViewHolderTotalAvoirBRED) holder).binder((MyAccountsInfos)object,mContext);
                    break;
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


}
