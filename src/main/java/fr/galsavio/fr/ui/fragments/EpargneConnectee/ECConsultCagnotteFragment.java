/*
 * Shows one child's savings pot and lets the user manage it. onCreateView reads the child and pot
 * from the arguments and shows the pot's stored photo. It then loads invitations into the history
 * list and fetches the live pot details, which fill the text fields and reload the photo. Three
 * toggle buttons switch one shared adapter between invitations, contributions and guest-book
 * messages, tagging each item with an index that picks its row type. Edit, share and close actions
 * swap the content frame for other fragments. Tapping the photo opens an image picker, shows the
 * chosen image at once and uploads it as a multipart JPEG through Volley.
 */
package fr.galsavio.fr.ui.fragments.EpargneConnectee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.request.CustomVolleyRequest;
import fr.galsavio.fr.data.managers.ECManager;
import fr.galsavio.fr.data.models.EpargneConnectee.ECBredy;
import fr.galsavio.fr.data.models.EpargneConnectee.ECChild;
import fr.galsavio.fr.data.models.EpargneConnectee.ECGuest;
import fr.galsavio.fr.data.models.EpargneConnectee.ECInvitation;
import fr.galsavio.fr.data.models.EpargneConnectee.ECProject;
import fr.galsavio.fr.data.models.EpargneConnectee.ECTransaction;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.MaskTransformation;
import fr.galsavio.fr.utils.OnBackPressListener;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ECConsultCagnotteFragment extends BREDFragment implements OnBackPressListener{

    /**
     * Live pot details returned by getCagnotte. It stays null until that call succeeds, so the
     * close button and the closure fragment check it before use.
     */
    private ECBredy bredy;
    /**
     * Both are restored from the arguments in onCreateView. cagnotte supplies idCagnotte, the
     * initial photourl and the transactions behind the contribution and guest-book lists.
     */
    private ECChild child;
    private ECProject cagnotte;

    /**
     * Bundle keys used both by newInstance to write the arguments and by onCreateView to read them
     * back, so the two must stay identical.
     */
    private static String KEY_CHILD = "child";
    private static String KEY_CAGNOTTE = "cagnotte";

    private TextView title;
    private TextView endDate;
    private TextView soldAccount;
    private TextView amount;
    private TextView message;
    private ImageView picture;

    /**
     * Last image picked by the user. getByteData reads it when Volley builds the request body, not
     * when the request object is created.
     */
    private Bitmap bitmap;

    /**
     * Mode toggles: the disabled button with the red background marks the list currently shown,
     * and the other two stay enabled and grey.
     */
    private AppCompatButton invitButton;
    private AppCompatButton contributionButton;
    private AppCompatButton commentBookButton;

    private HistoryAdapter historyAdapter;
    private TextView emptyView;

    /**
     * Cached invitations, null until the first successful getInvitations. Returning to the
     * invitation mode reuses this list instead of fetching again.
     */
    private List<Object> invitationList;

    /** One loader for every thumbnail and picked photo, built once from the application context. */
    private static Picasso picasso;

    /**
     * Builds the shared instance lazily on first use, so getContext() must be non-null then.
     * Building it from the application context keeps the static instance from holding this
     * fragment's activity. The listener prints every failed image load.
     */
    private Picasso getPicasso() {
        if (picasso == null) {
            Picasso.Builder builder = new Picasso.Builder(getContext().getApplicationContext());
            builder.listener((p, uri, exception) -> exception.printStackTrace());
            picasso = builder.build();
        }
        return picasso;
    }

    /**
     * Packs the child and pot as serializable arguments so onCreateView can restore them after the
     * fragment is recreated.
     */
    public static ECConsultCagnotteFragment newInstance(ECChild child, ECProject cagnotte) {
        Log.e("DEBUG", "ECConsultLivretFragment newInstance");
        ECConsultCagnotteFragment f = new ECConsultCagnotteFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_CHILD, child);
        args.putSerializable(KEY_CAGNOTTE, cagnotte);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The rest of this method dereferences child and cagnotte, so the fragment is meant to be
        // created through newInstance.
        if (getArguments() != null) {
            this.child = (ECChild) getArguments().getSerializable(KEY_CHILD);
            this.cagnotte = (ECProject) getArguments().getSerializable(KEY_CAGNOTTE);
        }

        View v = inflater.inflate(R.layout.fragment_ec_consult_cagnotte, container, false);

        title = v.findViewById(R.id.title);
        endDate = v.findViewById(R.id.endingDate);
        soldAccount = v.findViewById(R.id.soldAccount);
        amount = v.findViewById(R.id.amount);
        message = v.findViewById(R.id.message);

        picture = v.findViewById(R.id.picture);

        AppCompatButton editButton = v.findViewById(R.id.editButton);
        AppCompatButton shareButton = v.findViewById(R.id.shareButton);
        AppCompatButton disconnectButton = v.findViewById(R.id.disconnectButton);

        ListView contributionListView = (ListView) v.findViewById(R.id.contributionListView);

        // Opens the system image picker. The selected image comes back in onActivityResult under
        // request code 1.
        picture.setOnClickListener(view -> showFileChooser());

        shareButton.setOnClickListener(view -> {
            showShareCagnotteFragment();
        });

        editButton.setOnClickListener(view -> {
            showEditCagnotteFragment();
        });

        // A loaded pot with a zero balance is closed directly after confirmation, since there is
        // nothing to transfer. Any other balance goes to the closure screen. For example, montant
        // 0 opens the dialog, while montant 25 calls cloturerCagnotte. While bredy is still null,
        // the else branch runs and cloturerCagnotte does nothing.
        disconnectButton.setOnClickListener(view -> {
            if (bredy != null && bredy.montant == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Vous êtes sur le point de clôturer la cagnotte de " + child.prenom + ".\n" + " Vous n'aurez plus la possibilité de la partager avec vos proches.");
                builder.setCancelable(true);
                builder.setTitle("Suppression");
                // The dialog is dismissed right after the call starts. The loading overlay inside
                // clotureCagnotteSansVirement covers the wait for the network.
                builder.setPositiveButton("Valider", (dialog, id) -> {
                    clotureCagnotteSansVirement();
                    dialog.cancel();
                });
                builder.setNegativeButton("Annuler", (dialog, id) -> {
                    dialog.cancel();
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                cloturerCagnotte();
            }
        });

        // The list shows emptyView whenever the adapter count is zero, and each mode sets that
        // view's text to match.
        historyAdapter = new HistoryAdapter(getContext());
        contributionListView.setAdapter(historyAdapter);
        emptyView = (TextView) v.findViewById(R.id.empty);
        contributionListView.setEmptyView(emptyView);

        invitButton = (AppCompatButton) v.findViewById(R.id.invitButton);
        contributionButton = (AppCompatButton) v.findViewById(R.id.contributionButton);
        commentBookButton = (AppCompatButton) v.findViewById(R.id.commentBookButton);
        invitButton.setOnClickListener(historyModeClickListener);
        contributionButton.setOnClickListener(historyModeClickListener);
        commentBookButton.setOnClickListener(historyModeClickListener);
        // The initial state is the invitation mode, which matches the getInvitations call made at
        // the end of this method.
        invitButton.setEnabled(false);
        invitButton.setBackgroundResource(R.drawable.custom_ec_roundedredbutton);
        contributionButton.setEnabled(true);
        contributionButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);
        commentBookButton.setEnabled(true);
        commentBookButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);

        // get Thumbnail Url

        getThumbnail(("" + cagnotte.photourl).replace("\\", ""));

        // Both requests run concurrently. getCagnotte later reloads the photo from the freshly
        // fetched photourl, replacing the one shown from the arguments.
        getInvitations();
        getCagnotte();

        return v;
    }

    /**
     * Pushes the closure screen for the loaded pot onto the back stack, so Back returns here. It
     * does nothing until getCagnotte has filled bredy.
     */
    private void cloturerCagnotte() {
        if (bredy != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            ECClotureCagnotteFragment cagnotteFragment = ECClotureCagnotteFragment.newInstance(child, bredy);

            transaction.addToBackStack("Edit cagnotte");
            transaction.replace(R.id.content_frame, cagnotteFragment);
            transaction.commit();
        }
    }

    /**
     * Closes the pot through the transfer endpoint with an empty parameter map. On success it pops
     * one back-stack entry if there is any, then puts the home fragment in the content frame. On
     * failure it reports the error through the hosting activity. The overlay is closed in both
     * paths.
     */
    private void clotureCagnotteSansVirement() {
        LoadingView loadingView = new LoadingView(getActivity());
        // Before the view exists, the overlay is not attached, but close() is still called on it
        // in the callbacks.
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        HashMap<String, Object> params = new HashMap<>();

        ECManager.getSharedInstance().virement(child, bredy.idCagnotte, params, new Callback<JSONObject>() {
            @Override public void success(JSONObject result) {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
                ECHomeFragment promoFragment = new ECHomeFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, promoFragment);
                transaction.commit();

                loadingView.close();
            }

            @Override public void failure(BREDError error) {
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
                loadingView.close();
            }
        });
    }

    /**
     * Fetches the pot's invitations and tags each with index 0, so the adapter treats it as row
     * type 0. A null or empty result yields an empty list, which shows emptyView. The list is
     * rebuilt as a new ArrayList and cached for later mode switches.
     */
    private void getInvitations() {
        ECManager.getSharedInstance().getInvitations(child.id, cagnotte.idCagnotte, new Callback<List<ECInvitation>>() {
            @Override
            public void success(List<ECInvitation> result) {
                if (invitationList != null) {
                    // Clearing the previous list does not touch the rows on screen, because
                    // setItems copies items into the adapter's own list.
                    invitationList.clear();
                }
                invitationList = new ArrayList<>();
                if (result != null) {
                    for (ECInvitation invitation : result) {
                        invitation.index = 0;
                        invitationList.add(invitation);
                    }
                }
                historyAdapter.setItems(invitationList);
            }

            @Override
            public void failure(BREDError error) {
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Fetches the current state of the pot, keeps it in bredy for the edit and close actions, and
     * fills the header. Amounts go through SommeNumberFormat with a euro sign appended.
     */
    private void getCagnotte() {
        LoadingView loadingView = new LoadingView(getContext());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        ECManager.getSharedInstance().getCagnotte(child.id, cagnotte.idCagnotte, new Callback<ECBredy>() {
            @Override
            public void success(ECBredy result) {
                bredy = result;
                title.setText(bredy.libelle);
                // dateFin must hold a numeric timestamp string, because Long.parseLong throws on
                // anything else.
                endDate.setText(DateFormatter.format("dd/MM/yyyy", Long.parseLong(bredy.dateFin)));
                soldAccount.setText(SommeNumberFormat.formatMoney(bredy.montant) + " €");
                amount.setText(SommeNumberFormat.formatMoney(bredy.goal) + " €");
                message.setText(bredy.message);
                String thumbnail = result.photourl;

                getThumbnail(thumbnail);

                loadingView.close();
            }

            @Override
            public void failure(BREDError error) {
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
                loadingView.close();
            }
        });
    }

    /**
     * Loads a photo into the picture view with the default child image as the placeholder and as
     * the mask for MaskTransformation. Backslashes are stripped, so an escaped path such as "a\/b"
     * becomes "a/b". The load is skipped when the fragment has no context, for example when a
     * callback arrives after it was detached.
     */
    private void getThumbnail(String url) {
        if (getContext() != null) {
            String thumbnail = ("" + url).replace("\\", "");
            RequestCreator requestCreator = getPicasso().load(thumbnail);
            requestCreator.transform(new MaskTransformation(getContext(), R.drawable.img_ec_child_defaut));
            requestCreator.placeholder(R.drawable.img_ec_child_defaut);
            requestCreator.into(picture);
        }
    }

    /**
     * Builds the contribution list from the transactions passed in the arguments, not from the
     * refreshed bredy. Index 1 makes each row show the contributor and the amount.
     */
    private void getParticipations() {
        List<Object> list = new ArrayList<>();
        List<ECTransaction> transactionList = cagnotte.transactions;
        if (transactionList != null) {
            for (ECTransaction transaction: transactionList) {
                transaction.index = 1;
                list.add(transaction);
            }
        }

        if (list.isEmpty()) {
            emptyView.setText("Aucune participation reçu pour le moment");
        }

        historyAdapter.setItems(list);
    }

    /**
     * Reuses the same transaction objects as getParticipations but retags them with index 2. The
     * adapter reads the index at draw time, so whichever mode ran last decides how those objects
     * render.
     */
    private void getLivreDor() {
        List<Object> list = new ArrayList<>();
        List<ECTransaction> transactionList = cagnotte.transactions;
        if (transactionList != null) {
            for (ECTransaction transaction: transactionList) {
                transaction.index = 2;
                list.add(transaction);
            }
        }

        if (list.isEmpty()) {
            emptyView.setText("Aucun message reçu pour le moment");
        }

        historyAdapter.setItems(list);
    }

    /**
     * Passes bredy, which is null until getCagnotte has succeeded.
     */
    private void showEditCagnotteFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        ECEditCagnotteFragment cagnotteFragment = ECEditCagnotteFragment.newInstance(child, bredy);
        transaction.addToBackStack("Edit cagnotte");
        transaction.replace(R.id.content_frame, cagnotteFragment);
        transaction.commit();
    }

    /**
     * Shares the pot from the arguments, with ECProject.KEY_CAGNOTTE telling the share screen
     * which kind of project it receives.
     */
    private void showShareCagnotteFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        ECShareFragment shareFragment = ECShareFragment.newInstance(child, cagnotte, ECProject.KEY_CAGNOTTE);
        transaction.addToBackStack("partage cagnotte");
        transaction.replace(R.id.content_frame, shareFragment);
        transaction.commit();
    }


    /**
     * With an empty back stack, the home fragment replaces this screen. Otherwise one entry is
     * popped from the activity's fragment manager. Both paths return false.
     */
    @Override
    public boolean onBackPressed() {
        Log.e("DEBUG", "passe dans le onbackpressed");
        if (getFragmentManager().getBackStackEntryCount() == 0) {

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            ECHomeFragment promoFragment = new ECHomeFragment();
            transaction.replace(R.id.content_frame, promoFragment);
            transaction.commit();
            return false;
        }

        getActivity().getFragmentManager().popBackStack();
        return false;
    }

    /**
     * Each branch moves the red, disabled state onto the clicked button, re-enables the other two
     * in grey, sets the matching empty-list text and reloads the adapter. Because the active
     * button is disabled, it receives no clicks, so choosing the current mode again does not
     * reload it.
     */
    private View.OnClickListener historyModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == invitButton && !invitButton.isSelected()) {
                invitButton.setEnabled(false);
                invitButton.setBackgroundResource(R.drawable.custom_ec_roundedredbutton);
                contributionButton.setEnabled(true);
                contributionButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);
                commentBookButton.setEnabled(true);
                commentBookButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);

                emptyView.setText("Aucun participant invité pour le moment");
                // Invitations are fetched over the network only if no call has succeeded yet.
                // Otherwise the cached list is shown.
                if (invitationList == null) {
                    getInvitations();
                } else {
                    historyAdapter.setItems(invitationList);
                }
            } else if (v == contributionButton && !contributionButton.isSelected()) {
                invitButton.setEnabled(true);
                invitButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);
                contributionButton.setEnabled(false);
                contributionButton.setBackgroundResource(R.drawable.custom_ec_roundedredbutton);
                commentBookButton.setEnabled(true);
                commentBookButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);

                emptyView.setText("Aucune participation reçu pour le moment");
                getParticipations();
            } else if (v == commentBookButton && !commentBookButton.isSelected()) {
                invitButton.setEnabled(true);
                invitButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);
                contributionButton.setEnabled(true);
                contributionButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);
                commentBookButton.setEnabled(false);
                commentBookButton.setBackgroundResource(R.drawable.custom_ec_roundedredbutton);

                emptyView.setText("Aucun message reçu pour le moment");
                getLivreDor();
            }
        }
    };

    /**
     * Uses ACTION_GET_CONTENT for any image type, wrapped in a chooser. Request code 1 must match
     * the check in onActivityResult.
     */
    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    /**
     * Renders a mixed list of ECInvitation and ECTransaction objects in one row layout, choosing
     * what each row shows from the item's class and its index tag.
     */
    private class  HistoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * The adapter's own copy of the items, so callers can clear or reuse the lists they pass
         * in.
         */
        private ArrayList<Object> mData = new ArrayList();

        /**
         * The inflater is set only when a context is given, and getView uses it to create new
         * rows.
         */
        public HistoryAdapter(Context c) {
            if (c != null) {
                inflater = LayoutInflater.from(c);
            }
        }

        /**
         * The list passed in must be non-null, because addAll throws on null. The notification
         * makes the ListView redraw and toggle emptyView.
         */
        public void setItems(List<Object> data) {
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();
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
            return position;
        }

        /**
         * Tag 1 (contribution) maps to type 1 and tag 2 (guest book) to type 2. Invitations and
         * any other tag map to type 0. Every value must stay below the count of 3 returned by
         * getViewTypeCount.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = mData.get(position);
            if (item instanceof ECTransaction) {
                if (((ECTransaction)item).index == 1) {
                    return 1;
                } else if (((ECTransaction)item).index == 2) {
                    return 2;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Recycled rows are reset first: the name colour is set, and the video button is hidden
         * with its listener cleared. This stops a row reused from a video message from keeping
         * that button.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object current = getItem(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ec_invit_item, parent, false);
            }

            TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            TextView dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
            TextView infoTextView = (TextView) convertView.findViewById(R.id.infoTextView);
            AppCompatButton voirVideoButton = (AppCompatButton) convertView.findViewById(R.id.media);

            nameTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.ec_red));
            voirVideoButton.setVisibility(View.GONE);
            voirVideoButton.setOnClickListener(null);

            if (current instanceof ECInvitation) {
                ECInvitation invitation = (ECInvitation)current;
                nameTextView.setText(invitation.prenom + " " + invitation.nom);
                // created is parsed as a numeric timestamp, like dateFin.
                dateTextView.setText(DateFormatter.format("dd/MM/yyyy", Long.parseLong(invitation.created)));
                infoTextView.setText(invitation.destination);
            } else if (current instanceof ECTransaction) {
                ECTransaction transaction = (ECTransaction) current;
                ECGuest guest = transaction.guest;
                // A contribution row shows the amount, and a guest-book row shows the message
                // text. Both read the guest's first and last name.
                if (transaction.index == 1) {
                    nameTextView.setText(guest.prenom + " " + guest.nom);
                    dateTextView.setText(DateFormatter.format("dd/MM/yyyy", Long.parseLong(transaction.created)));
                    infoTextView.setText(transaction.montant + " €");
                } else if (transaction.index == 2) {
                    nameTextView.setText(guest.prenom + " " + guest.nom);
                    dateTextView.setText(DateFormatter.format("dd/MM/yyyy", Long.parseLong(transaction.created)));
                    infoTextView.setText(transaction.message.message);
                }

                // For any transaction row, the video button appears only when the message carries
                // a video with a non-null URL. Tapping it opens ECConsultMedia as a dialog.
                // transaction.message must be non-null here.
                if (transaction.message.video != null) {
                    Log.e("DEBUG", "VIDEO DETECTED");
                    String string = transaction.message.video.videourl;
                    if (string != null) {
                        Log.e("DEBUG", "VIDEO DETECTED URL : " + string);
                        voirVideoButton.setVisibility(View.VISIBLE);
                        voirVideoButton.setOnClickListener(view -> {
                            ECConsultMedia consultMedia = ECConsultMedia.newInstance(string, false);
                            consultMedia.show(getFragmentManager(), "media");
                        });
                    }
                }
            }

            return convertView;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("DEBUG", "ON ACTIVITY RESULT");
        // Only a successful result for request code 1 that carries a content URI is handled.
        // Picasso shows the image immediately, while the full-size bitmap is decoded separately
        // for the upload.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri path = data.getData();
            RequestCreator requestCreator = getPicasso().load(path);
            requestCreator.transform(new MaskTransformation(getContext(), R.drawable.img_ec_child_defaut));
            requestCreator.placeholder(R.drawable.img_ec_child_defaut);
            requestCreator.into(picture);
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), path);
                if (bitmap != null) {
                    uploadImage(child.id, cagnotte.idCagnotte);
                } else {
                    // If decoding returned null, the upload falls back to the bitmap currently
                    // shown in the view, which must then be a BitmapDrawable.
                    Drawable drawable = picture.getDrawable();
                    bitmap = ((BitmapDrawable)drawable).getBitmap();
                    uploadImage(child.id, cagnotte.idCagnotte);
                }
            } catch (IOException ex) {
                // When decoding throws, the error is only printed and no upload is sent.
                ex.printStackTrace();
            }
        }
    }

    /**
     * POSTs the photo to the pot's photo endpoint. For child "12" and pot "34", the URL is
     * BRED_BASE_EC + "/12/cagnotte/34/photo". Both listeners are empty, so the result of the
     * upload has no effect on the screen.
     */
    private void uploadImage(String idChild, String idCagnotte) {
        String url = ECManager.BRED_BASE_EC + "/" + idChild + "/cagnotte/" + idCagnotte + "/photo";

        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                (Response.Listener<NetworkResponse>) response -> {

                },
                error -> {

                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A null or empty parent map is replaced with a new HashMap before the header is
                // added, because put on Collections.emptyMap() throws
                // UnsupportedOperationException.
                Map<String, String> params = super.getHeaders();
                if (params == null || params.equals(Collections.emptyMap())){
                    params = new HashMap<>();
                }
                params.put("Code-Site", "01_20");
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                if (bitmap != null) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    params.put("photo", new DataPart("photo", byteArray, "image/jpeg"));
                } else {
                    byte[] byteArray = getFileDataFromDrawable(getContext(), R.drawable.img_ec_child_defaut);
                    params.put("photo", new DataPart("photo", byteArray, "image/jpeg"));
                }

                params.isEmpty();
                return params;
            }
        };

        // A 20000 ms timeout with one retry. With multiplier 1.0, Volley grows the timeout by
        // 20000 × 1.0, so the retry waits 40000 ms.
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        // The request is queued on the shared queue held by CustomVolleyRequest.
        CustomVolleyRequest.getInstance(getContext()).addToRequestQueue(volleyMultipartRequest);
    }

    /**
     * Encodes a drawable resource to PNG bytes. The resource must be bitmap-backed for the cast to
     * succeed, and PNG is lossless, so the quality argument of 0 is ignored.
     */
    public static byte[] getFileDataFromDrawable(Context context, int id) {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        Bitmap bitmap = bitmapDrawable.getBitmap();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

}
