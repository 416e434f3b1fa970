/*
 * Holds the favourites row and, on each bind, builds a bottom sheet that lets the user pick a
 * favourite: one of the BRED accounts whose nature code is "000", or either of two fixed favourite
 * options. Both buttons in the row only show the dialog built by the latest binder call, so taps
 * before a bind with categories do nothing. The binder reads the stored favourite to pre-select an
 * entry, hands the mixed list to a FavoriteAdapter, and loads a circular header image through a
 * shared Picasso instance.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Favorite;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.adapters.FavoriteAdapter;
import fr.galsavio.fr.ui.adapters.FavoriteInterface;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountsInfos;

import java.util.ArrayList;

public class VHAccounts$ViewHolderFavorite extends RecyclerView.ViewHolder {
    public LinearLayout favoriteButton;
    public FrameLayout modifyFavoriteButton;

    /**
     * Replaced by every binder call that gets non-null categories; null until then.
     */
    public BottomSheetDialog mBottomDialog;

    /**
     * Static, so one Picasso instance is built lazily and shared by all holders of this class.
     */
    private static Picasso sPicasso;

    public VHAccounts$ViewHolderFavorite(View v) {
        super(v);

        modifyFavoriteButton = v.findViewById(R.id.modifyFavoriteButton);
        favoriteButton = v.findViewById(R.id.favoriteButton);


        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBottomDialog != null) {
                    mBottomDialog.show();
                }
            }
        });

        modifyFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBottomDialog != null) {
                    mBottomDialog.show();
                }
            }
        });
    }


    public void binder(Favorite favoriteTmp, ArrayList<MyAccountsInfos> comptesCategories, FragmentActivity activity, FavoriteInterface favoriteInterface) {

        // A null favourite leaves the button's visibility as it was.
        if (favoriteTmp != null) {
            if (favoriteTmp.showFirstScreen) {
                favoriteButton.setVisibility(View.VISIBLE);
            }
            else {
                favoriteButton.setVisibility(View.GONE);
            }
        }


        if (comptesCategories != null) {
            ArrayList listFavoriteOptions = new ArrayList();

            ArrayList<Poste> listAccount = new ArrayList<>();

            for (MyAccountsInfos accounts : comptesCategories) {
                // Only Poste items of BRED categories with nature code "000" become selectable
                // accounts; other item types are skipped.
                if (accounts.isBred) {
                    if (accounts.items != null) {
                        for (Object item: accounts.items) {
                            if (item instanceof Poste) {
                                Poste poste = (Poste) item;
                                if (poste.codeNature.equalsIgnoreCase("000")) {
                                    listAccount.add(poste);//only account
                                }
                            }
                        }
                    }
                }
            }

            //Create favorite bottom dialog
            mBottomDialog = new BottomSheetDialog(activity);
            mBottomDialog.setContentView(R.layout.bottom_dialog_favorite_account);
            mBottomDialog.setCanceledOnTouchOutside(true);
            // The sheet is forced fully open each time it shows, rather than stopping at its peek
            // height.
            mBottomDialog.setOnShowListener(dialog -> {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                BottomSheetBehavior behavior = d.getBehavior();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            });


            ImageView mImageView = mBottomDialog.findViewById(R.id.imageView);
            AppCompatButton mCloseBtn = mBottomDialog.findViewById(R.id.cancelButton);

            mCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBottomDialog.dismiss();
                }
            });


            RecyclerView mRecyclerView = mBottomDialog.findViewById(R.id.recyclerview);

            mRecyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));

            final FavoriteAdapter favoriteAdapter = new FavoriteAdapter(activity, mBottomDialog, favoriteInterface);

            String favoriteDefault = UserManager.getFavorite(activity);//stored value

            // The stored value is read as follows: null keeps 2, a string longer than one
            // character is taken as an account number and gives 0, and a single character is
            // parsed as the option number, so "1" gives 1 and an account number gives 0.
            int cardFavorite = 2;//default value
            if (favoriteDefault != null) {
                if (favoriteDefault.length() > 1) {
                    cardFavorite = 0;//set favorite value to accounts
                } else {
                    cardFavorite = Integer.parseInt(favoriteDefault);
                }
            }

            // Every account is listed; only the one whose number matches the stored value is
            // flagged as favourite.
            if (cardFavorite == 0 && favoriteDefault != null) {
                for (Poste account : listAccount) {
                    if (favoriteDefault.equalsIgnoreCase(account.numero)) {
                        account.isFavorite = true;
                        listFavoriteOptions.add(account);
                    } else {
                        listFavoriteOptions.add(account);
                    }
                }
            } else {
                listFavoriteOptions.addAll(listAccount);
            }

            // The list mixes Poste, String separators and Favorite items, ending in accounts,
            // "OR", option 1, "OR", option 2, and the adapter receives all three kinds.
            listFavoriteOptions.add("OR");

            // Each option is marked selected when it matches cardFavorite; with nothing stored,
            // option 2 is selected.
            listFavoriteOptions.add(new Favorite(1, (cardFavorite == 1)));

            listFavoriteOptions.add("OR");

            listFavoriteOptions.add(new Favorite(2, (cardFavorite == 2)));

            favoriteAdapter.setData(listFavoriteOptions);

            mRecyclerView.setAdapter(favoriteAdapter);

            if (sPicasso == null) {
                Picasso.Builder builder = new Picasso.Builder(activity.getApplicationContext());
                // Failed image loads only print their stack trace.
                builder.listener((picasso, uri, exception) -> exception.printStackTrace());
                sPicasso = builder.build();
            }
            RequestCreator request = sPicasso.load(R.drawable.img_bulle_favorite);
            // fit resizes the image to the image view's bounds before the circle crop is applied.
            request.fit();
            request.transform(new VHAccounts$PicassoCircleTransformation());
            request.into(mImageView);


        }
    }





}
