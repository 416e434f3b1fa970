/*
 * Fills the bottom sheet where the favourite is chosen: Poste rows, two fixed Favorite choices and
 * separator rows share one RecyclerView. getItemViewType gives 0 for a Poste, the Favorite's own
 * type field for a Favorite and 3 for anything else. onCreateViewHolder and onBindViewHolder
 * choose layouts and binders from that number. A click on a Poste or Favorite row calls the
 * matching FavoriteInterface method when a listener is set, then always dismisses the
 * BottomSheetDialog given to the constructor.
 */
package fr.galsavio.fr.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Favorite;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5ProRegular;

import java.util.ArrayList;

public class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Mixed row objects in display order; anything that is neither a Poste nor a Favorite becomes
     * a separator row.
     */
    private ArrayList<Object> mData = new ArrayList<>();
    private BottomSheetDialog mBottomDialog;
    public Activity mContext;
    private FavoriteInterface mFavoriteListener;


    public FavoriteAdapter(Activity context, BottomSheetDialog bottomDialog, FavoriteInterface listener) {
        this.mContext = context;
        this.mBottomDialog = bottomDialog;
        this.mFavoriteListener = listener;
    }

    /**
     * A null list keeps the current rows.
     */
    public void setData(ArrayList<Object> data) {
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

    @Override
    public int getItemViewType(int position) {
        Object data =  mData.get(position);
        if (data instanceof Poste) {
             return 0;
        } else if (data instanceof Favorite) {
            // The Favorite's type is used directly as the view type, so it shares the numbering
            // with 0 for Poste and 3 for separators. Only types 1 and 2 have a binder.
            return ((Favorite) data).type;
        }
        return 3;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case 0:
                return new ViewHolderFavoritePosteItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_poste_item, parent, false), this.mContext);
            case 1:
            case 2:
                return new ViewHolderOtherItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_other_item, parent, false), this.mContext);

            case 3:
                return new ViewHolderOrItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_or_item, parent, false));
        }
        // Unknown view types fall back to the separator layout.
        return new FavoriteAdapter.ViewHolderOrItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_or_item, parent, false));

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Separator rows (type 3) are not bound, because their holder has no views to fill.
        if (getItemViewType(position) == 0) {
            Object data = mData.get(position);
            FavoriteAdapter.ViewHolderFavoritePosteItem viewHolder = (FavoriteAdapter.ViewHolderFavoritePosteItem) holder;
            viewHolder.binder((Poste) data);
            return;
        }
        else if (getItemViewType(position) == 2 || getItemViewType(position) == 1) {

            Object data = mData.get(position);
            FavoriteAdapter.ViewHolderOtherItem viewHolder = (FavoriteAdapter.ViewHolderOtherItem) holder;
            viewHolder.binder((Favorite) data);
        }

    }

    public class ViewHolderFavoritePosteItem extends RecyclerView.ViewHolder {

        public View mView;
        public AppCompatTextView mTitle;
        public AppCompatTextView mSubtitle;
        public BredAppCompatTextViewV5 icon;


        public ViewHolderFavoritePosteItem(View view, Activity context) {
            super(view);
            this.mTitle = (AppCompatTextView) view.findViewById(R.id.title);
            this.mSubtitle = (AppCompatTextView) view.findViewById(R.id.subtitle);
            this.icon = (BredAppCompatTextViewV5) view.findViewById(R.id.icon);
            mView = view;
        }

        public void binder(Poste data) {


            mView.setOnClickListener(view -> {
                if (FavoriteAdapter.this.mFavoriteListener != null) {
                    FavoriteAdapter.this.mFavoriteListener.favoritePoste(data.numero);
                }
                FavoriteAdapter.this.mBottomDialog.dismiss();
            });
            // The stored favourite is compared with this row's numero, ignoring case. If nothing
            // longer than one character is stored, the check icon keeps whatever visibility it
            // already had.
            String favoriteChoice = UserManager.getFavorite(FavoriteAdapter.this.mContext);

            if (favoriteChoice != null && favoriteChoice.length() > 1) {
                if (data.numero.equalsIgnoreCase(favoriteChoice)) {
                    this.icon.setVisibility(View.VISIBLE);
                }else{
                    this.icon.setVisibility(View.GONE);
                }
            }

            // Title and subtitle are written only when their source is non-empty; otherwise the
            // text already in the view stays. The subtitle joins libelle and numeroFormate with "
            // - n°".
            if(data.accountTitulaire != null && !data.accountTitulaire.isEmpty()) {
                this.mTitle.setText(data.accountTitulaire);
            }
            if(data.numeroFormate != null && !data.numeroFormate.isEmpty()) {
                this.mSubtitle.setText(data.libelle + " - n°" + data.numeroFormate);
            }

        }
    }

    public class ViewHolderOtherItem extends RecyclerView.ViewHolder {

                public View mView;
        public AppCompatTextView title;
        public BredAppCompatTextViewV5 mCheckButton;
        public BredAppCompatTextViewV5ProRegular mIcon;


        public ViewHolderOtherItem(View view, Activity context) {
            super(view);
            this.mIcon = (BredAppCompatTextViewV5ProRegular) view.findViewById(R.id.icon);
            this.title = (AppCompatTextView) view.findViewById(R.id.title);
            this.mCheckButton = (BredAppCompatTextViewV5) view.findViewById(R.id.checkButton);

            mView = view;
        }

        /**
         * Type 1 is the total-of-holdings choice and calls totalAvoir; type 2 is the no-favourite
         * choice and calls noneFavorite. Labels and icon text are set only for these two types.
         */
        public void binder(Favorite favorite) {

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mFavoriteListener != null) {
                        if (favorite.type == 1) {
                            mFavoriteListener.totalAvoir();
                        } else if (favorite.type == 2){
                            mFavoriteListener.noneFavorite();
                        }
                    }
                    FavoriteAdapter.this.mBottomDialog.dismiss();

                }
            });

            if (favorite.type == 1) {
                this.mIcon.setText("\uf46d");
                this.title.setText("TOTAL DE MES AVOIRS");

            } else if (favorite.type == 2) {
                this.title.setText("JE N'AI PAS DE FAVORI");
                this.mIcon.setText("\uf070");
            }

            // The check mark follows the Favorite's isSelected flag, which this adapter reads but
            // never changes.
            if(favorite.isSelected) {
                this.mCheckButton.setVisibility(View.VISIBLE);
            }else{
                this.mCheckButton.setVisibility(View.GONE);
            }



        }
    }

    /**
     * Separator row that holds only its inflated layout.
     */
    public class ViewHolderOrItem extends RecyclerView.ViewHolder {

        public ViewHolderOrItem(View view) {
            super(view);

        }
    }
}
