/*
 * Shows a list of transfer types, one row per AccountSelectionItem, with the row's title and icon
 * text chosen from the item's index (100 to 105). setData replaces the rows, and bind fills each
 * row. A click on a row first stores that row's item as the current selection, then notifies the
 * MyComboTransferInterface listener without arguments, so the listener must read the choice back
 * through getSelectionSelected. The static tables getIcon and getTextByIndex are used by bind and
 * are public.
 */
package fr.galsavio.fr.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.YoutubeActivity;
import fr.galsavio.fr.ui.adapters.items.AccountSelectionItem;
import fr.galsavio.fr.ui.fragments.MyComboTransferInterface;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewLight;

import java.util.ArrayList;

public class ComboTransferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



    /**
     * The adapter owns this copy of the rows; setData clears and refills it instead of keeping the
     * caller's list.
     */
    private ArrayList<AccountSelectionItem> mData = new ArrayList<>();
    private Activity mContext;
    /**
     * Item of the last clicked row. It is null until a row is clicked or setSelectionSelected is
     * called, and the listener reads it after onTransferTypeSelected.
     */
    private AccountSelectionItem mSelectionSelected = null;

    public AccountSelectionItem getSelectionSelected() {
        return mSelectionSelected;
    }

    public void setSelectionSelected(AccountSelectionItem selectionSelected) {
        Log.e("TRANSFER_DEBUG","ComboTransferAdapter  setSelectionSelected");
        mSelectionSelected = selectionSelected;
    }

    private MyComboTransferInterface mListener;

    public ComboTransferAdapter(Activity context, MyComboTransferInterface listener) {
        this.mContext = context;
        this.mListener = listener;
    }



    /**
     * A null list is ignored and the current rows stay on screen; an empty list clears them.
     */
    public void setData(ArrayList<AccountSelectionItem> data) {
        if (data != null) {
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every row uses the same layout, so one constant type is enough.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ComboTransferAdapter.ViewHolderComboTransferItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_combo_transfer, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        AccountSelectionItem data = mData.get(position);
        ComboTransferAdapter.ViewHolderComboTransferItem viewHolder = (ComboTransferAdapter.ViewHolderComboTransferItem) holder;
        viewHolder.bind(data);
    }


    /**
     * Maps an item index to the text placed in the icon view. Index 103 returns the marker
     * "PAYLIB", which bind turns into the image view instead, and any index outside 100 to 105
     * returns null.
     */
    public static String getIcon(int index){
        switch (index){
            case 100: return "\uf192";
            case 101: return "\uf534";
            case 102: return "\uf4c2";
            case 103: return "PAYLIB";
            case 104: return "\uf7a2";
            case 105: return "\uf029";
        }
        return null;
    }


    /**
     * Uses the same index range as getIcon but falls back to "Virement" for any other index, so
     * the title is never null.
     */
    public static String getTextByIndex(int index){
        switch (index){
            case 100: return "Virement Ponctuel";
            case 101: return "Virement Permanent";
            case 102: return "Versement sur Assurance Vie";
            case 103: return "Virement Paylib";
            case 104: return "Virement internationale";
            case 105: return "Demander un paiment par QRCode";
        }
        return "Virement";
    }


    public class ViewHolderComboTransferItem extends RecyclerView.ViewHolder {


        private BredAppCompatTextViewLight icon;
        private AppCompatTextView title;
        private AppCompatTextView subtitle;
        private LinearLayout comboContainer;
        private ImageView iconPaylib;
        private AppCompatTextView tutoVideoButton;


        public ViewHolderComboTransferItem(View view) {
            super(view);


            this.icon = view.findViewById(R.id.icon);
            this.title = view.findViewById(R.id.title);
            this.subtitle = view.findViewById(R.id.subtitle);
            this.tutoVideoButton = view.findViewById(R.id.tutoVideoButton);
            LinearLayout buttonContainer = view.findViewById(R.id.buttonContainer);

            this.comboContainer = view.findViewById(R.id.comboContainer);
            this.iconPaylib = view.findViewById(R.id.iconPaylib);

            // The tutorial button starts hidden and bind never shows it, so its click handler only
            // runs if the view is made visible some other way.
            tutoVideoButton.setVisibility(View.GONE);

        }

        public void bind( AccountSelectionItem data) {




            this.title.setText(getTextByIndex(data.index));
            String iconletter = getIcon(data.index);
            // The null check covers unknown indexes. For index 103 the image and subtitle are
            // shown and the text icon becomes INVISIBLE, which keeps its space. Every other index
            // hides the subtitle with GONE.
            if (iconletter != null && iconletter.equalsIgnoreCase("PAYLIB")) {

                this.iconPaylib.setVisibility(View.VISIBLE);
                this.icon.setVisibility(View.INVISIBLE);
                subtitle.setVisibility(View.VISIBLE);
            }

            else{
                subtitle.setVisibility(View.GONE);
                this.iconPaylib.setVisibility(View.INVISIBLE);
                this.icon.setVisibility(View.VISIBLE);
                // For an unknown index iconletter is null, and a TextView shows null text as
                // empty.
                this.icon.setText(iconletter);
            }


            // The field is written before the callback, so getSelectionSelected already returns
            // this row's item inside onTransferTypeSelected. Each bind replaces the listener, so a
            // recycled holder always points at its current item.
            this.comboContainer.setOnClickListener( view -> {

                //Start Listener
                mSelectionSelected = data;
                if (mListener != null) {
                    mListener.onTransferTypeSelected();
                }

            });

            this.tutoVideoButton.setOnClickListener( view -> {



                // Opens YoutubeActivity from the adapter's Activity and passes the video id in the
                // VIDEO_ID extra.
                Intent intent = new Intent(mContext, YoutubeActivity.class);
                intent.putExtra("VIDEO_ID", "dGbRY113LcU");
                mContext.startActivity(intent);

            });


        }


    }

}
