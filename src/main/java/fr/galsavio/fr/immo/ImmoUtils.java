/*
 * Builds and shows the bottom-sheet dialogs of the property area, plus a few small helpers for
 * text and tagging. Each bsd method creates its own BottomSheetDialog, inflates a layout, wires
 * its views, starts any ImmoManager calls, and answers their callbacks by filling the views or
 * closing the sheet. The web sheet loads one link into both a web view and a PDF view. The agenda
 * sheets create an agenda, add a task, manage alerts, or edit dates and thematics, and report back
 * through an ImmoAgendaInterface listener when one is given. Only the static thematicSelected
 * field carries state from one call to the next.
 */
package fr.galsavio.fr.immo;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMImmoManager;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.immo.model.ImmoAgenda;
import fr.galsavio.fr.immo.model.ImmoButton;
import fr.galsavio.fr.immo.model.ImmoPartnerLegal;
import fr.galsavio.fr.immo.model.ImmoPartnerService;
import fr.galsavio.fr.immo.model.ImmoPartnerServiceField;
import fr.galsavio.fr.immo.model.ImmoPartnerServiceFieldItem;
import fr.galsavio.fr.immo.model.ImmoStatus;
import fr.galsavio.fr.immo.model.ImmoThematic;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Light;
import fr.galsavio.fr.ui.views.CustomGridView;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.CustomWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;

/**
 * Static helpers only; no instance is created. All dialog methods must be called on the UI thread,
 * because they build and show views directly.
 */
public class ImmoUtils {
    /**
     * Shorthand for a web sheet with no call button and no partner header or tagging, since both
     * extra arguments are null.
     */
    public static void bsdWeb(Context context, String link, String title) {
        bsdWeb(context, link, title, null, null);
    }
    /**
     * Shows link in a full-height sheet. When phoneNumber is non-null a dial button appears, and
     * when immoButton carries partner data a coloured header with the partner logo appears. The
     * link is loaded into the web view and, in parallel, fetched as a stream for the PDF view.
     */
    public static void bsdWeb(Context context, String link, String title, String phoneNumber, ImmoButton immoButton) {
        Log.e("ImmoUtils_DEBUG", "bsdWeb2 link : " + link);
        // Sends the service tag before any view is built, so the tag is posted even if the sheet
        // later fails to show.
        if (immoButton != null && immoButton.serviceCode != null) {
            CRMImmoManager.postImmoTag(1, immoButton.serviceCode);
        }
        final BottomSheetDialog BSDWEB = new BottomSheetDialog(context);
        // Forces the sheet fully open when shown, instead of stopping at the default peek height.
        BSDWEB.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((BottomSheetDialog) dialog).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        // With dragging off, swipes do not move the sheet. It closes only through the close
        // button, a touch outside, or cancel.
        BSDWEB.getBehavior().setDraggable(false);
        final View view = View.inflate(context, R.layout.immo_bottom_dialog_webview, null);
        // The inflated view gets its parent container only after setContentView, so the parent
        // background can be cleared only from here on.
        BSDWEB.setContentView(view);
        ((View) view.getParent()).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        BSDWEB.setCanceledOnTouchOutside(true);
        // Dialog.findViewById works here because setContentView has already attached the layout.
        WebView webView = BSDWEB.findViewById(R.id.webview);
        final ImageView imgPartner = BSDWEB.findViewById(R.id.imgPartner);
        final FrameLayout partnerContainer = BSDWEB.findViewById(R.id.partnerContainer);
        final FrameLayout partnerBackground = BSDWEB.findViewById(R.id.bg);

        // The partner header needs a button, a company and a service provider. Without all three
        // the header container is hidden.
        if (immoButton != null && immoButton.immoPartnerCompany != null && immoButton.immoPartnerCompany.serviceProvider != null) {
            String serviceProvider = immoButton.immoPartnerCompany.serviceProvider;
            if (serviceProvider != null && serviceProvider.equalsIgnoreCase("external")
                    || serviceProvider.equalsIgnoreCase("external_phone")) {
                if (immoButton.immoPartnerService != null) {
                    // getField returns an empty string when the service or field is absent. The
                    // empty check below then leaves the default colours in place.
                    String color = getField(immoButton.immoPartnerService, "PageBreadcrumbBckGrdColor", immoButton.serviceCode);
                    if (!color.isEmpty()) {
                        // The same colour tints the container and fills the background frame, so
                        // both match.
                        ViewCompat.setBackgroundTintList(partnerContainer, ColorStateList.valueOf(Color.parseColor(color)));
                        partnerBackground.setBackgroundColor(Color.parseColor(color));
                    }
                }
                if (immoButton.serviceCode != null) {
                    // The logo address is built from the service code. The callback sets the
                    // bitmap only when it is non-null, and failures are ignored, so the image view
                    // keeps whatever it had.
                    ImmoManager.getIcon("https://www.bank.example/transactionnel/v2/img/services-pro/partners/" + immoButton.serviceCode + "/logo.png", new Callback<Bitmap>() {
                        @Override
                        public void success(Bitmap result) {
                            if (result != null)
                                imgPartner.setImageBitmap(result);
                        }

                        @Override
                        public void failure(BREDError error) {

                        }
                    });
                }
                else {
                    Log.e("ImmoUtils_DEBUG", "immoButton.serviceCode  --> NULL");
                }
                // The logo view and its container are shown at once, before the asynchronous icon
                // call returns.
                imgPartner.setVisibility(View.VISIBLE);
                partnerContainer.setVisibility(View.VISIBLE);
            }
            else {
                // Any other provider value hides both the logo and its container.
                imgPartner.setVisibility(View.GONE);
                partnerContainer.setVisibility(View.GONE);
            }
        }
        else {
            // Only the container is hidden here. imgPartner keeps its layout visibility but sits
            // inside the hidden container.
            partnerContainer.setVisibility(View.GONE);
        }

        // The call button area stays in its layout state unless a number is given.
        if (phoneNumber != null) {
            FrameLayout buttonLayout = BSDWEB.findViewById(R.id.containerButton);
            buttonLayout.setVisibility(View.VISIBLE);
            Button bsdButton = BSDWEB.findViewById(R.id.bsdButton);
            bsdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A "tel:" URI with ACTION_DIAL opens the dialer with the number filled
                        // in, without placing the call.
                        String uri = "tel:" + phoneNumber;
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        // startActivity throws when no installed app handles the intent. The catch
                        // turns that into a long toast instead of a crash.
                        Toast.makeText(context, context.getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // With a null title, the title view keeps the layout's text.
        if (title != null) {
            TextView textViewTitle = BSDWEB.findViewById(R.id.title);
            textViewTitle.setText(title);
        }
        // DOM storage is turned on so pages that use web storage work inside the sheet.
        webView.getSettings().setDomStorageEnabled(true);
        PDFView pdfView = BSDWEB.findViewById(R.id.pdfView);
        // Opening a URL stream is network I/O, so it runs in doInBackground. The PDF view is then
        // fed in onPostExecute on the UI thread. Both the web view and this task receive the same
        // link.
        new AsyncTask<Void, Void, InputStream>() {
            @Override
            @SuppressLint("WrongThread")
            protected InputStream doInBackground(Void... voids) {
                try {
                    // Any IOException leads to a null return, which onPostExecute treats as
                    // "nothing to show".
                    return new URL(link).openStream();
                } catch (IOException e) {
                    // Content that cannot be loaded as a PDF is ignored
                }
                return null;
            }

            @Override
            protected void onPostExecute(InputStream input) {
                // Loads the PDF only when a stream was opened and the layout has a PDF view.
                if (input != null && pdfView != null)
                    pdfView.fromStream(input).load();
            }
        }.execute();
        // JavaScript is enabled for the pages shown in the sheet.
        webView.getSettings().setJavaScriptEnabled(true);
        // Stops the web view from reading file-scheme content.
        webView.getSettings().setAllowFileAccess(false);
        // The custom client handles navigation inside this web view instead of handing links to an
        // outside browser.
        webView.setWebViewClient(new CustomWebViewClient.WBClient());
        // loadUrl starts after all settings are applied, so the first page already uses them.
        webView.loadUrl(link);

        // The close button cancels the sheet, the same as a touch outside.
        BredAppCompatButtonV5 bsdCloseButton = BSDWEB.findViewById(R.id.closeButton);
        bsdCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BSDWEB.cancel();
            }
        });
        // Shown last, so every listener and view state is set before the user can interact.
        BSDWEB.show();
    }

    /**
     * Shows a partner details sheet: header image, title, offer text, company info, contact info
     * and document buttons. Each section is hidden when its data is absent. The document buttons
     * open the linked pages through bsdWeb.
     */
    public static void popupPartner(Context context, ImmoPartnerLegal result) {
        // The expand-on-show listener and the transparent parent background follow the same setup
        // as bsdWeb.
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((BottomSheetDialog) dialog).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        final View view = View.inflate(context, R.layout.immo_bottom_dialog_partner, null);
        dialog.setContentView(view);
        ((View) view.getParent()).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        dialog.setCanceledOnTouchOutside(true);
        final ImageView header = view.findViewById(R.id.header);
        AppCompatTextView backButton = view.findViewById(R.id.backButton);

        AppCompatTextView title = view.findViewById(R.id.title);
        LinearLayout proposContainer = view.findViewById(R.id.proposContainer);
        AppCompatTextView description = view.findViewById(R.id.description);

        LinearLayout docContainer = view.findViewById(R.id.docContainer);
        Button cguButton = view.findViewById(R.id.cguButton);
        Button policyButton = view.findViewById(R.id.policyButton);

        LinearLayout infoContainer = view.findViewById(R.id.infoContainer);
        AppCompatTextView infoText = view.findViewById(R.id.infoText);

        LinearLayout contactContainer = view.findViewById(R.id.contactContainer);
        AppCompatTextView contactText = view.findViewById(R.id.contactText);

        // Both values come from the partner service fields for this service code. Each is "" when
        // not found.
        final String soluTitleImg = getField(result.immoPartnerService, "SoluTitleImg", result.serviceCode);
        String soluTitleLabelMobile = getField(result.immoPartnerService, "SoluTitleLabelMobile", result.serviceCode);

        // The header image loads only when the SoluTitleImg field has a value. On failure the
        // header keeps its layout image.
        if (soluTitleImg != null && !soluTitleImg.isEmpty()) {
            ImmoManager.getIcon(soluTitleImg, new Callback<Bitmap>() {
                @Override
                public void success(Bitmap result) {
                    if (result != null)
                        header.setImageBitmap(result);
                }

                @Override
                public void failure(BREDError error) {
                }
            });
        }

        // Joins the company title label and the mobile label with a space. When the label field is
        // missing, getField gives "", so the title ends in a single space.
        title.setText(result.immoPartnerCompany.titleLabel + " " + soluTitleLabelMobile);

        // The offer section appears only with a description.
        if (result.offerDescription != null) {
            description.setText(result.offerDescription);
            proposContainer.setVisibility(View.VISIBLE);
        }
        else
            proposContainer.setVisibility(View.GONE);

        // Info and contact sections are built from the partner fields that are non-null, in a
        // fixed order. Without a partner, both sections are hidden.
        if (result != null && result.partner != null) {
            // Both texts start empty, so the isEmpty checks below tell whether any field was
            // added.
            String textContact = "";
            String textInfo = "";
            if (result.partner.name != null)
                textInfo += result.partner.name + "\n";
            if (result.partner.address != null)
                textInfo += result.partner.address + "\n\n";
            if (result.partner.tva != null)
                textInfo += "Tva : " + result.partner.tva + "\n";
            if (result.partner.siren != null)
                textInfo += "Siren : " + result.partner.siren + "\n";
            if (result.partner.description != null)
                textInfo += result.partner.description + "\n";

            // trim drops the trailing line breaks. For example, a name "N" and an address "A"
            // build "N\nA\n\n", which is shown as "N\nA".
            if (!textInfo.isEmpty()) {
                infoText.setText(textInfo.trim());
                infoContainer.setVisibility(View.VISIBLE);
            } else
                infoContainer.setVisibility(View.GONE);


            if (result.partner.email != null)
                textContact += result.partner.email + "\n";

            if (result.partner.phone != null)
                textContact += result.partner.phone + "\n";

            // The contact section shows email then phone, one per line, and is hidden when both
            // are null.
            if (!textContact.isEmpty()) {
                contactText.setText(textContact.trim());
                contactContainer.setVisibility(View.VISIBLE);
            } else
                contactContainer.setVisibility(View.GONE);
        }
        else {
            contactContainer.setVisibility(View.GONE);
            infoContainer.setVisibility(View.GONE);
        }

        // The document area is shown when at least one of the two links exists. Each button below
        // is then shown or hidden on its own.
        if (result.cguLink != null || result.dataProtectionLink != null)
            docContainer.setVisibility(View.VISIBLE);
        else
            docContainer.setVisibility(View.GONE);

        if (result.cguLink != null) {
            cguButton.setVisibility(View.VISIBLE);
            // Opens the terms page in a web sheet with the title "CGU", without a partner header
            // or phone button.
            cguButton.setOnClickListener(v -> bsdWeb(context, result.cguLink, "CGU"));
        }
        else
            cguButton.setVisibility(View.GONE);

        if (result.dataProtectionLink != null) {
            policyButton.setVisibility(View.VISIBLE);
            // Same as the terms button, but for the data protection link.
            policyButton.setOnClickListener(v -> bsdWeb(context, result.dataProtectionLink, "Politique de confidentialité"));
        }
        else
            policyButton.setVisibility(View.GONE);

        // The back button only cancels the sheet. No tag or state is cleared.
        backButton.setOnClickListener(v -> dialog.cancel());
        dialog.show();
    }

    /**
     * Thematic chosen in the add-task sheet. It is static; opening the sheet, a successful add
     * or a close clears it.
     */
    public static ImmoThematic thematicSelected;

    /**
     * Sheet for creating an agenda from a moving date and one or more thematics. The thematics are
     * fetched and shown as checkboxes. On success, the sheet closes and the agenda fragment
     * replaces the main content.
     */
    public static void bsdAgendaCreation(FragmentActivity context) {

        final BottomSheetDialog BSDAgenda = new BottomSheetDialog(context);
        BSDAgenda.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((BottomSheetDialog) dialog).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        final View view = View.inflate(context, R.layout.immo_bottom_dialog_agenda_creation, null);
        BSDAgenda.setContentView(view);
        ((View) view.getParent()).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        BSDAgenda.setCanceledOnTouchOutside(true);
        AppCompatTextView title = view.findViewById(R.id.title);
        final LoadingView immoLoading = view.findViewById(R.id.immoLoading);
        Button button = view.findViewById(R.id.bsdValidButton);
        final LinearLayout containerThematics = view.findViewById(R.id.containerThematics);
        final AppCompatTextView date = view.findViewById(R.id.date);
        // The title and the date hint share one label. The date view stays empty until a date is
        // picked, which the validation below relies on.
        title.setText("Date de l'emménagement");
        date.setHint("Date de l'emménagement");
        // One Calendar per sheet holds the last picked day. Reopening the picker starts from that
        // day, and today is used before any pick.
        final Calendar myCalendar = Calendar.getInstance();

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gives a zero-based month. Setting it on the Calendar and formatting
                // with dd/MM/yyyy turns day 5 of month index 2 into "05/03/" followed by the year.
                DatePickerDialog.OnDateSetListener dpd = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Only year, month and day are changed. The time of day stays at the
                        // moment the Calendar was created, and the format does not print it.
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        String myFormat = "dd/MM/yyyy";
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                        // The formatted text is the value later sent to the server, so its
                        // dd/MM/yyyy shape is what the create call receives.
                        String date_a_affiche = sdf.format(myCalendar.getTimeInMillis());
                        date.setText(date_a_affiche);
                    }
                };
                // Starts the picker on the Calendar's current day.
                new DatePickerDialog(context, dpd, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Holds every checkbox that was added. It is read when the user confirms, and it stays
        // empty if the fetch fails or returns null.
        final ArrayList<CheckBox> thematicBoxes = new ArrayList<>();
        // The spinner runs until the thematics call answers with either success or failure.
        immoLoading.start();
        ImmoManager.getThematics(new Callback<ArrayList<ImmoThematic>>() {
            @Override
            public void success(ArrayList<ImmoThematic> result) {
                immoLoading.stop();
                if (result != null) {
                    for (ImmoThematic thematic : result) {
                        View view = View.inflate(context, R.layout.immo_thematic_item, null);
                        BredAppCompatTextViewV5Light icon = view.findViewById(R.id.icon);
                        CheckBox checkBoxThematic = view.findViewById(R.id.checkBoxThematic);
                        checkBoxThematic.setTag(thematic);
                        // The colour is prefixed with "#" before parsing, so a value such as
                        // FF8800 is read as #FF8800 and tints the icon.
                        ViewCompat.setBackgroundTintList(icon, ColorStateList.valueOf(Color.parseColor("#" + thematic.color)));
                        icon.setText(thematic.picto);
                        checkBoxThematic.setText(thematic.name);
                        // Thematics of type ESSENTIAL, CUSTOM or DEFAULT (any case) start checked.
                        // Other or null types start unchecked.
                        if (thematic.type != null && (thematic.type.equalsIgnoreCase("ESSENTIAL")
                                || thematic.type.equalsIgnoreCase("CUSTOM") ||
                                thematic.type.equalsIgnoreCase("DEFAULT"))) {
                            checkBoxThematic.setChecked(true);
                        }
                        // The box keeps its ImmoThematic as a tag, so the id can be read back at
                        // confirm time without a separate list.
                        thematicBoxes.add(checkBoxThematic);
                        containerThematics.addView(view);
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                immoLoading.stop();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty date text means no date was ever picked, because the view starts empty.
                String strDate = date.getText().toString();

                // Each validation failure shows an alert and returns, so no request is sent and
                // the sheet stays open.
                if (strDate.isEmpty()) {
                    AlertDialogBuilder.createSimpleInformationAlertDialog(context, "Information manquante",
                            "Merci de renseigner la date \n", null);
                    return;
                }

                // Collects the ids of the checked boxes in display order. If none are checked, a
                // second alert stops the request.
                ArrayList<String> idThematicList = new ArrayList<>();
                for (CheckBox checkBox : thematicBoxes)
                    if (checkBox.isChecked())
                        idThematicList.add(((ImmoThematic) checkBox.getTag()).idThematic);

                if (idThematicList.isEmpty()) {
                    AlertDialogBuilder.createSimpleInformationAlertDialog(context, "Information manquante",
                            "Merci de sélectionner au moins une thématique.", null);
                    return;
                }
                if (immoLoading != null)
                    immoLoading.start();
                // Sends the formatted date string and the id list.
                ImmoManager.creationAgenda(strDate, idThematicList, new Callback() {
                    @Override
                    public void success(Object result) {
                        // The sheet is closed before the fragment change, so it does not stay on
                        // top of the new screen.
                        BSDAgenda.cancel();
                        if (immoLoading != null)
                            immoLoading.stop();
                        // Replaces the main content with a fresh agenda fragment and pushes the
                        // change on the back stack, so Back returns to the previous screen.
                        Fragment immoAgendaFragment = new ImmoAgendaFragment();
                        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack("immoAgendaFragment");
                        ft.replace(R.id.content_frame, immoAgendaFragment);
                        // commitAllowingStateLoss does not throw if the activity has already saved
                        // its state when the callback arrives. The transaction may then be lost on
                        // restore.
                        ft.commitAllowingStateLoss();
                    }

                    // On failure the sheet stays open with its input, and the error dialog is
                    // shown over it.
                    @Override
                    public void failure(BREDError error) {
                        if (immoLoading != null)
                            immoLoading.stop();
                        AlertDialogBuilder.errorDialog(error, context);
            }
        });
            }
        });

        BredAppCompatButtonV5 bsdCloseButton = BSDAgenda.findViewById(R.id.closeButton);
        bsdCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BSDAgenda.cancel();
            }
        });
        BSDAgenda.show();
    }

    /**
     * Sheet for adding one task to immoAgenda: a title, a date, a description and exactly one
     * thematic picked from a grid. On success, the target is asked to reload when it is non-null.
     */
    public static void bsdAgendaAddTask(final FragmentActivity context, ImmoAgenda immoAgenda, ImmoAgendaInterface target) {
        // Clears any thematic left over from an earlier sheet, so the validation below starts with
        // no selection.
        thematicSelected = null;
        final BottomSheetDialog BSDAgenda = new BottomSheetDialog(context);
        BSDAgenda.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((BottomSheetDialog) dialog).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        final View view = View.inflate(context, R.layout.immo_bottom_dialog_agenda_addtask, null);
        BSDAgenda.setContentView(view);
        ((View) view.getParent()).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        BSDAgenda.setCanceledOnTouchOutside(true);
        AppCompatEditText et = view.findViewById(R.id.taskTitle);
        final LoadingView immoLoading = view.findViewById(R.id.immoLoading);
        AppCompatButton button = view.findViewById(R.id.bsdValidButton);
        final AppCompatEditText editTextDescription = view.findViewById(R.id.editTextDescription);
        final AppCompatTextView date = view.findViewById(R.id.date);
        final CustomGridView gridviewThematics = view.findViewById(R.id.gridviewThematics);
        // Holds the picked task date. The picker logic is the same as in bsdAgendaCreation.
        final Calendar myCalendar = Calendar.getInstance();
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener dpd = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        String myFormat = "dd/MM/yyyy";
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                        String date_a_affiche = sdf.format(myCalendar.getTimeInMillis());
                        date.setText(date_a_affiche);
                    }
                };
                new DatePickerDialog(context, dpd, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }

        });
        // The adapter is created before the fetch and attached to the grid only when thematics
        // arrive. Until then the grid has no adapter and shows nothing.
        final ThematicsAdapter themeAdapter = new ThematicsAdapter(context);
        immoLoading.start();
        ImmoManager.getThematics(new Callback<ArrayList<ImmoThematic>>() {
            @Override
            public void success(ArrayList<ImmoThematic> result) {
                immoLoading.stop();
                if (result != null) {
                    // Data is set before setAdapter, so the grid's first layout already sees the
                    // full list.
                    themeAdapter.setData(result);
                    gridviewThematics.setAdapter(themeAdapter);
                }
            }

            @Override
            public void failure(BREDError error) {
                immoLoading.stop();
            }
        });
        // A tap updates two things. The adapter gets the position for its highlight, and the
        // static field gets the thematic that validation and the add call read.
        gridviewThematics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                themeAdapter.setSelection(pos);
                // Reads from the adapter's own list, so pos lines up with the grid item that was
                // tapped.
                thematicSelected = themeAdapter.getData().get(pos);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three texts are read at tap time, so edits made after an earlier failed
                // attempt are included.
                String title = et.getText().toString();
                String strDate = date.getText().toString();
                String text = editTextDescription.getText().toString();

                // Checks run in the order title, date, description, thematic. Only the first
                // missing one is reported, and the method returns before any request.
                if (title.isEmpty()) {
                    AlertDialogBuilder.createSimpleInformationAlertDialog(context, "Information manquante",
                            "Merci de renseigner le titre de l'évènement \n", null);
                    return;
                }
                else if (strDate.isEmpty()) {
                    AlertDialogBuilder.createSimpleInformationAlertDialog(context, "Information manquante",
                            "Merci de renseigner la date de l'évènement \n", null);
                    return;
                }
                else if (text.isEmpty()) {
                    AlertDialogBuilder.createSimpleInformationAlertDialog(context, "Information manquante",
                            "Merci de renseigner la description de l'évènement \n", null);
                    return;
                }
                else if (thematicSelected == null) {
                    AlertDialogBuilder.createSimpleInformationAlertDialog(context, "Information manquante",
                        "Merci de sélectionner une thématique \n", null);
                    return;
                }

                // The spinner starts only after all checks pass, so a rejected form never shows
                // it.
                if (immoLoading != null)
                    immoLoading.start();

                // Sends the agenda id, the three texts and the selected thematic object.
                ImmoManager.addTask(immoAgenda.agendaId, title, text, strDate, thematicSelected, new Callback() {
                    @Override
                    public void success(Object result) {
                        if (immoLoading != null)
                            immoLoading.stop();
                        // The sheet closes and the static selection is cleared before
                        // target.reload, so a reload that opens another sheet starts clean.
                        BSDAgenda.cancel();
                        ImmoUtils.thematicSelected = null;
                        if (target != null)
                            target.reload();
                    }

                    // Failure only stops the spinner. The sheet stays open with all input, and no
                    // error dialog is shown.
                    @Override
                    public void failure(BREDError error) {
                        if (immoLoading != null)
                            immoLoading.stop();
                    }
                });

            }
        });

        BredAppCompatButtonV5 bsdCloseButton = BSDAgenda.findViewById(R.id.closeButton);
        bsdCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BSDAgenda.cancel();
                // Closing also clears the selection, so the next sheet cannot pick up this one's
                // choice.
                ImmoUtils.thematicSelected = null;
            }
        });
        BSDAgenda.show();
    }

    /**
     * Sheet for choosing how agenda alerts are sent: notification, email or both, with up to two
     * addresses. It loads the current setting first, then saves the new choice through
     * setAlertInfos.
     */
    public static void bsdAgendaAlertManager(final FragmentActivity context, final ImmoAgenda agenda, ImmoAgendaInterface listener) {
        final BottomSheetDialog BSDAgenda = new BottomSheetDialog(context);
        // Unlike the other sheets, no expand-on-show listener is set and the parent background is
        // left as it is.
        final View view = View.inflate(context, R.layout.immo_bottom_dialog_agenda_alert, null);
        BSDAgenda.setContentView(view);
        BSDAgenda.setCanceledOnTouchOutside(true);
        // Both boxes are CheckBoxes, so both can be on at once. That case maps to "ALL".
        final CheckBox checkBoxNotif = BSDAgenda.findViewById(R.id.radioButtonNotif);
        final CheckBox checkBoxMail = BSDAgenda.findViewById(R.id.radioButtonMail);
        LinearLayout emailContainer = BSDAgenda.findViewById(R.id.emailContainer);
        AppCompatEditText email1 = BSDAgenda.findViewById(R.id.email1);
        AppCompatEditText email2 = BSDAgenda.findViewById(R.id.email2);
        LoadingView immoLoading = BSDAgenda.findViewById(R.id.immoLoading);
        Button button =  BSDAgenda.findViewById(R.id.bsdValidButton);

        // The email fields appear only while the mail box is checked. This also runs when the
        // loaded status checks the box below.
        checkBoxMail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    emailContainer.setVisibility(View.VISIBLE);
                else
                    emailContainer.setVisibility(View.GONE);
            }
        });

        // The spinner runs until the current alert setting is loaded or fails.
        if (immoLoading != null)
            immoLoading.start();
        ImmoManager.getAlertInfos(new Callback<ImmoStatus>() {
            @Override
            public void success(ImmoStatus result) {
                if (immoLoading != null)
                    immoLoading.stop();

                // A status with no type returns early. The boxes stay unchecked and the stored
                // addresses are not filled in.
                if (result.type == null)
                    return;

                // Stored addresses are filled before the boxes are set, so they are already in
                // place when the email area appears.
                if (result.emailAddress1 != null)
                    email1.setText(result.emailAddress1);
                if (result.emailAddress2 != null)
                    email2.setText(result.emailAddress2);

                // Each known type checks its boxes and sets the email area. An unknown type leaves
                // both boxes unchecked and the area as the layout sets it.
                if (result.type.equalsIgnoreCase("NOTIFICATION")) {
                    checkBoxNotif.setChecked(true);
                    emailContainer.setVisibility(View.GONE);
                }
                else if (result.type.equalsIgnoreCase("EMAIL")) {
                    checkBoxMail.setChecked(true);
                    emailContainer.setVisibility(View.VISIBLE);
                }
                else if (result.type.equalsIgnoreCase("ALL")) {
                    emailContainer.setVisibility(View.VISIBLE);
                    checkBoxNotif.setChecked(true);
                    checkBoxMail.setChecked(true);
                }

            }

            @Override
            public void failure(BREDError error) {
                if (immoLoading != null)
                    immoLoading.stop();
                AlertDialogBuilder.errorDialog(error, context);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns the two boxes into one type: both give "ALL", only notification gives
                // "NOTIFICATION", only mail gives "EMAIL", and neither leaves null.
                String type = null;
                if (checkBoxNotif.isChecked() && checkBoxMail.isChecked())
                    type = "ALL";
                else if (checkBoxNotif.isChecked())
                    type = "NOTIFICATION";
                else if (checkBoxMail.isChecked())
                    type = "EMAIL";

                // With no box checked, an alert is shown and nothing is sent.
                if (type == null) {
                    AlertDialogBuilder.createSimpleAlertDialog(context, "Informations manquantes",
                            "Veuillez sélectionner un type d'alerte.", null);
                    return;
                }

                if (immoLoading != null)
                    immoLoading.start();

                // Addresses are sent only for a type that includes email. For "NOTIFICATION" both
                // stay null, even if the fields hold text.
                String strEmail1 = null;
                String strEmail2 = null;
                if (checkBoxMail.isChecked()) {
                    // An empty field is sent as null rather than "". For example, a filled first
                    // field and a blank second field send one address and a null.
                    strEmail1 = email1.getText() != null && email1.getText().toString() != null &&
                            !email1.getText().toString().isEmpty() ? email1.getText().toString() : null;
                    strEmail2 = email2.getText() != null && email2.getText().toString() != null &&
                            !email2.getText().toString().isEmpty() ? email2.getText().toString() : null;
                }

                // The type string and the two optional addresses go to the server in one call.
                ImmoManager.setAlertInfos(type, strEmail1, strEmail2,  new Callback() {
                    @Override
                    public void success(Object result) {
                        if (immoLoading != null)
                            immoLoading.stop();
                        // The sheet closes only when the user taps the confirmation's button,
                        // because the cancel runs in that button's listener.
                        AlertDialogBuilder.createSimpleAlertDialog(context, "Information",
                                "Vous avez bien enregistré le type d'alerte.", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        BSDAgenda.cancel();
                                    }
                                });

                    }

                    // On failure the sheet stays open with its choices, and the error dialog is
                    // shown.
                    @Override
                    public void failure(BREDError error) {
                        if (immoLoading != null)
                            immoLoading.stop();
                        AlertDialogBuilder.errorDialog(error, context);
                    }
                });
            }
        });

        BredAppCompatButtonV5 bsdCloseButton = BSDAgenda.findViewById(R.id.closeButton);
        bsdCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BSDAgenda.cancel();
                // Besides closing, this clears the shared thematicSelected field.
                ImmoUtils.thematicSelected = null;
            }
        });
        BSDAgenda.show();
    }

    /**
     * Sheet for managing an existing agenda. It can delete the agenda and restart creation, change
     * the moving date, or add thematics the agenda does not yet have. Each successful change
     * closes the sheet and asks the listener to reload.
     */
    public static void bsdAgendaManage(final FragmentActivity context, final ImmoAgenda immoAgenda, ImmoAgendaInterface listener) {
        final BottomSheetDialog BSDAgenda = new BottomSheetDialog(context);
        BSDAgenda.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((BottomSheetDialog) dialog).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        final View view = View.inflate(context, R.layout.immo_bottom_dialog_agenda_manage, null);
        BSDAgenda.setContentView(view);
        ((View) view.getParent()).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        BSDAgenda.setCanceledOnTouchOutside(true);

        // The reboot control deletes the agenda as soon as it is tapped. Nothing on screen changes
        // until the call answers.
        View rebootButton = view.findViewById(R.id.rebootButton);
        rebootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet and listener are touched only after the server confirms the deletion.
                ImmoManager.deleteAgenda(immoAgenda.agendaId, new Callback<Boolean>() {
                    @Override
                    public void success(Boolean result) {
                        // The sheet closes and the selection is cleared before listener.delete, so
                        // the caller sees a clean state.
                        BSDAgenda.cancel();
                        ImmoUtils.thematicSelected = null;
                        if (listener != null)
                            listener.delete();
                        // Opens a new creation sheet right after the deletion, so the user can
                        // start a new agenda.
                        ImmoUtils.bsdAgendaCreation(context);
                    }

                    @Override
                    public void failure(BREDError error) {
                        AlertDialogBuilder.errorDialog(error, context);
                    }
                });
            }
        });

        // The Calendar starts at the agenda's stored moving date, so the picker opens on that day
        // instead of today.
        final Calendar myCalendar = Calendar.getInstance();
        // The stored moving date is turned into a Date and shown as dd/MM/yyyy, so the date field
        // is never empty at first.
        Date d = new Date(immoAgenda.movingDate);
        myCalendar.setTime(d);
        final AppCompatTextView date = view.findViewById(R.id.date);
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        String date_a_affiche = sdf.format(myCalendar.getTimeInMillis());
        date.setText(date_a_affiche);

        // Picking a new day only updates the field and the Calendar. Nothing is saved until the
        // date button is tapped.
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener dpd = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        String myFormat = "dd/MM/yyyy";
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                        String date_a_affiche = sdf.format(myCalendar.getTimeInMillis());
                        date.setText(date_a_affiche);
                    }
                };
                new DatePickerDialog(context, dpd, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        final LoadingView immoLoading = view.findViewById(R.id.immoLoading);
        final LinearLayout containerThematics = view.findViewById(R.id.containerThematics);
        // Holds only the boxes for thematics that were offered. Thematics the agenda already has
        // are built but never added here.
        final ArrayList<CheckBox> listCheckBoxThematics = new ArrayList<>();
        immoLoading.start();
        ImmoManager.getThematics(new Callback<ArrayList<ImmoThematic>>() {
            @Override
            public void success(ArrayList<ImmoThematic> result) {
                immoLoading.stop();
                if (result != null) {
                    for (ImmoThematic thematic : result) {
                        View view = View.inflate(context, R.layout.immo_thematic_item, null);
                        BredAppCompatTextViewV5Light icon = view.findViewById(R.id.icon);
                        CheckBox checkBoxThematic = view.findViewById(R.id.checkBoxThematic);
                        checkBoxThematic.setTag(thematic);
                        ViewCompat.setBackgroundTintList(icon, ColorStateList.valueOf(Color.parseColor("#" + thematic.color)));
                        icon.setText(thematic.picto);
                        checkBoxThematic.setText(thematic.name);

                        // Only thematics not yet in the agenda are offered
                        boolean continueCheckout = true;
                        // Ids are compared without case. When the agenda's list is null, every
                        // thematic is offered.
                        if (immoAgenda.idThematicList != null)
                            for (String s : immoAgenda.idThematicList)
                                if (thematic.idThematic.equalsIgnoreCase(s)) {
                                    continueCheckout = false;
                                    break;
                                }

                        // A thematic already in the agenda is dropped, so it can be neither shown
                        // nor sent again.
                        if (continueCheckout) {
                            listCheckBoxThematics.add(checkBoxThematic);
                            containerThematics.addView(view);
                        }
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                immoLoading.stop();
            }
        });

        // Sends only the newly checked thematics. At least one must be checked.
        View saveThematicButton = view.findViewById(R.id.saveThematicButton);
        saveThematicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the ids from the box tags, in display order, so only offered and checked
                // thematics are sent.
                ArrayList<String> idThematicList = new ArrayList<>();
                for (CheckBox checkBox : listCheckBoxThematics)
                    if (checkBox.isChecked())
                        idThematicList.add(((ImmoThematic) checkBox.getTag()).idThematic);

                // With nothing checked, an alert is shown and no request is made. The sheet stays
                // open.
                if (idThematicList.isEmpty()) {
                    AlertDialogBuilder.createSimpleInformationAlertDialog(context, "Information manquante",
                            "Merci de sélectionner au moins une thématique.", null);
                    return;
                }
                immoLoading.start();
                // Both outcomes close the sheet and reload. Only failure also shows an error.
                ImmoManager.addEventThematic(immoAgenda.agendaId, idThematicList, new Callback() {
                    @Override
                    public void success(Object result) {
                        BSDAgenda.cancel();
                        if (listener != null)
                            listener.reload();
                        immoLoading.stop();
                    }

                    // On failure the sheet still closes and the caller reloads, and an error is
                    // shown, like the date update below.
                    @Override
                    public void failure(BREDError error) {
                        BSDAgenda.cancel();
                        if (listener != null)
                            listener.reload();
                        immoLoading.stop();
                        AlertDialogBuilder.errorDialog(error, context);
                    }
                });
            }
        });

        // Saves the date text as it appears in the field.
        View dateButton = view.findViewById(R.id.saveDateButton);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field starts with the stored date, so this check fails only if the text was
                // cleared some other way.
                String strDate = date.getText().toString();
                if (strDate.isEmpty()) {
                    AlertDialogBuilder.createSimpleInformationAlertDialog(context, "Information manquante",
                            "Merci de renseigner la date de l'emménagement", null);
                    return;
                }

                if (immoLoading != null)
                    immoLoading.start();

                // Sends the dd/MM/yyyy string with the agenda id.
                ImmoManager.modifyAgendaMovingDate(immoAgenda.agendaId, strDate, new Callback() {
                    @Override
                    public void success(Object result) {
                        if (immoLoading != null)
                            immoLoading.stop();
                        BSDAgenda.cancel();
                        if (listener != null)
                            listener.reload();
                    }

                    @Override
                    public void failure(BREDError error) {
                        if (immoLoading != null)
                            immoLoading.stop();
                        AlertDialogBuilder.errorDialog(error, context);
                    }
                });
            }
        });

        // The close button only cancels the sheet. The shared selection is left as it is.
        View bsdCloseButton = view.findViewById(R.id.closeButton);
        bsdCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BSDAgenda.cancel();
            }
        });
        BSDAgenda.show();
    }

    /**
     * Finds the value of field code within the service whose serviceCode matches. Both codes are
     * compared without case, and the first match with a non-null value wins. For example, a
     * service "ABC" holding field "color" with value "#112233" gives getField(s, "COLOR", "abc") =
     * "#112233".
     */
    public static String getField(ImmoPartnerService immoPartnerService, String code, String serviceCode) {
        // A missing service or list gives "" instead of null, so callers can call isEmpty
        // directly.
        if (immoPartnerService == null || immoPartnerService.services == null)
            return "";
        // Services with a null code or null fields are skipped. Fields with a null code or value
        // are skipped as well.
        for (ImmoPartnerServiceField service : immoPartnerService.services) {
            if (service.serviceCode != null && service.serviceCode.equalsIgnoreCase(serviceCode) &&
                    service.fields != null)
                for (ImmoPartnerServiceFieldItem item : service.fields)
                    if (item.code != null && item.code.equalsIgnoreCase(code) && item.value != null)
                        return item.value;
        }
        // Reached when no service and field pair matches, which gives the same "" as the null
        // case.
        return "";
    }

    /**
     * Returns the first substring that the platform's WEB_URL pattern matches, or null when text
     * holds none.
     */
    public static String extractLinks(String text) {
        final Matcher matcher = Patterns.WEB_URL.matcher(text);
        // find stops at the first match, so later links in the text are ignored.
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Returns the first substring that the platform's PHONE pattern matches, or null when there is
     * none.
     */
    public static String extractPhoneNumber(String text) {
        final Matcher matcher = Patterns.PHONE.matcher(text);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Posts tracking tags for a link. Four fixed links each send an event tag and a page tag with
     * the same name. Any other link sends only the "actus" event tag.
     */
    public static void tagByLink(String link) {
        // The match is exact and case-sensitive, query string included, so a link that differs in
        // any character falls to the default.
        switch (link) {
            case "https://www.bank.example/particuliers/epargne/assurance-vie/assurance-vie-evoluvie?viewmode=transac":
                CRMManager.postEventTag("assur_vie");
                CRMManager.postPageTag("assur_vie");
                break;
            case "https://www.bank.example/guides/retraite?viewmode=transac":
                CRMManager.postEventTag("guide_retraite");
                CRMManager.postPageTag("guide_retraite");
                break;
            case "https://www.bank.example/particuliers/epargne/investir-marches-financiers/plan-epargne-actions-pea?viewmode=transac":
                CRMManager.postEventTag("pea");
                CRMManager.postPageTag("pea");
                break;
            case "https://www.bank.example/particuliers/epargne/epargne-retraite/plan-epargne-retraite-individuel?viewmode=transac":
                CRMManager.postEventTag("peri");
                CRMManager.postPageTag("peri");
                break;
            // Unknown links send an event tag but no page tag.
            default:
                CRMManager.postEventTag("actus");
                break;
        }
    }
}
