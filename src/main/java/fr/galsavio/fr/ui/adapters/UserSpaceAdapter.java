/*
 * Shows a list of space cards, one per MainMenu entry, sized against the screen width, where each
 * card offers a connection button and a button that reveals the account balance for a few seconds.
 * setData computes the card width from the screen width and entry count, and the view holder
 * applies that width and edge margins on bind. Revealing the balance uses a token saved for the
 * current user and space; without a user or token, or when the token fails, control goes back to
 * the activity through UserSpaceListener.logging with needPassword true. setUser must be called
 * before a reveal tap for the saved-token path to run.
 */
package fr.galsavio.fr.ui.adapters;

import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Balance;
import fr.galsavio.fr.data.models.Menu.MainMenu;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.BredAppCompatTextView;
import fr.galsavio.fr.utils.Anim;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.Dim;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.SpaceManager;

import java.util.ArrayList;

public class UserSpaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<MainMenu> mData = new ArrayList<>();
    /**
     * Activity used for screen metrics, dp conversion and saved-token lookups.
     */
    public BREDActivity mContext;

    private UserSpaceListener mListener;
    private User mUser;
    /**
     * Card width in px computed by metric; 0 means no width is forced on the card.
     */
    private int deviceWidth = 0;

    //region Constructeur
    public UserSpaceAdapter(BREDActivity activity, UserSpaceListener listener) {
        mListener = listener;
        mContext = activity;
    }
    //endregion

    //region Accessors
    public ArrayList<MainMenu> getData() {
        // Returns the live backing list; edits made to it are not announced to the RecyclerView.
        return mData;
    }

    public void setUser(User user) {
        mUser = user;
    }

    /**
     * A null list is ignored and the current cards stay. The width is computed from the incoming
     * list before it replaces the old one, so holders created or rebound afterwards use the new
     * width.
     */
    public void setData(ArrayList<MainMenu> data) {
        if (data != null) {
            metric(data);
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Picks the card width from the entry count: more than two gives screen/2.5 minus 20 dp, two
     * gives half the screen minus 20 dp, one gives the full width. On a 1080 px screen where 20 dp
     * converts to 60 px, that is 432-60=372, 540-60=480 or 1080 px; an empty list leaves the
     * previous width.
     */
    public void metric(ArrayList<MainMenu> data) {

        DisplayMetrics metrics = new DisplayMetrics();
        if (mContext != null) {
            mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (data.size()>2){
                deviceWidth = (int) ((metrics.widthPixels) / 2.5) - Dim.dpToPx(mContext, 20);
            } else if (data.size() == 2) {
                deviceWidth = (metrics.widthPixels) / 2  - Dim.dpToPx(mContext, 20);
            } else if (data.size() == 1) {
                deviceWidth = (metrics.widthPixels);
            }
        }
    }

    //endregion

    //region Override
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Every card shares one view type.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Holders are inner instances, so they read deviceWidth, mUser and mListener from this
        // adapter.
        return new ViewHolderMenuItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_space_item, parent, false), mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolderMenuItem viewHolderMenuItem = (ViewHolderMenuItem) holder;
        viewHolderMenuItem.bind(mData.get(position), position);
    }
    //endregion

    //region Sub classes
    public class ViewHolderMenuItem extends RecyclerView.ViewHolder {

        public AppCompatTextView mTitle;
        public AppCompatTextView mAmount;
        public AppCompatButton mConnectionButton;
        public LinearLayout mItemContainer;
        public View mView;
        public BredAppCompatTextView mHideAmountButton;

        public ViewHolderMenuItem(View view, FragmentActivity activity) {
            super(view);

            mTitle = (AppCompatTextView) view.findViewById(R.id.title);
            mAmount = (AppCompatTextView) view.findViewById(R.id.amount);
            mHideAmountButton = (BredAppCompatTextView) view.findViewById(R.id.hideAmountButton);
            mConnectionButton = (AppCompatButton) view.findViewById(R.id.connectionButton);
            mItemContainer = (LinearLayout) view.findViewById(R.id.itemContainer);
            mView = view;
            // Applied at creation and again in bind, so cards created before a later setData also
            // get the new width when rebound.
            if (deviceWidth > 0 ) {
                mView.getLayoutParams().width = deviceWidth;
            }
        }

        /**
         * Shows the reveal button in place of the amount and replaces its click handler, so the
         * next tap asks the listener for a password login instead of fetching the balance again.
         */
        public void errorGetBalance(final MainMenu menu) {
            mAmount.setVisibility(View.GONE);
            mHideAmountButton.setVisibility(View.VISIBLE);
            mHideAmountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.logging(menu.universKey, true);
                    }
                }
            });
        }

        /**
         * Sets width and margins, wires both buttons, and resets the card to its hidden-amount
         * state, since a recycled holder may still show another card's balance.
         */
        public void bind(final MainMenu menu, final int position) {

            if (deviceWidth > 0 ) {
                mView.getLayoutParams().width = deviceWidth;
            }

            // The cast needs RecyclerView layout params; margins default to 5 dp, with 15 dp on
            // the outer edge of the first and last cards. A single card is position 0, so it gets
            // 15 dp left and 5 dp right.
            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) mView.getLayoutParams();
            params.leftMargin = Dim.dpToPx(mContext,5);
            params.rightMargin = Dim.dpToPx(mContext,5);

            if (position == 0) {
                params.leftMargin = Dim.dpToPx(mContext, 15);
            }
            else if (mData != null && position == mData.size() - 1) {
                params.rightMargin = Dim.dpToPx(mContext, 15);
            }

            // Needed because the params were changed in place rather than set anew.
            mView.requestLayout();


            Log.e("AUTHENT_UNIVERS", "USERSPACEADAPTER token [title][" + menu.title + "][universKey][" + menu.universKey + "]");

            // Reveal tap: refreshes the title, then looks up a token saved for mUser.cleTechnique
            // and this space's universKey; only with a token is the balance fetched.
            mHideAmountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menu != null) {
                        mTitle.setText(SpaceManager.getTitle(menu.title));
                        mTitle.setContentDescription(SpaceManager.getTitle(menu.title));
                        if (mUser != null) {
                            String token = UserManager.getSavedTokenMenu(mUser.cleTechnique, menu.universKey, mContext);
                            // l'utilisateur a déjà une connexion à cet espace
                            if (token != null) {
                                mAmount.setVisibility(View.VISIBLE);
                                // The loading text is shown, set as description and announced, so
                                // screen-reader users hear the wait.
                                mAmount.setText("Chargement");
                                mAmount.setContentDescription("Chargement");
                                mAmount.announceForAccessibility("Chargement");
                                UserManager.getBalance(token, new Callback<Balance>() {
                                    @Override
                                    public void success(Balance balance) {
                                        // A reply with no amount is handled like a rejected token.
                                        if (balance != null && balance.montant != null) {
                                            mHideAmountButton.setVisibility(View.GONE);
                                            // Falls back to the euro sign when the reply gives no
                                            // currency symbol.
                                            String currency = "€";
                                            if (balance.montant.monnaie != null && balance.montant.monnaie.symbole != null) {
                                                currency = balance.montant.monnaie.symbole;
                                            }
                                            mAmount.setText(SommeNumberFormat.formatMoney(balance.montant.valeur) + " " + currency);
                                            // The spoken form uses the unformatted value, so it
                                            // can differ from the on-screen text.
                                            mAmount.setContentDescription(balance.montant.valeur + currency);
                                            mAmount.announceForAccessibility(balance.montant.valeur + currency);

                                            // After 3000 ms the amount fades out and the reveal
                                            // button fades in, each over 1000 ms, hiding the
                                            // balance again.
                                            Handler handler = new Handler();
                                            handler.postDelayed(() -> {
                                                Anim.fadeOutAnimation(mAmount, 1000);
                                                Anim.fadeInAnimation(mHideAmountButton, 1000);
                                            }, 3000);

                                        }
                                        else {
                                            errorGetBalance(menu);
                                            // l'utilisateur n'a plus de droits sur cet espace, correspond à un token périmé, supprimer le token en base.
                                            UserManager.deleteSavedTokenMenu(mUser.cleTechnique, menu.universKey, mContext);
                                            // Follows the removal of the stale token, so the next
                                            // reveal tap takes the login path; the visual-account
                                            // flag is reset before the listener is asked for a
                                            // password login.
                                            SessionManager.newInstance().setVisualAccountAlreadyDisplayed(false);
                                            if (mListener != null) {
                                                mListener.logging(menu.universKey, true);
                                            }
                                        }
                                    }

                                    @Override
                                    public void failure(BREDError error) {
                                        // l'utilisateur n'a plus de droits sur cet espace, correspond à un token périmé, supprimer le token en base.
                                        UserManager.deleteSavedTokenMenu(mUser.cleTechnique, menu.universKey, mContext);
                                        SessionManager.newInstance().setVisualAccountAlreadyDisplayed(false);
                                        if (mListener != null) {
                                            mListener.logging(menu.universKey, true);
                                        }
                                    }
                                });
                            }

                            // Pas d'authentification préalable à cet espace
                            else {
                                // No saved token, so the user must authenticate to this space
                                // first.
                                Log.e("COUP_DOEIL", "-mHideAmountButton.setOnClickListener CAS 7");
                                if (mListener != null) {
                                    mListener.logging(menu.universKey, true);
                                }
                            }
                        }
                        else {
                            // No current user was set through setUser, so no token can be looked
                            // up.
                            Log.e("COUP_DOEIL", "-mHideAmountButton.setOnClickListener CAS 4");
                            if (mListener != null) {
                                mListener.logging(menu.universKey, true);
                            }
                        }
                    }
                    else {
                        Log.e("AUTHENT_UNIVERS", "-mHideAmountButton.setOnClickListener CAS 5");
                        if (mListener != null) {
                            mListener.logging(menu.universKey, true);
                        }
                    }
                }
            });

            if (menu != null) {
                mTitle.setText(SpaceManager.getTitle(menu.title));
                BREDUtils.setContentDescription(mItemContainer,SpaceManager.getTitle(menu.title)+ "");
                BREDUtils.setContentDescription(mConnectionButton, "Accéder à "+SpaceManager.getTitle(menu.title));
            }
            // Each bind starts hidden: amount gone, reveal button visible.
            mAmount.setVisibility(View.GONE);
            mHideAmountButton.setVisibility(View.VISIBLE);
            // The connection button asks for access without a password prompt, unlike the reveal
            // paths.
            mConnectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.logging(menu.universKey, false);
                    }
                }
            });
        }
    }
    //endregion

    public interface UserSpaceListener {
        /**
         * Called with the space's universKey; needPassword is true from the reveal and
         * balance-failure paths and false from the connection button.
         */
        void logging(String universKey, boolean needPassword);
    }
}
