/*
 * Shows a mixed list of Poste entries, Favorite entries and other objects in a RecyclerView and
 * reacts to taps on the rows. getItemViewType picks a view type from each element,
 * onCreateViewHolder turns that type into one of three row holders, and onBindViewHolder fills in
 * only Poste rows, since the other rows set up their behaviour in their constructors. Tapping a
 * Poste row asks UserManager.directeGenerate for a token, stores it against the univers of the
 * static MainActivity.mMainMenu and then calls the listener. Tapping a mask row instead deletes
 * the saved token and poste for that univers before calling the listener. Both row listeners read
 * MainActivity.mMainMenu at tap time, so when it or its universKey is null nothing is saved or
 * deleted.
 */
package fr.galsavio.fr.ui.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Favorite;
import fr.galsavio.fr.data.models.GenerateToken;
import fr.galsavio.fr.data.models.Menu.MainMenu;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.fragments.VisualDialogListener;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5ProRegular;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;

import java.util.ArrayList;

public class VisualAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own copy of the rows. It can hold Poste, Favorite or any other object, and
     * setData replaces its contents rather than the list itself.
     */
    private ArrayList<Object> mData = new ArrayList<>();
    /**
     * The row holders are inner classes of this adapter, so they read this field when a tap
     * happens, not when the row is created. When it is null, taps still do their work but nobody
     * is notified.
     */
    public VisualDialogListener mListener;
    /**
     * Handed to each Poste and mask row holder as the activity used to save or delete tokens and
     * to show error dialogs.
     */
    public BREDActivity mContext;

    public VisualAccountAdapter(BREDActivity context, VisualDialogListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    /**
     * Copies the given elements into mData and redraws every row. A null argument is ignored and
     * the current rows stay on screen, while an empty list clears them. Because the elements are
     * copied, later changes to the caller's list only show after another setData call.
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
    public long getItemId(final int position) {
        // Ids are plain positions, so an id names a slot in the list rather than a particular
        // element. After setData, the same id can point to a different element.
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        // A Poste always maps to 0, and a Favorite supplies its own type field, so that value
        // decides its row. Any other object maps to 3, the separator row.
        Object element = mData.get(position);
        if(element instanceof Poste) {
            return 0;
        } else if(element instanceof Favorite){
            return ((Favorite) element).type;
        }
        else
            return 3;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 1 and 2, and any value not listed, build a mask row, while 0 builds a Poste row
        // and 3 builds the separator. The default label placed before case 3 has no effect on
        // this, because a switch matches the listed cases first.
        switch (viewType) {

            case 0:
                return new ViewHolderPosteItem(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.account_visual_item, parent, false), mContext);
            case 1:
            case 2:
                return new ViewHolderMaskItem(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.visual_mask_item, parent, false), mContext);

            default:
                return new ViewHolderMaskItem(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.visual_mask_item, parent, false), mContext);
            case 3:
                return new ViewHolderOrItem(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.favorite_or_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Only Poste rows need binding per position. Mask and separator rows set up everything in
        // their constructors, so their cases and any other type do nothing here.
        switch (getItemViewType(position)) {

            case 0:
                ((ViewHolderPosteItem) holder).bind((Poste)mData.get(position));
                break;
            case 1:
            case 2:
            case 3:
                break;
        }
    }


    /**
     * Row for one Poste: it shows accountTitulaire and the formatted number, and a tap fetches a
     * token for that poste.
     */
    public class ViewHolderPosteItem extends RecyclerView.ViewHolder {

        public View mView;
        public AppCompatTextView mTitle;
        public AppCompatTextView mSubtitle;
        public FragmentActivity mActivity;
        public LoadingView mLoadingView;

        public ViewHolderPosteItem(@NonNull View itemView, FragmentActivity activity) {
            super(itemView);

            mTitle = itemView.findViewById(R.id.title);
            mSubtitle = itemView.findViewById(R.id.subtitle);

            // Spinner shown while the token request runs and hidden again in both outcomes.
            mLoadingView = itemView.findViewById(R.id.loadingView);

            mActivity = activity;
            mView = itemView;
        }

        /**
         * The click listener is set anew on every bind, so a recycled row acts on the poste it now
         * shows. Each text view is written only when its source string is non-null and non-empty;
         * otherwise the view keeps its current text.
         */
        public void bind(Poste poste) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On fait un direct generate sur le poste
                    mLoadingView.setVisibility(View.VISIBLE);
                    Log.e("COUP_DOEIL", "(ViewHolderPosteItem)[directeGenerate][poste]["+poste.numero+"]");

                    // The poste number is passed as a String built by concatenation, and the
                    // loading view was made visible just before the request.
                    UserManager.directeGenerate(""+poste.numero, new Callback<GenerateToken>() {
                        @Override
                        public void success(GenerateToken generateToken) {

                            // The flag is set on success and on failure alike.
                            SessionManager.newInstance().setVisualAccountAlreadyDisplayed(true);

                            // on cherche le token puis univers puis on sauvegarde
                            User user = UserManager.getUser();
                            if (user != null) {
                                // mis à jour du token et du menu
                                ArrayList<MainMenu> ListMenu = user.menus;
                                if(ListMenu !=null)
                                {
                                    for (MainMenu m : user.menus)
                                    {
                                        Log.e("COUP_DOEIL", "(ViewHolderPosteItem)[directeGenerate]["+m.title+"]["+m.universKey+"]");

                                        // Matches the menu whose universKey equals that of
                                        // MainActivity.mMainMenu, ignoring case, so "abc" matches
                                        // "ABC". A null anywhere in this chain skips the match, so
                                        // no token is saved when the main menu or its key is
                                        // missing.
                                        if(m.universKey !=null && MainActivity.mMainMenu !=null && MainActivity.mMainMenu.universKey !=null && m.universKey.equalsIgnoreCase(MainActivity.mMainMenu.universKey))
                                        {
                                            // The new token is set on the user's menu object, then
                                            // saved together with the poste number under the
                                            // user's cleTechnique and the univers key. The break
                                            // stops at the first match, so at most one menu is
                                            // updated.
                                            m.token = generateToken.token;
                                            UserManager.saveTokenMenu(user.cleTechnique, MainActivity.mMainMenu.universKey, m.token, mActivity);
                                            UserManager.savePosteTokenMenu(user.cleTechnique, MainActivity.mMainMenu.universKey, poste.numero, mActivity);
                                            Log.e("COUP_DOEIL", "(ViewHolderPosteItem)[directeGenerate]----> Sauvegarde Token + poste");

                                            break;
                                        }
                                    }
                                }

                            }

                            // The listener is notified on success even when no menu matched and
                            // nothing was saved.
                            if (mLoadingView != null) {
                                mLoadingView.setVisibility(View.GONE);
                            }

                            if (mListener != null) {
                                mListener.success();
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            SessionManager.newInstance().setVisualAccountAlreadyDisplayed(true);
                            if (mLoadingView != null) {
                                mLoadingView.setVisibility(View.GONE);
                            }

                            // On failure the listener is not called; the user sees an error dialog
                            // built from the error instead.
                            AlertDialogBuilder.errorDialog(error, mActivity);
                        }
                    });
                }
            });

            if (poste.accountTitulaire != null && !poste.accountTitulaire.isEmpty()) {
                mTitle.setText(poste.accountTitulaire);
            }

            if (poste.numeroFormate != null && !poste.numeroFormate.isEmpty()) {
                // The subtitle is libelle, a dash and the formatted number, so libelle "Compte"
                // with numeroFormate "12 34" gives "Compte - n°12 34". The check only looks at
                // numeroFormate.
                mSubtitle.setText(poste.libelle + " - n°" + poste.numeroFormate);
            }
        }
    }


    /**
     * Row for Favorite types 1 and 2 and for unknown types. A tap clears the token and poste saved
     * for the current univers, then notifies the listener.
     */
    public class ViewHolderMaskItem extends RecyclerView.ViewHolder {

        public BredAppCompatTextViewV5 mCheckButton;
        public View mView;
        public Activity mActivity;

        public ViewHolderMaskItem(@NonNull View itemView, Activity activity) {
            super(itemView);

            BredAppCompatTextViewV5ProRegular mIcon = itemView.findViewById(R.id.icon);
            AppCompatTextView mTitle = itemView.findViewById(R.id.title);
            mCheckButton = itemView.findViewById(R.id.checkButton);

            // Hidden once at creation; nothing in this adapter shows the check button again.
            mCheckButton.setVisibility(View.GONE);

            mActivity = activity;
            mView = itemView;

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("COUP_DOEIL", "----- ViewHolderOtherItem ONCLICK");
                    User u = UserManager.getUser();
                    // Deletion needs a user and a univers key. Without them, the tap still reaches
                    // the listener with nothing cleared.
                    if (u != null && MainActivity.mMainMenu != null && MainActivity.mMainMenu.universKey != null) {
                        Log.e("COUP_DOEIL", "----- deleteSavedToken for user  ------- : " + u.id + " - univers : "+ MainActivity.mMainMenu.universKey);
                        UserManager.deleteSavedTokenMenu(u.cleTechnique, MainActivity.mMainMenu.universKey, mActivity);
                        UserManager.deletePosteSavedTokenMenu(u.cleTechnique, MainActivity.mMainMenu.universKey, mActivity);
                    }

                    if (mListener != null) {
                        Log.e("COUP_DOEIL", "----- mListener.success();");
                        mListener.success();
                    }
                }
            });
        }
    }




    /**
     * Separator row with the fixed text "ou bien" and no click handling. It is used for type 3 and
     * for any element that is neither a Poste nor a Favorite.
     */
    public class ViewHolderOrItem extends RecyclerView.ViewHolder {

        public ViewHolderOrItem(@NonNull View itemView) {
            super(itemView);

            AppCompatTextView mTitle = itemView.findViewById(R.id.orTextView);
            mTitle.setText("ou bien");

        }
    }

}
