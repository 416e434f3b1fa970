/*
 * Lets the user edit an existing savings pot: it shows the pot's title, end date, goal and
 * message, checks them, sends the update, and uploads a new photo. newInstance stores the child
 * and the pot in the arguments, and onCreateView reads them back and fills the views. The save
 * button runs updateCagnotte, which sends a map only when prepareParams passes every check; on
 * success the home screen replaces this one. Tapping the picture opens an image chooser, and
 * onActivityResult shows the chosen image, keeps its bitmap in a field, and starts the multipart
 * upload that reads that field when the request body is built.
 */
package fr.galsavio.fr.ui.fragments.EpargneConnectee;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.request.CustomVolleyRequest;
import fr.galsavio.fr.data.managers.ECManager;
import fr.galsavio.fr.data.models.EpargneConnectee.ECBredy;
import fr.galsavio.fr.data.models.EpargneConnectee.ECChild;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.MaskTransformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ECEditCagnotteFragment extends BREDFragment {

    /**
     * Bundle keys written by newInstance and read back in onCreateView; both must stay identical
     * for the round trip to work.
     */
    private static String KEY_CHILD = "child";
    private static String KEY_CAGNOTTE = "cagnotte";
    /**
     * child gives the id used in the photo upload URL; ecBredy gives the pot ids for both requests
     * and the values shown at start.
     */
    private ECChild child;
    private ECBredy ecBredy;



    /**
     * These views both display the pot and are the only source prepareParams reads when building
     * the update.
     */
    private ImageView picture;
    private TextView title;
    private TextView endDate;
    private TextView amount;
    private TextView message;

    /**
     * Passing the objects through a Bundle instead of setters lets them be restored when the
     * system recreates the fragment; both must be Serializable.
     */
    public static ECEditCagnotteFragment newInstance(ECChild child, ECBredy cagnotte) {

        ECEditCagnotteFragment fragment = new ECEditCagnotteFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_CHILD, child);
        args.putSerializable(KEY_CAGNOTTE, cagnotte);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle bundle) {
        // Without arguments both fields stay null, so the prefill block below is skipped.
        if (getArguments() != null){
            child = (ECChild) getArguments().getSerializable(KEY_CHILD);
            ecBredy = (ECBredy) getArguments().getSerializable(KEY_CAGNOTTE);
        }

        View layout = inflater.inflate(R.layout.fragment_ec_edit_cagnotte, container, false);

        picture = (ImageView) layout.findViewById(R.id.picture);
        title = (TextView) layout.findViewById(R.id.title);
        endDate = (TextView) layout.findViewById(R.id.endingDate);
        amount = (TextView) layout.findViewById(R.id.amount);
        message = (TextView) layout.findViewById(R.id.message);



        Button createModif = (Button) layout.findViewById(R.id.saveButton);
        Button cb = layout.findViewById(R.id.cgButtonLivret);
        Button serviceSMoney = layout.findViewById(R.id.cgButtonLivretSMoney);

        // Click sur la photo
        picture.setOnClickListener(v -> {
            showFileChooser();

        });
        // Both legal buttons open the same conditions document.
        cb.setOnClickListener((view) -> showDocument());
        serviceSMoney.setOnClickListener((view) -> showDocument());
        createModif.setOnClickListener(v ->{
            updateCagnotte();
        });

        if(ecBredy != null) {
            title.setText(ecBredy.libelle);
            // dateFin is held as epoch milliseconds in a string, and it is shown as dd/MM/yyyy,
            // the exact pattern prepareParams parses back.
            endDate.setText(DateFormatter.format("dd/MM/yyyy", Long.parseLong(ecBredy.dateFin)));
            // The " €" suffix added here is stripped again in prepareParams, so a goal of 150
            // shows as "150 €" and is sent as "150".
            amount.setText(ecBredy.goal + " €");
            message.setText(ecBredy.message);
            getThumbnail(ecBredy.photourl);
        }
        return layout;
    }

    private void showDocument() {
        Document.showDocument("Conditions Générales",
                Config.getBaseURL() + "/applications/documentPdf/getPdfGEDSurnom/BRE_BREDCONNECT_CG", getFragmentManager());
    }

    private void getThumbnail(String photourl) {
        // Concatenating with "" turns a null URL into the text "null" instead of throwing, and
        // removing backslashes turns escaped "\/" sequences into plain "/".
        String url = ("" + photourl).replace("\\", "");
        Picasso.Builder builder = new Picasso.Builder(getContext());
        // Load failures are only printed; the placeholder stays visible.
        builder.listener((picasso, uri, exception) -> exception.printStackTrace());

        RequestCreator rc = builder.build().load(url);
        // fit() scales the image to the ImageView's measured size, so Picasso defers the load
        // until the view has been laid out.
        rc.fit();
        // The mask shapes the image using the default child drawable, which is also shown while
        // the download runs.
        rc.transform(new MaskTransformation(getContext(), R.drawable.img_ec_child_defaut));
        rc.placeholder(R.drawable.img_ec_child_defaut);
        rc.into(picture);


    }

    /**
     * Only a non-null map means every field passed; a failed check has already shown its dialog,
     * so nothing more is done here.
     */
    private void updateCagnotte(){
        if(prepareParams() != null) {
            ECManager.getSharedInstance().updateCagnotte(ecBredy.idBredy, ecBredy.idCagnotte, prepareParams(), new Callback<JSONObject>() {
                @Override
                public void success(JSONObject object) {
                    // The callback can arrive after the fragment has been detached; returning then
                    // avoids using a null FragmentManager.
                    if (getFragmentManager() == null)
                        return;
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ECHomeFragment fragment = new ECHomeFragment();
                    // Adding the transaction to the back stack under "echome" lets Back return to
                    // this edit screen.
                    ft.addToBackStack("echome");
                    ft.replace(R.id.content_frame, fragment);
                    ft.commit();

                }
                @Override
                public void failure(BREDError error){
                    // Affichage du message d'erreur
                    if (getActivity() != null)
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);

                }
            });
        }
    }


    /**
     * Checks run in order: title, amount, message, end date. The first empty or unparsable field
     * shows a dialog and returns null, so later fields are not checked. A full pass returns four
     * string values under libelle, goal, message and dateFin.
     */
    public HashMap<String,Object> prepareParams(){
        HashMap<String, Object> params = new HashMap<String, Object>();

        // Vérification de la validité des différents fields
            // Vérification du Titre
        if (!title.getText().toString().isEmpty())
            params.put("libelle",title.getText().toString());
        else{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setMessage("Vous devez renseigner un titre");
            alertDialog.setCancelable(true);
            alertDialog.setTitle("Échec de la demande");
            AlertDialog createDirectDebitRequest = alertDialog.create();
            createDirectDebitRequest.show();
            return null;
        }
            // Verification Montant
        if(!amount.getText().toString().isEmpty())
            params.put("goal", amount.getText().toString().replace(" €",""));
        else{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setMessage("Vous devez renseigner un montant");
            alertDialog.setCancelable(true);
            alertDialog.setTitle("Échec de la demande");
            AlertDialog createDirectDebitRequest = alertDialog.create();
            createDirectDebitRequest.show();
            return null;
        }
            // Verification Message
        if(!message.getText().toString().isEmpty())
            params.put("message",message.getText().toString());
        else{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setMessage("Vous devez renseigner un message");
            alertDialog.setCancelable(true);
            alertDialog.setTitle("Échec de la demande");
            AlertDialog createDirectDebitRequest = alertDialog.create();
            createDirectDebitRequest.show();
            return null;
        }
        if(!endDate.getText().toString().isEmpty()) {
            // Vérification Date de fin
            SimpleDateFormat formatterInput = new SimpleDateFormat("dd/MM/yyyy");
            Date parsed = null;
            try {
                parsed = formatterInput.parse(endDate.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setMessage("Vous devez renseigner une date de fin valide");
                alertDialog.setCancelable(true);
                alertDialog.setTitle("Échec de la demande");
                AlertDialog createDirectDebitRequest = alertDialog.create();
                createDirectDebitRequest.show();
                return null;
            }

            // The date is rewritten as year, month, day followed by hour, minute and second; since
            // only a day was parsed, the time part is always 000000.
            SimpleDateFormat formatterWS = new SimpleDateFormat("yyyyMMddHHmmss");
            params.put("dateFin", formatterWS.format(parsed));
        } else{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setMessage("Vous devez renseigner une date de fin");
            alertDialog.setCancelable(true);
            alertDialog.setTitle("Échec de la demande");
            AlertDialog createDirectDebitRequest = alertDialog.create();
            createDirectDebitRequest.show();
            return null;
        }


        return params;
    }

    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    /**
     * Request code matched in onActivityResult to tell this chooser's result apart from others.
     */
    private final int PICK_IMAGE_REQUEST = 1;
    /**
     * Shared with getByteData, which reads it only when Volley builds the request body, not when
     * uploadImage is called.
     */
    private Bitmap bitmap;
    @Override

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, other request codes and results without a URI are ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri filePath = data.getData();


            // The preview goes through Picasso, while the bitmap for upload is decoded separately
            // below.
            Picasso.Builder builder = new Picasso.Builder(getContext());
            builder.listener((picasso, uri, exception) -> exception.printStackTrace());

            RequestCreator rc = builder.build().load(filePath);
            rc.transform(new MaskTransformation(getContext(), R.drawable.img_ec_child_defaut));
            rc.placeholder(R.drawable.img_ec_child_defaut);
            rc.into(picture);

            try {
                // MediaStore decodes the full image from the URI; if it returns null, the bitmap
                // currently held by the ImageView is used instead.
                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), filePath);
                if (bitmap != null) {
                    uploadImage(child.id,ecBredy.idCagnotte);
                } else {
                    bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
                    uploadImage(child.id,ecBredy.idCagnotte);

                }

            } catch (IOException e) {
                e.printStackTrace();

            }
        }
    }



    /**
     * POSTs the photo as multipart to base/idChild/cagnotte/idCagnotte/photo; both listeners are
     * empty, so the outcome is not reported to the user.
     */
    private void uploadImage( String idChild, String idCagnotte){
        String Url = ECManager.BRED_BASE_EC +"/"+idChild+"/cagnotte/"+idCagnotte+"/photo";
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, Url,
                new com.android.volley.Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Collections.emptyMap is immutable, so put would throw
                // UnsupportedOperationException; a new HashMap is used when the parent gives an
                // empty or null map.
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<String, String>();
                }
                headers.put("Code-Site", "01_20");
                return headers;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The shared bitmap is re-encoded as JPEG at quality 80 and sent as a part named
                // "photo" with file name "photo".
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                params.put("photo", new DataPart("photo", byteArrayOutputStream.toByteArray(), "image/jpeg"));
                return params;
            }
        };

        // A 20000 ms timeout, longer than Volley's default of 2500 ms, gives a large image time to
        // upload; retries and backoff keep their defaults.
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request runs on the app-wide queue returned by CustomVolleyRequest.getInstance.
        CustomVolleyRequest.getInstance(getContext()).addToRequestQueue(volleyMultipartRequest);
    }



}
