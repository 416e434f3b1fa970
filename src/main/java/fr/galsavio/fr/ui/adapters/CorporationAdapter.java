/*
 * Builds an expandable list of corporations in a plain ListView. In normal mode each Corporation
 * is a row, at most one of them is open with its Account rows inserted right after it, and a blank
 * row ends the list. In showAllContent mode the rows come unchanged from setRowData instead.
 * getItem maps a flat position to a corporation, an account or null; getItemViewType turns that
 * into 0, 1 or 2; getView inflates and fills the matching layout. Checking a corporation marks all
 * its accounts and adds it to or removes it from the shared AccountListManager current list, and
 * that list supplies the selected-count text.
 */
package fr.galsavio.fr.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.AccountListManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Corporation;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CorporationAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Corporation> mData = new ArrayList<>();
    /**
     * Ready-made rows for showAllContent mode; they may mix Corporation, Account and other
     * objects.
     */
    private ArrayList<Object> mRowData = new ArrayList<>();
    /**
     * Position in mData of the corporation whose accounts are shown, or -1 when none is open.
     */
    private int openCorportationIndex = -1;

    private boolean showAllContent;


    public CorporationAdapter(Context context) {
        if(context != null) {
            inflater = LayoutInflater.from(context);
        }
    }

    /**
     * The open index is reset because the old position may not exist in the new list. data must
     * not be null.
     */
    public void addItems(List<Corporation> data) {
        mData.clear();
        mData.addAll(data);
        openCorportationIndex = -1;
        notifyDataSetChanged();
    }

    public void setRowData(List<Object> data) {
        mRowData.clear();
        mRowData.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Passing the index of the open corporation closes it (back to -1), and any other index opens
     * that corporation instead. Nothing is notified here, so the caller must refresh the list.
     */
    public void setOpenCorportationIndex(int index) {
        if (openCorportationIndex == index) {
            openCorportationIndex = -1;
        } else {
            openCorportationIndex = index;
        }
    }

    public int getOpenCorportationIndex() {
        return openCorportationIndex;
    }

    public boolean isShowAllContent() {
        return showAllContent;
    }

    public void setShowAllContent(boolean showAllContent) {
        this.showAllContent = showAllContent;
        notifyDataSetChanged();
    }

    /**
     * Anything that is neither an Account nor a Corporation, including the null trailing row, gets
     * type 2 and the blank layout.
     */
    @Override
    public int getItemViewType(int position) {
        Object data = getItem(position);

        if (data instanceof Account) {
            return 1;
        } else if (data instanceof Corporation) {
            return 0;
        }

        return 2;
    }

    @Override
    public int getCount() {
        if (showAllContent) {
            return mRowData.size();
        } else {
            // Example: 4 corporations with index 1 open and holding 3 accounts give 4 + 3 + 1 = 8
            // rows.
            if(this.openCorportationIndex >= 0){
                return mData.size() + mData.get(this.openCorportationIndex).getComptes().size() + 1;
            }

            return mData.size() + 1;
        }

    }

    /**
     * BaseAdapter needs every type returned by getItemViewType to be below this count. The count
     * is at least 5, so types 0 to 2 always fit.
     */
    @Override
    public int getViewTypeCount() {
        return mData.size() + 5;
    }

    @Override
    public Object getItem(int position) {
        if (showAllContent) {
            return mRowData.get(position);
        } else {
            if(this.openCorportationIndex == -1 && position == this.mData.size()) {
                return null;
            }

            // Example with 4 corporations, index 1 open and 3 accounts: positions 0 to 1 are
            // corporations 0 to 1, positions 2 to 4 are accounts 0 to 2 (position minus 1 minus
            // 1), and position 7 is the blank row. Positions 5 to 6 map back to corporations 2 to
            // 3 by subtracting the 3 accounts.
            if(this.openCorportationIndex >= 0){
                if(position <= this.openCorportationIndex) {
                    return mData.get(position);
                }else if(position <= this.openCorportationIndex + this.mData.get(this.openCorportationIndex).getComptes().size()) {
                    return mData.get(this.openCorportationIndex).getComptes().get(position - this.openCorportationIndex - 1);
                } else if(position == this.mData.size() + this.mData.get(this.openCorportationIndex).getComptes().size()){
                    return null;
                }else {
                    return mData.get(position - this.mData.get(this.openCorportationIndex).getComptes().size());
                }
            }


            // With nothing open, the position equals the corporation index; the trailing blank
            // position was handled above.
            return mData.get(position);
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        Object data = getItem(position);
        int rowType = getItemViewType(position);

        // A view is inflated only when ListView has none to recycle. ListView recycles per view
        // type, so a reused view already has the layout for rowType.
        if (rowView == null) {
            switch (rowType) {
                case 0:
                    rowView = inflater.inflate(R.layout.selectable_corporation_item, parent, false);
                    break;
                case 1:
                    rowView = inflater.inflate(R.layout.selectable_account_item, parent, false);
                    break;
                default:
                    rowView = inflater.inflate(R.layout.selectable_blank_item, parent, false);
                    break;
            }
        }


        switch (rowType) {
            case 0:
                Corporation corporation = (Corporation) data;
                CheckBox corporationCheckbox = (CheckBox) ViewHolder.get(rowView, R.id.checkBox);
                TextView corpNametitle = (TextView) ViewHolder.get(rowView, R.id.nameTextView);
                TextView numberOfSelectedAccountTextView = (TextView) ViewHolder.get(rowView, R.id.numberOfSelectedAccountTextView);
                ImageView openIndicationImage = (ImageView) ViewHolder.get(rowView, R.id.openIndicationImage);

                // The old listener is removed first, so setting the checked state of a recycled
                // row does not fire the previous corporation's handler.
                corporationCheckbox.setOnCheckedChangeListener(null);
                corporationCheckbox.setChecked(corporation.isSelected());
                corpNametitle.setText(corporation.getRaisonSociale());

                // The first number counts the accounts held for this corporation, matched by
                // getIdPM, in the shared current list; it is 0 if the corporation is absent. For
                // example, 2 of 3 gives "2/3 comptes sélectionnés", while 0 or 1 uses the singular
                // wording.
                Corporation currentCorp = AccountListManager.getSharedInstance().getCorporationFromCurrentList(corporation.getIdPM());
                int selectedSize = 0;
                if (currentCorp != null){
                    selectedSize = currentCorp.getComptes().size();
                }

                String numberOfSelected =  selectedSize + "/" +  corporation.getComptes().size();
                if(selectedSize <= 1){
                    numberOfSelected = numberOfSelected + " compte sélectionné";
                }else{
                    numberOfSelected = numberOfSelected + " comptes sélectionnés";
                }
                numberOfSelectedAccountTextView.setText(numberOfSelected);
                // Comparing the flat position with the open index works because an open
                // corporation's position equals its index in mData.
                if(this.openCorportationIndex == position ) {
                    openIndicationImage.setImageResource(R.drawable.img_fleche_bas_blanc);
                }else{
                    openIndicationImage.setImageResource(R.drawable.img_fleche_droite_blanc);
                }

                // Checking or unchecking applies to every account of the corporation and updates
                // the shared list. The list is then redrawn so open account rows and the counts
                // show the change.
                corporationCheckbox.setOnCheckedChangeListener((v, isChecked) -> {

                    for(Account compte : corporation.getComptes()){
                        compte.selected = isChecked;
                    }
                    corporation.setSelected(isChecked);

                    if(isChecked) {
                        AccountListManager.getSharedInstance().addCorporationToCurrentList(corporation);
                    }else{
                        AccountListManager.getSharedInstance().removeCorporationToCurrentList(corporation);
                    }
                    notifyDataSetChanged();
                });


                break;

            case 1:
                Account account = (Account) data;
                CheckBox accountCheckbox = (CheckBox) ViewHolder.get(rowView, R.id.checkBox);
                TextView accountTitle = (TextView) ViewHolder.get(rowView, R.id.nameTextView);
                TextView accountNumero = (TextView) ViewHolder.get(rowView, R.id.accountNumberTextView);



                // Account rows only display their selected flag; no change listener is attached
                // here.
                accountCheckbox.setChecked(account.selected);
                accountTitle.setText(account.intitule);
                accountNumero.setText("Compte n°" + account.numeroFormate);



                break;

        }






        return rowView;
    }
}
