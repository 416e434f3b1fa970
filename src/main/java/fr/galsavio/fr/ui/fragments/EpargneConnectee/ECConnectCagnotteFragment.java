/*
 * Provides a form to create a savings pot for a child, with a title, goal amount, message, end
 * date and an optional photo. onCreate fetches the EC config that holds the terms document paths.
 * The save button runs checkInfos, which validates the fields and then shows the terms dialog in
 * connectCagnotte. Accepting sends prepareParams to ECManager.connectCagnotte. With a picked
 * photo, uploadImage posts it before finalstep. Otherwise finalstep runs at once. finalstep opens
 * the new pot's consult screen and closes the loading overlay. The bitmap field, set in
 * onActivityResult, is the only state that chooses between those two paths.
 */
package fr.galsavio.fr.ui.fragments.EpargneConnectee;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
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
import fr.galsavio.fr.data.models.EpargneConnectee.ECConfig;
import fr.galsavio.fr.data.models.EpargneConnectee.ECProject;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.MaskTransformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ECConnectCagnotteFragment extends BREDFragment {

    /**
     * Request code passed to the picker and matched again in onActivityResult.
     */
    private int PICK_IMAGE_REQUEST = 1;
    private static String KEY_CHILD = "child";
    private ImageView image;
    private TextView title,amount, message;
    private AppCompatButton endDate;
    private ECChild child;
    /**
     * Null until an image is picked; a non-null value makes connectCagnotte upload it after the
     * pot is created.
     */
    private Bitmap bitmap;
    private ECConfig config;
    /**
     * Created only when the terms are accepted; finalstep and the creation failure path close it,
     * so neither may run before that point.
     */
    private LoadingView loadingView = null;

    /**
     * Stores the child as a Serializable argument, read back in onCreateView.
     */
    public static ECConnectCagnotteFragment newInstance(ECChild child) {

        ECConnectCagnotteFragment fragment = new ECConnectCagnotteFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_CHILD, child);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config is loaded in onCreate; until it arrives, config is null and the conditions
        // buttons do nothing.
        getConfig();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            child = (ECChild) getArguments().getSerializable(KEY_CHILD);

        }
        View view = inflater.inflate(R.layout.fragment_ec_create_cagnotte, container, false);
        image = (ImageView) view.findViewById(R.id.image);
        title = (TextView) view.findViewById(R.id.title);
        endDate = (AppCompatButton) view.findViewById(R.id.endingDate);
        amount = (TextView) view.findViewById(R.id.goal);
        message = (TextView) view.findViewById(R.id.message);
        Button confirmButton = (AppCompatButton) view.findViewById(R.id.cgButtonLivret);
        Button cgButtonMoney = (AppCompatButton) view.findViewById(R.id.cgButtonSMoney);
        Button saveButton = (AppCompatButton) view.findViewById(R.id.saveButton);


        saveButton.setOnClickListener(v -> checkInfos());

        confirmButton.setOnClickListener(v -> { if (config != null) showDocument(config.cgLivretCagnotteUrl); });
        cgButtonMoney.setOnClickListener(v -> { if (config != null) showDocument(config.cgSMoneyUrl); });

        // The picker opens on today's date and writes the choice as dd/MM/yyyy text, which
        // checkInfos and prepareParams parse back with the same pattern. monthOfYear is
        // zero-based, so day 5 with month 2 is written as 05/03 followed by the year.
        endDate.setOnClickListener(v -> {
            // Get current date
            final Calendar c = Calendar.getInstance();

            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                    (view1, year, monthOfYear, dayOfMonth) -> {
                        final Calendar c1 = Calendar.getInstance();
                        c1.set(year, monthOfYear, dayOfMonth);
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        endDate.setText(sdf.format(c1.getTime()));
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();

        });




        image.setOnClickListener((v) -> showFileChooser());

        // The listener only prints load failures; nothing is shown to the user.
        Picasso.Builder builder = new Picasso.Builder(getContext());
        builder.listener((picasso, uri, exception) -> exception.printStackTrace());

        RequestCreator creator = builder.build().load("null");
        creator.fit();
        creator.transform(new MaskTransformation(getContext(), R.drawable.img_ec_child_defaut));
        // The default child drawable is the placeholder, and MaskTransformation uses the same
        // drawable, so the frame looks the same before and after a photo is picked.
        creator.placeholder(R.drawable.img_ec_child_defaut);
        creator.into(image);
        return view;
    }

    /**
     * Opens a chooser for any image type; the result comes back through onActivityResult with
     * PICK_IMAGE_REQUEST.
     */
    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    /**
     * Removes backslashes and encodes spaces before prefixing the base URL, so cg\/a b.pdf becomes
     * cg/a%20b.pdf.
     */
    private void showDocument(String url) {
        Document.showDocument("Conditions Générales", Config.getBREDBaseURL() + url.replace("\\", "").replace(" ", "%20"), getFragmentManager());
    }

    /**
     * Re-parses the end date text and formats it as yyyyMMddHHmmss. The text holds no time, so the
     * time part is always 000000: 05/03 of year Y becomes Y0305000000. The title, message, goal
     * and date go into a JSON object, and the returned map holds that JSON as a string under the
     * single key request.
     */
    public HashMap<String, Object> prepareParams() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            date = format.parse(endDate.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String formattedDate = simpleDateFormat.format(date);

        HashMap<String, Object> stringObjectHashMap = new HashMap<>();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("libelle", title.getText());
            jsonObject.put("message", message.getText());
            jsonObject.put("goal", amount.getText());
            jsonObject.put("dateFin", formattedDate);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {
            stringObjectHashMap.put("request", jsonObject.toString());
        }
        return stringObjectHashMap;
    }

    /**
     * Fetches the shared EC config. Success stores it for the terms buttons; failure is reported
     * to the host BREDActivity if still attached.
     */
    private void getConfig() {
        ECManager manager = ECManager.getSharedInstance();

        manager.getConfig(new Callback<ECConfig>() {
            @Override
            public void success(ECConfig object) {
                    config = object;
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
     * Shows the terms acknowledgement dialog. Accepting adds the overlay, sends the creation
     * request, and then uploads the photo or goes straight to finalstep, depending on whether a
     * bitmap was picked.
     */
    private void connectCagnotte() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Je reconnais avoir pris connaissance des Conditions Générales Livret Connecté et des Conditions Générales S-Money compte de monnaie électronique");
        builder.setCancelable(true);
        builder.setTitle("Conditions Générales");
        builder.setPositiveButton(
                "Accepter",
                (di, i) -> {
                    loadingView = new LoadingView(getActivity());
                    if (getView() != null) {
                        ((ViewGroup) getView()).addView((View) loadingView, new LinearLayout.LayoutParams(-1, -1));
                    }

                    ECManager manager = ECManager.getSharedInstance();
                    manager.connectCagnotte(child, prepareParams(), new Callback<ECProject>() {
                        @Override
                        public void success(ECProject project) {

                            // A created project carries the idCagnotte that the photo URL needs,
                            // so the upload can only happen after this response.
                            if (bitmap != null) {
                                uploadImage(child.id, project);}
                            else
                                finalstep(project);

                        }

                        @Override
                        public void failure(BREDError error) {
                            loadingView.close();
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        }
                    });
                    // The dialog closes as soon as the request is queued, not when it completes;
                    // the overlay covers the wait.
                    di.cancel();
                });

        builder.setNegativeButton(
                "Annuler",
                (di, i) -> {
                    di.cancel();
                });

        builder.create().show();

    }

    /**
     * Builds one message listing every missing or invalid field, and proceeds to the terms dialog
     * only when the title, amount and date are all valid. A parsed date has midnight as its time,
     * while today carries the current time. Choosing today's date therefore falls before today and
     * is rejected, which makes tomorrow the earliest accepted end date.
     */
    private void checkInfos(){

        Boolean ok =false, amountVrai=false, dateVrai=false, titreVrai=false ;

        String scannerMessageError = "Veuillez renseigner le/les champ(s) manquant : ";
        String titre = title.getText().toString();
        if(titre.isEmpty() || titre.equalsIgnoreCase("")){
            scannerMessageError +=  "\n  - Titre";
        }else
            titreVrai=true;

        String stringAmount = amount.getText().toString();
        if(stringAmount.isEmpty() || stringAmount.equalsIgnoreCase("")){
            scannerMessageError +=  "\n  - Montant";
        }else
            amountVrai=true;

        String stringEndDate = endDate.getText().toString();
        if(stringEndDate.isEmpty() || stringEndDate.equalsIgnoreCase("")){
            scannerMessageError +=  "\n  - Date de fin";
        }else{
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            Date date = null;
            try {
                date = format.parse(endDate.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar cal = Calendar.getInstance();
            Date today = cal.getTime();
            // nextYear keeps the current time of day, so a date exactly one year ahead, at
            // midnight, is still not after it and is accepted.
            cal.add(Calendar.YEAR,1); // to get previous year add -1
            Date nextYear = cal.getTime();
            // A date that is too far ahead adds its message and keeps dateVrai false.
            if(date.after(nextYear)){
                scannerMessageError +=  "\n  - La date ne peut pas dépasser 1 an";
            }
            // A fresh calendar is needed because cal was moved a year ahead above.
            cal = Calendar.getInstance();
            today = cal.getTime();

            if (   date.before( today ) )
            {
                scannerMessageError +=  "\n  - La date de fin ne peut commencer aujourd'hui ou avant";
            } else if (!date.after(nextYear))
                dateVrai=true;
        }

        ok=(amountVrai && dateVrai && titreVrai);
        if(!ok){
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(scannerMessageError);
            builder.setCancelable(true);
            builder.setTitle("Échec de la demande");
            builder.create().show();
        }else{
            connectCagnotte();

        }



    }

    /**
     * Pops one entry from the activity's framework FragmentManager if it has any, then replaces
     * content_frame with the consult screen for the new project without a back stack entry, and
     * closes the overlay.
     */
    private void finalstep(ECProject project){
        if(getActivity().getFragmentManager().getBackStackEntryCount() > 0){
            getActivity().getFragmentManager().popBackStack();
        }
        ECConsultCagnotteFragment consultCagnotteFragment = ECConsultCagnotteFragment.newInstance(child, project);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, consultCagnotteFragment);
        transaction.commit();
        loadingView.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on this picker's request code, a successful result and a non-null content URI;
        // anything else leaves the image and bitmap unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();


            Picasso.Builder builder = new Picasso.Builder(getContext());
            builder.listener((picasso, uri1, exception) -> exception.printStackTrace());

            // Shows the masked default drawable first, so the frame is never empty while the
            // picked image loads into the same view.
            RequestCreator creator = builder.build().load(R.drawable.img_ec_child_defaut);
            creator.fit();
            creator.transform(new MaskTransformation(getContext(), R.drawable.img_ec_child_defaut));
            creator.into(image);

            RequestCreator pickedImageCreator = builder.build().load(uri);
            pickedImageCreator.fit();
            pickedImageCreator.transform(new MaskTransformation(getContext(), R.drawable.img_ec_child_defaut));
            pickedImageCreator.placeholder(R.drawable.img_ec_child_defaut);
            pickedImageCreator.into(image);


            try {
                // Decodes the full-resolution image for the upload. An IOException keeps the
                // previous bitmap, or null if none was picked before.
                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                if(bitmap == null){
                    // Falls back to the bitmap currently displayed in the ImageView.
                    bitmap =  ((BitmapDrawable) image.getDrawable()).getBitmap();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Posts the photo as multipart data to the pot's photo endpoint, built from the child id and
     * the new project's idCagnotte. Both the success and error listeners call finalstep, so a
     * failed upload still opens the created pot.
     */
    private void uploadImage(String idChild, ECProject projet) {
        String url = ECManager.BRED_BASE_EC + "/" + idChild + "/cagnotte/" + projet.idCagnotte + "/photo";

        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                response -> {
                    finalstep(projet);
                },
                error -> {
                    finalstep(projet);
                })   {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley's default headers are an immutable empty map, so they are replaced with a
                // HashMap before the Code-Site header is added.
                Map<String, String> headerMap = super.getHeaders();
                if (headerMap == null || headerMap.equals(Collections.emptyMap())) {
                    headerMap = new HashMap<String, String>();
                }
                headerMap.put("Code-Site", "01_20");
                return headerMap;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] byteArrayImage = baos.toByteArray();
                params.put("photo", new DataPart("photo", byteArrayImage, "image/jpeg"));
                return params;
            }
        };
        // Allows one retry. Volley adds timeout times multiplier on each retry, so the first
        // attempt waits 20000 ms and the retry waits 40000 ms.
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        CustomVolleyRequest.getInstance(getContext()).addToRequestQueue(volleyMultipartRequest);
    }






}
