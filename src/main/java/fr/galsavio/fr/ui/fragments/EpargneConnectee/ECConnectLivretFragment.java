/*
 * Links one of a child's savings entries (postes) to the child, with an optional photo, and then
 * opens the consult screen. The child arrives through the fragment arguments, and its postes fill
 * a combo in list order, so the selected combo index is also the list index. Picking an image
 * stores a bitmap in a field. When the user accepts the conditions dialog, ECManager.connectLivret
 * runs. On success, finalstep runs either directly or after a multipart photo upload, depending on
 * whether that bitmap was set.
 */
package fr.galsavio.fr.ui.fragments.EpargneConnectee;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.request.CustomVolleyRequest;
import fr.galsavio.fr.data.managers.ECManager;
import fr.galsavio.fr.data.models.EpargneConnectee.ECChild;
import fr.galsavio.fr.data.models.EpargneConnectee.ECProject;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.MaskTransformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ECConnectLivretFragment extends BREDFragment {


    /**
     * Key under which newInstance stores the child and onCreateView reads it back.
     */
    private static String KEY_CHILD = "child";
    public static ECConnectLivretFragment newInstance(ECChild child) {
        Log.e("test", "ECConnectLivretFragment newInstance");
        ECConnectLivretFragment reportFragment = new ECConnectLivretFragment();
        Bundle bundle = new Bundle();
        // The child travels as a Serializable inside the arguments bundle, which Android restores
        // when the fragment is recreated.
        bundle.putSerializable(KEY_CHILD, child);
        reportFragment.setArguments(bundle);
        return reportFragment;
    }

    private ECChild child;
    private ImageView picture;
    private BREDCompoundCombo posteCombo;
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private int PICK_IMAGE_REQUEST = 1;
    /**
     * Stays null until an image is picked; a non-null value sends the connect success path through
     * uploadImage instead of straight to finalstep.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            // Without arguments, child stays null.
            child = (ECChild) getArguments().getSerializable(KEY_CHILD);
        }

        View rootView = inflater.inflate(R.layout.fragment_ec_connect_livret, container, false);

        TextView childTextView = rootView.findViewById(R.id.childTextView);
        picture = rootView.findViewById(R.id.pictureButton);
        posteCombo = rootView.findViewById(R.id.accountCombo);
        // Opens a chooser for any image type with GET_CONTENT; the picked item comes back in
        // onActivityResult under PICK_IMAGE_REQUEST.
        picture.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction("android.intent.action.GET_CONTENT");
            startActivityForResult(
                    Intent.createChooser(intent, "Select Picture"),
                    PICK_IMAGE_REQUEST);
        });

        // picture
        String fullUrl = child.bredy.photourl;
        if (fullUrl != null) {
            // Strips every backslash, so an escaped URL such as "a\/b.jpg" becomes "a/b.jpg".
            fullUrl = fullUrl.replace("\\", "");
        }

        // A dedicated Picasso instance is built so its listener can print load failures; the
        // default child image is both the placeholder and the mask.
        Picasso.Builder builder = new Picasso.Builder(getContext());
        builder.listener((picasso, uri, exception) -> exception.printStackTrace());
        RequestCreator rc = builder.build().load(fullUrl);
        rc.fit();
        rc.transform(new MaskTransformation(getContext(), R.drawable.img_ec_child_defaut));
        rc.placeholder(R.drawable.img_ec_child_defaut);
        rc.into(picture);

        if (child != null) {
            if (child.prenom != null) {
                childTextView.setText(child.prenom);
            }

            if (child.postesEpargne != null) {
                // Labels are added in the same order as postesEpargne, which is what lets
                // connectLivret map the combo index straight back to a Poste.
                ArrayList<String> labels = new ArrayList<>();
                for (Poste poste : child.postesEpargne) {
                    labels.add(poste.libelle);
                }
                this.posteCombo.setValues(labels);
            }
        }

        Button cgButton = rootView.findViewById(R.id.cgButton);
        Button cgSMoneyButton = rootView.findViewById(R.id.cgSMoneyButton);

        // Both conditions buttons open the same PDF through showDocument.
        cgButton.setOnClickListener(v -> {
            showDocument();
        });

        cgSMoneyButton.setOnClickListener(v -> {
            showDocument();
        });

        // connectButton
        Button connectButton = rootView.findViewById(R.id.connectButton);
        connectButton.setOnClickListener(v -> {
            connectLivret();
        });

        return rootView;
    }

    private void showDocument() {
        Document.showDocument("Conditions Générales", Config.getBaseURL() + "/applications/documentPdf/getPdfGEDSurnom/BRE_BREDCONNECT_CG", this.getFragmentManager());
    }

    private void connectLivret() {
        int index = this.posteCombo.getSelectedIndex();
        // A negative index is treated as no selection and leads to the missing-information alert.
        if (index >= 0) {
            Poste poste = this.child.postesEpargne.get(index);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Je reconnais avoir pris connaissance des Conditions Générales Livret Connecté et des Conditions Générales S-Money compte de monnaie électronique");
            builder.setCancelable(true);
            builder.setTitle("Conditions Générales");
            // On acceptance, a loading overlay is added and the connect request is started, and
            // the dialog closes at once without waiting for the response.
            builder.setPositiveButton("Accepter", (dialog, id) -> {
                // accept
                LoadingView loadingView = new LoadingView(getActivity());

                ViewGroup viewGroup = (ViewGroup) getView();
                // getView is null once the view is destroyed; then no overlay is attached, though
                // close is still called on it later.
                if (viewGroup != null) {
                    viewGroup.addView(loadingView, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

                ECManager.getSharedInstance().connectLivret(this.child, poste, new Callback<ECProject>() {
                    @Override
                    public void success(ECProject project) {
                        // The photo is uploaded only if one was picked; both branches end in
                        // finalstep, because the upload calls it on response and on error alike.
                        if (bitmap != null) {
                            uploadImage(child.id, project);
                        } else {
                            finalstep(project);
                        }
                        // The overlay is closed right after the upload is queued, so it does not
                        // cover the upload itself.
                        loadingView.close();
                    }

                    @Override
                    public void failure(BREDError error) {
                        loadingView.close();
                        // The error is reported only while the fragment is attached, through the
                        // host activity cast to BREDActivity.
                        if (getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                });
                dialog.cancel();
            });
            builder.setNegativeButton("Annuler", (dialog, id) -> {
                // refuse
                dialog.cancel();

            });
            AlertDialog alert = builder.create();
            alert.show();

        } else {
            // error
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante", "Vous devez sélectionner un livret pour le connecter.", null);
        }
    }

    /**
     * Pops the current entry and replaces the content frame with the consult screen for this child
     * and the returned project; nothing is done once the fragment has left its activity.
     */
    private void finalstep(ECProject project) {
        if (!isAdded()) return;
        // Popping this entry first and then replacing content_frame (without adding to the back
        // stack) makes the consult screen take this screen's place.
        getFragmentManager().popBackStack();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, ECConsultLivretFragment.newInstance(this.child, project));
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this fragment's picker request with an OK result is handled; a missing data URI
        // ends the handling silently.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data == null || data.getData() == null) {
                return;
            }

            Uri uri = data.getData();
            // Shows the chosen image as a preview with the same mask and placeholder as the
            // initial photo.
            Picasso.Builder builder = new Picasso.Builder(getContext());
            builder.listener((picasso, uri1, exception) -> exception.printStackTrace());
            RequestCreator rc = builder.build().load(uri);
            rc.fit();
            rc.transform(new MaskTransformation(getContext(), R.drawable.img_ec_child_defaut));
            rc.placeholder(R.drawable.img_ec_child_defaut);
            rc.into(picture);

            try {
                // The full bitmap read through the content resolver is what gets uploaded; if it
                // is null, the bitmap currently held by the ImageView is used instead.
                this.bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                if (bitmap == null) {
                    this.bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
                }
            } catch (IOException e) {
                // On IOException, bitmap keeps its previous value, either null or an earlier pick.
                e.printStackTrace();
            }
        }
    }

    private void uploadImage(String childId, ECProject project) {
        // For childId "c1" and idCagnotte "p9", the URL is BRED_BASE_EC + "/c1/cagnotte/p9/photo".
        String url = ECManager.BRED_BASE_EC + "/" + childId + "/cagnotte/" + project.idCagnotte + "/photo";

        // Success and error both call finalstep, so a failed upload still moves on to the consult
        // screen.
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                response -> finalstep(project),
                error -> finalstep(project)) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The parent headers may be an empty immutable map, which would reject put; a
                // fresh HashMap replaces it in that case.
                Map<String, String> parameters = super.getHeaders();
                if (parameters == null || parameters.equals(Collections.emptyMap())) {
                    parameters = new HashMap<>();
                }

                // Adds a fixed Code-Site header to every upload.
                parameters.put("Code-Site", "01_20");
                return parameters;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                // The bitmap is compressed to JPEG at quality 80 when the request body is built,
                // and sent as one part named "photo" of type image/jpeg.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                DataPart dataPart = new DataPart("photo", byteArrayOutputStream.toByteArray(), "image/jpeg");
                params.put("photo", dataPart);

                return params;
            }
        };

        // Sets a 20000 ms timeout, one retry and a backoff multiplier of 1.
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1));
        // Sends the request through the shared queue held by CustomVolleyRequest.
        CustomVolleyRequest.getInstance(getContext()).addToRequestQueue(volleyMultipartRequest);
    }
}
