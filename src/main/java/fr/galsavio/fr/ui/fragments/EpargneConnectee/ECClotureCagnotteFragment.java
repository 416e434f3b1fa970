/*
 * Shows a child's savings pot with its formatted amount and a circular photo, and lets the user
 * close it by crediting an account they pick. newInstance packs the child and the pot into the
 * arguments, and onCreateView reads them back, fills the screen and starts loading accounts. The
 * close button opens a confirmation dialog, then getIban asks for the chosen account's IBAN and
 * passes its IBAN and BIC to virement, which on success swaps in the home fragment. The combo's
 * entries and accountList share one order, so a combo index picks the matching Account.
 */
package fr.galsavio.fr.ui.fragments.EpargneConnectee;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.request.CustomVolleyRequest;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.ECManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.EpargneConnectee.ECBredy;
import fr.galsavio.fr.data.models.EpargneConnectee.ECChild;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ECClotureCagnotteFragment extends BREDFragment {
    /**
     * Bundle keys shared by newInstance and onCreateView; both sides must use the same strings.
     */
    private static String KEY_CHILD = "child";
    private static String KEY_CAGNOTTE = "cagnotte";
    private ECChild child;
    private ECBredy bredy;
    private ImageView picture;
    private BREDCompoundCombo accountCombo;
    /**
     * Starts empty and is replaced by the fetched list, so until accounts arrive the combo has
     * nothing to select.
     */
    private List<Account> accountList = new ArrayList<>();

    /**
     * Stores the child and pot as Serializable arguments, so they are restored when the fragment
     * is re-created.
     */
    public static ECClotureCagnotteFragment newInstance(ECChild child, ECBredy bredy) {
        Log.e("test", "ECConsultLivretFragment newInstance");
        ECClotureCagnotteFragment fragment = new ECClotureCagnotteFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_CHILD, child);
        arguments.putSerializable(KEY_CAGNOTTE, bredy);
        fragment.setArguments(arguments);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, child and bredy stay null and the lines below dereference bredy, so
        // this fragment must be built with newInstance.
        if (getArguments() != null) {
            this.child = (ECChild) getArguments().getSerializable(KEY_CHILD);
            this.bredy = (ECBredy) getArguments().getSerializable(KEY_CAGNOTTE);
        }


        View view = inflater.inflate(R.layout.fragment_ec_connect_cagnotte, container, false);


        picture = (ImageView) view.findViewById(R.id.picture);
        TextView montant = (TextView) view.findViewById(R.id.montant);
        Button closeButton = (AppCompatButton) view.findViewById(R.id.closeButton);
        Button cancelButton = (AppCompatButton) view.findViewById(R.id.cancelButton);
        accountCombo = (BREDCompoundCombo) view.findViewById(R.id.accountCombo);

        // montant is parsed with Double.valueOf before formatting, so a non-numeric string throws
        // NumberFormatException here.
        montant.setText(SommeNumberFormat.formatMoney(Double.valueOf(bredy.montant)) + "€");


        String url = bredy.photourl;
        if (url != null) {
            // Removes every backslash, so an escaped path such as a\/b.jpg becomes a/b.jpg before
            // it goes into the thumbnail query.
            url = url.replace("\\", "");
            getThumbnail(url);
        }
        closeButton.setOnClickListener(v -> clotureCagnotte());
        cancelButton.setOnClickListener(v -> {});

        getAccounts();
        return view;
    }

    /**
     * Fetches the user's accounts behind a loading overlay, which is attached only when the
     * fragment already has a root view; both callbacks close it. On success the combo is filled
     * with each account's intitule, in list order.
     */
    private void getAccounts() {
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView((View) loadingView, new LinearLayout.LayoutParams(-1, -1));
        }

        AccountManager manager = new AccountManager();

        manager.retreiveAccounts(new Callback<ArrayList<Account>>() {
            @Override
            public void success(ArrayList<Account> object) {
                accountList = object;

                ArrayList<String> intituleList = new ArrayList<>();
                for (Account account : object) {
                    intituleList.add(account.intitule);
                }

                accountCombo.setValues(intituleList);

                loadingView.close();
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                // The callback can arrive after the fragment is detached; the cast requires the
                // host activity to be a BREDActivity.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Requests the IBAN of the chosen account and, on success, builds the transfer parameters from
     * account.iban under the keys iban and bic. A failure is reported and no transfer is sent.
     */
    private void getIban(Account account) {
        AccountManager manager = new AccountManager();
        manager.getAccountIBAN(account, new Callback<Account>() {
            @Override
            public void success(Account object) {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("iban", account.iban.iban);
                hashMap.put("bic", account.iban.bic);

                virement(hashMap);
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
     * Requests a 160x160 thumbnail of the pot photo from the EC thumbnail service. The ImageView
     * is not laid out yet, so its width and height are normally 0, which Volley treats as no size
     * limit. Both trailing nulls mean the default decode config and no error listener, so a failed
     * load leaves the picture unchanged.
     */
    private void getThumbnail(String urlPhotoStripped) {
        if (urlPhotoStripped != null) {
            String url = ECManager.BRED_BASE_EC + "/thumbnails?photourl=" + urlPhotoStripped + "&width=160" + "&height=160";
            ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    // Reading resources from a detached fragment throws, so late responses are
                    // dropped.
                    if (!isAdded()) return;
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    roundedBitmapDrawable.setCircular(true);
                    picture.setImageDrawable(roundedBitmapDrawable);
                }
            }, picture.getWidth(), picture.getHeight(), null, null);

            CustomVolleyRequest.getInstance(getContext()).getRequestQueue().add(request);
        }
    }

    /**
     * Sends the transfer for this child and pot id through the shared ECManager. On success it
     * replaces content_frame with a new ECHomeFragment and records the replace on the back stack
     * under echome, so Back restores this screen.
     */
    private void virement(HashMap<String, Object> hashMap) {
        ECManager manager = ECManager.getSharedInstance();
        manager.virement(child, bredy.idCagnotte, hashMap, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject object) {
                Log.e("test", "DELETE CAGNOTTE SUCCESS");
                // getFragmentManager is unusable once the fragment is detached, so the navigation
                // is skipped.
                if (!isAdded()) return;

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                ECHomeFragment ecHomeFragment = new ECHomeFragment();

                fragmentTransaction.addToBackStack("echome");
                fragmentTransaction.replace(R.id.content_frame, ecHomeFragment);
                fragmentTransaction.commit();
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
     * Checks that an account is selected, then asks for confirmation; only the positive button
     * starts the IBAN lookup and transfer.
     */
    private void clotureCagnotte() {
        // A negative index means nothing is selected (no account listed); any listed account,
        // the first one included, can be chosen.
        if (accountCombo.getSelectedIndex() < 0) {
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante", "Vous devez sélectionner un compte à créditer.", null);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Vous êtes sur le point de clôturer la cagnotte de " + child.prenom + ".\n Vous n'aurez plus la possibilité de la partager avec vos proches.\nLes fonds seront transférés par virement sur des comptes de votre enfant ou sur votre compte à vue.");
        builder.setCancelable(true);
        builder.setTitle("Suppression");
        builder.setPositiveButton(
                "Désactiver",
                (di, i) -> {
                    // The combo index maps directly into accountList because getAccounts built the
                    // combo values from that list in the same order.
                    getIban(accountList.get(accountCombo.getSelectedIndex()));
                    di.cancel();
                });

        builder.setNegativeButton(
                "Annuler",
                (di, i) -> {
                    di.cancel();
                });

        builder.create().show();

    }
}
