/*
 * Runs the retirement-simulation feature: a chooser bottom sheet, the two simulator fragments, a
 * web-page sheet, and the WebView glue shared by the simulators. getLastSituation fetches the
 * user's last saved situation and either reposts its encoded simulation to the simulator or loads
 * the simulator empty; filterFunction then reads JSON messages from the page to track the current
 * step, redraw a step indicator and call saveSituation. Every member is static, so STEPINDEX,
 * isInit, idSaved, mSituation and footerStatus carry state from one call to the next, and the
 * entry methods reset parts of it before a flow starts. injectFooter adds a footer to the page by
 * JavaScript, with or without a complement button. complementAction, handed to every web view
 * client as a callback, opens a fragment for the newest saved retirement.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementHarvestItem;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemSituation;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemSituationDetail;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.CustomWebViewClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every field is static and shared by all screens using the simulator in
 * the process, so values left by one flow stay visible to the next until an entry method resets
 * them.
 */
public class RetirementUtil {

    /**
     * Page script that removes the element with id topMargeElementDiv. If the element is absent,
     * getElementById yields null and the script stops with an error inside the page only. Because
     * each removal script is injected by its own call, a failure in one does not stop the other.
     */
    private static String jScriptRemovetop = "var oldDivTop = document.getElementById('topMargeElementDiv');" +
            "oldDivTop.remove();";
    /**
     * Removes the div with id addElementDiv, the id both footer builders give their div, so
     * running this before an insertion leaves only the newly added footer.
     */
    private static String jScriptRemove = "var oldDiv = document.getElementById('addElementDiv');" +
            "oldDiv.remove();";

    /**
     * Current simulator step, set from TimelineHarvest events: 1 or 2 in flash mode, up to 3 in
     * career-statement mode, and 0 after a reset. filterFunction saves on "calculer" only at step
     * 1, and saveSituation appends to idSaved only when the step is above 1.
     */
    private static int STEPINDEX;
    /**
     * True after getLastSituation has restored a saved simulation. While true, saveSituation
     * builds no URL and sends nothing. filterFunction clears it after every sauvegardeHarvest
     * event, so it blocks at most the first save event after a restore.
     */
    private static boolean isInit;
    /**
     * Server id of the situation being edited. When it is non-empty and STEPINDEX is above 1,
     * saves post a new retirement into this situation instead of creating a new one. Both
     * simulation entry points clear it.
     */
    private static String idSaved;
    /**
     * First retirement of the last fetched situation. Its simulationOpxEncode value is posted back
     * into the simulator page to restore the simulation.
     */
    private static RetirementItemSituationDetail mSituationDetail;
    /**
     * Last situation received from the server, by getLastSituation or by a successful save.
     * complementAction reads it to find the newest retirement.
     */
    private static RetirementItemSituation mSituation;

    /**
     * Public so other classes can set them; bsdSimulation nulls all three before a
     * career-statement simulation starts.
     */
    public static ValueCallback<Uri> mUploadMessage;
    public static ValueCallback<Uri[]> mFilePathCallback;
    public static Uri mCapturedImageURI;
    public static int FILECHOOSER_RESULTCODE = 540;

    public static boolean isAlreadyCalled = false;
    /**
     * Kind of footer last injected: -1 before any, 1 without the complement button, 2 with it.
     * injectFooter compares against it, so a repeated call with the same kind injects nothing.
     */
    public static int footerStatus = -1;

    /**
     * Shows the chooser sheet; a null activity does nothing at all. It resets STEPINDEX and isInit
     * but keeps idSaved, which the two simulation entry points clear themselves.
     */
    public static void bsdSelection(final AppCompatActivity activity) {
        if (activity != null) {
            CRMManager.postEventTag("simul_retraite");
            STEPINDEX = 0;
            isInit = false;
            final BottomSheetDialog dialog = new BottomSheetDialog(activity);
            // Once shown, the sheet is forced to the expanded state, so the full layout is visible
            // and not just its collapsed peek height.
            dialog.setOnShowListener(shownDialog -> {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) shownDialog;
                bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            });
            View dialogView = View.inflate(activity, R.layout.retirement_bottom_dialog, null);
            dialog.setContentView(dialogView);
            ((View) dialogView.getParent()).setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
            dialog.setCanceledOnTouchOutside(true);
            // These views are looked up on the dialog after setContentView; a layout without one
            // of these ids would make the calls below throw.
            CardView quickSimulation = dialog.findViewById(R.id.quickSimulationButton);
            AppCompatTextView getRIS = dialog.findViewById(R.id.getRISButton);
            CardView simulation = dialog.findViewById(R.id.simulationButton);
            AppCompatTextView text1View = dialog.findViewById(R.id.text1);
            // The string resource is parsed as HTML so its markup becomes styled text.
            text1View.setText(Html.fromHtml(activity.getString(R.string.retirement_simulation_text1)));
            text1View.setTextColor(ContextCompat.getColor(activity,R.color.grey));
            // Opens the external page in a web sheet on top; unlike the two simulation buttons,
            // this one leaves the chooser sheet open underneath.
            getRIS.setOnClickListener(view -> {
                bsdWeb(activity, "https://www.lassuranceretraite.fr/portail-info/home.html","Releve de situation individuelle");
            });
            // The chooser is cancelled before the simulator fragment replaces the content, so
            // returning from the simulator does not show the sheet again.
            quickSimulation.setOnClickListener(v -> {
                dialog.cancel();
                bsdQuickSimulation(activity);
                CRMManager.postEventTag("simul_flash");
            });
            simulation.setOnClickListener(v -> {
                dialog.cancel();
                bsdSimulation(activity);
                CRMManager.postEventTag("simul_rlv_carriere");
            });
            dialogView.findViewById(R.id.closeButton).setOnClickListener(v -> dialog.cancel());
            dialog.show();
        }
    }

    /**
     * Starts the flash simulator with step, restore flag and saved id all reset, so its first save
     * creates a new situation. The fragment replaces content_frame and is put on the back stack
     * under "simulation", so Back returns to the previous screen. commitAllowingStateLoss lets the
     * commit run even after the activity saved its state, at the cost of losing the transaction if
     * that state is restored.
     */
    public static void bsdQuickSimulation(FragmentActivity activity) {
        STEPINDEX = 0;
        isInit = false;
        idSaved = null;
        RetirementSimulationFlashFragment retirementSimulationFlashFragment = new RetirementSimulationFlashFragment();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.addToBackStack("simulation");
        ft.replace(R.id.content_frame, retirementSimulationFlashFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Starts the career-statement simulator after clearing the file-chooser fields and idSaved.
     * STEPINDEX and isInit are not touched here; when reached from bsdSelection they were already
     * reset there.
     */
    public static void bsdSimulation(FragmentActivity activity) {
        RetirementUtil.mFilePathCallback = null;
        RetirementUtil.mUploadMessage = null;
        RetirementUtil.mCapturedImageURI = null;
        idSaved = null;
        RetirementSimulationRISFragment retirementSimulationRISFragment = new RetirementSimulationRISFragment();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.addToBackStack("simulation");
        ft.replace(R.id.content_frame, retirementSimulationRISFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Shows any URL in a full-height WebView sheet with an optional title. Dragging is turned off
     * so vertical gestures reach the WebView instead of moving or dismissing the sheet.
     */
    public static void bsdWeb(final AppCompatActivity activity, String url, String title) {
        Log.e("Retirement","BSDWEB link : "+url);
            final BottomSheetDialog dialog = new BottomSheetDialog(activity);
            dialog.setOnShowListener(shownDialog -> {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) shownDialog;
                bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            });
            BottomSheetBehavior behavior = dialog.getBehavior();
            behavior.setDraggable(false);
            View dialogView = View.inflate(activity, R.layout.retirement_bottom_dialog_webview, null);
            dialog.setContentView(dialogView);
            ((View) dialogView.getParent()).setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
            dialog.setCanceledOnTouchOutside(true);
            WebView spWebView = dialog.findViewById(R.id.webview);
            LoadingView loadingView = dialog.findViewById(R.id.loadingViewWebView);
            // A null title keeps whatever text the layout defines for the title view.
            if(title !=null){
                AppCompatTextView titleTextView = dialog.findViewById(R.id.title);
                titleTextView.setText(title);
            }


            // DOM storage and JavaScript let the page's scripts run; wide viewport with overview
            // mode zooms the page out to fit the screen width; local file access stays off.
            spWebView.getSettings().setDomStorageEnabled(true);
            spWebView.getSettings().setJavaScriptEnabled(true);
            spWebView.getSettings().setLoadWithOverviewMode(true);
            spWebView.getSettings().setUseWideViewPort(true);
            spWebView.getSettings().setAllowFileAccess(false);
            // The client receives the loading view, the start URL and complementAction as a
            // callback, so this sheet shares the complement action with the simulator views.
            spWebView.setWebViewClient(new CustomWebViewClient.WBClient(loadingView, url, () -> complementAction(activity), activity));
            spWebView.loadUrl(url);
            dialog.findViewById(R.id.closeButton).setOnClickListener(v -> dialog.cancel());
            dialog.show();

    }

    /**
     * Picks the retirement with the largest dateCreation from the cached situation and adds
     * RetirementSavingStep3Fragment for it on top of content_frame; add keeps the current screen
     * underneath. Because the comparison is strict, ties keep the earlier entry: dates 10, 30, 30
     * select the first 30. A null situation only logs, and a null or empty list shows a toast.
     */
    private static void complementAction(AppCompatActivity activity){
        if(mSituation !=null){
            Log.e("RETIREMENTUTIL","---> ACTION COMPLEMENT");
            RetirementItemSituationDetail detailToUse = null;
            if(mSituation.retirements!=null && !mSituation.retirements.isEmpty()){
                for (RetirementItemSituationDetail item : mSituation.retirements) {
                    if(detailToUse == null || detailToUse.dateCreation < item.dateCreation){
                        detailToUse = item;
                    }
                }
            }
            if (detailToUse != null) {
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment newFragment = RetirementSavingStep3Fragment.newInstance(mSituation, detailToUse);
                ft.add(R.id.content_frame, newFragment);
                ft.addToBackStack("RetirementSavingFragment");
                ft.commit();
            }
            else{
                Toast.makeText(activity,"Simulation de complément non trouvé",Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Log.e("RETIREMENTUTIL","situation == NULL");
        }
    }

    /**
     * Starts the loader, clears isInit and requests the last situation. On success there are three
     * cases: retirements present with a non-null first entry restore that simulation through a
     * posted form (footer 2); a list that is empty or starts with null loads the empty simulator
     * (footer 2); a null list loads the empty simulator (footer 1). On failure the loader stops
     * and an error dialog is shown, with the WebView left as it was.
     */
    public static void getLastSituation(LoadingView loadingViewSituation,
                                        String urlSituation,
                                        WebView webViewSituation,
                                        BREDActivity activity,
                                        boolean isRis) {
        Log.e("RETIREMENT", "getLastSituation....Called");
        if (loadingViewSituation != null) {
            loadingViewSituation.start();
        }
        isInit = false;
        BREDVolleyApiClient.getInstance().get(urlSituation, "getLastSituation", new Callback<Object>() {
            @Override
            public void success(Object responseRaw) {
                Gson gson = new Gson();
                // The raw response is turned back into text and parsed into the situation model by
                // Gson.
                RetirementItemSituation situation = gson.fromJson(responseRaw.toString(), new TypeToken<RetirementItemSituation>() {}.getType());
                // Cached before any checks, so complementAction later sees even a situation
                // without retirements and shows its toast instead of only logging.
                mSituation = situation;
                if(situation.retirements!=null) {
                    Log.e("RETIREMENT","retirements.....PAS NULL");
                    // Setting isInit here makes the next save event skip its request, so reopening
                    // a restored simulation does not save it again straight away.
                    if(!situation.retirements.isEmpty() && situation.retirements.get(0) !=null) {
                        isInit = true;
                        if(situation.retirements!=null && !situation.retirements.isEmpty()) {
                            mSituationDetail = situation.retirements.get(0);
                        }
                        // Keeping the restored id means later saves at step 2 or above append to
                        // this situation.
                        idSaved = situation.id;
                        Log.e("RETIREMENT", "idSaved : " + idSaved);
                        // Self-submitting form that reloads the saved simulation into the simulator
                        String elhtml = "<!DOCTYPE html>" +
                        "<html lang=\"fr\">" +
                                "<body onload=\"javascript:document.getElementById(\'loadOPXForm\').submit();\">" +
                                        "<form id=\"loadOPXForm\" action=\"" + (isRis ? "https://simulateurs.bank.example/eFuturisPrRis" : "https://simulateurs.bank.example/eFuturisPr") + "/efuturis/enter\" method=\"POST\" >" +
                                        "<input type=\"hidden\" name=\"project_xml\" value=\"" + mSituationDetail.simulationOpxEncode + "\" " +
                                        " id=\"project_xml\" /><input type=\"hidden\" name=\"project_xml_encoding\" value=\"base64\" id=\"project_xml_encoding\" /></form>" +
                                        "</body>" +
                                        "</html>";
                        Log.e("RETIREMENT", "SET WEBVIEW CLIENT 1");
                        webViewSituation.setWebViewClient(new CustomWebViewClient.WBClient(loadingViewSituation, isRis ? "https://simulateurs.bank.example/eFuturisPrRis" : "https://simulateurs.bank.example/eFuturisPr", () -> complementAction(activity), activity));
                        // The inline page is loaded with the simulator URL as base, so it runs
                        // under that origin; its onload then submits the form and the simulator's
                        // response replaces it.
                        webViewSituation.loadDataWithBaseURL(isRis ? "https://simulateurs.bank.example/eFuturisPrRis" : "https://simulateurs.bank.example/eFuturisPr", elhtml, "text/html", "UTF-8", null);
                        // After 2000 ms a listener is added that writes every postMessage payload
                        // to the console as JSON. It lives in the page loaded at that moment; a
                        // later navigation drops it. evaluateJavascript exists from API 19, older
                        // versions run the script through a javascript: URL.
                        new Handler().postDelayed(() -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                webViewSituation.evaluateJavascript("window.addEventListener('message', function(e) {console.log(JSON.stringify(e.data));});", null);
                            } else {
                                webViewSituation.loadUrl("javascript:window.addEventListener('message', function(e) {console.log(JSON.stringify(e.data));});");
                            }

                        }, 2000);
                    }
                    else{
                        // An empty list, or one whose first entry is null, has nothing to restore,
                        // so the simulator opens empty with the same listener set-up.
                        webViewSituation.setWebViewClient(new CustomWebViewClient.WBClient(loadingViewSituation, isRis ? "https://simulateurs.bank.example/eFuturisPrRis" : "https://simulateurs.bank.example/eFuturisPr", () -> complementAction(activity), activity));
                        webViewSituation.loadUrl(isRis ? "https://simulateurs.bank.example/eFuturisPrRis" : "https://simulateurs.bank.example/eFuturisPr");
                        new Handler().postDelayed(() -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                webViewSituation.evaluateJavascript("window.addEventListener('message', function(e) {console.log(JSON.stringify(e.data));});", null);
                            } else {
                                webViewSituation.loadUrl("javascript:window.addEventListener('message', function(e) {console.log(JSON.stringify(e.data));});");
                            }
                        }, 2000);
                    }
                    Log.e("RETIREMENT","(getLastSituation) AFFICHER BOUTTON COMPLEMENT 1"   );
                    // Both the restored and the empty-list cases end with the footer that has the
                    // complement button.
                    injectFooter(webViewSituation,2);
                }
                else{
                    // No retirements list at all: the simulator opens empty and the footer is the
                    // version without the button.
                    Log.e("RETIREMENT","SET WEBVIEW CLIENT 2");
                    webViewSituation.setWebViewClient(new CustomWebViewClient.WBClient(loadingViewSituation, isRis ? "https://simulateurs.bank.example/eFuturisPrRis" : "https://simulateurs.bank.example/eFuturisPr", () -> complementAction(activity), activity));
                    webViewSituation.loadUrl(isRis ? "https://simulateurs.bank.example/eFuturisPrRis" : "https://simulateurs.bank.example/eFuturisPr");
                    new Handler().postDelayed(() -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webViewSituation.evaluateJavascript("window.addEventListener('message', function(e) {console.log(JSON.stringify(e.data));});", null);
                        } else {
                            webViewSituation.loadUrl("javascript:window.addEventListener('message', function(e) {console.log(JSON.stringify(e.data));});");
                        }
                    }, 2000);
                    Log.e("RETIREMENT","(getLastSituation) FOOTER SANS BOUTON"   );
                    injectFooter(webViewSituation,1);
                }
            }
            @Override
            public void failure(BREDError error) {
                if (loadingViewSituation != null) {
                    loadingViewSituation.stop();
                }
                AlertDialogBuilder.errorDialog(error, activity);
            }
        });
    }

    /**
     * Handles one message from the simulator page. A fresh client without a start URL is set on
     * every call. Only text containing "idEvent" is parsed; then sauvegardeHarvest events may save
     * the simulation and TimelineHarvest events update STEPINDEX and redraw the step indicator in
     * bottomSheetView. Other event names and messages without idEvent do nothing beyond the client
     * reset.
     */
    public static void filterFunction(boolean isRis, BREDActivity activity, String jsonData, LoadingView loaderWebView, View bottomSheetView, WebView fragmentWebView) {

        Log.e("RETIREMENT", "SET WEBVIEW CLIENT 3");
        fragmentWebView.setWebViewClient(new CustomWebViewClient.WBClient(loaderWebView, () -> complementAction(activity), activity));
        // The substring test is only a pre-filter: text mentioning idEvent anywhere passes, so the
        // parsed idEvent is still checked for null.
        if (jsonData != null && jsonData.contains("idEvent")) {
            Log.e("RETIREMENT", "--> IDEVENT PRESENT");
            Gson gson = new Gson();
            RetirementHarvestItem item = gson.fromJson(jsonData, new TypeToken<RetirementHarvestItem>() {
            }.getType());
            if (item.idEvent != null) {
                if (item.idEvent.equalsIgnoreCase("sauvegardeHarvest")) {
                    Log.e("RETIREMENT", "item.idEvent : " + item.idEvent);
                    Log.e("RETIREMENT", "item.data.typeEvent : " + (item.data != null ? item.data.typeEvent : null));
                    Log.e("RETIREMENT", "Etape : " + STEPINDEX);
                    Log.e("RETIREMENT", "isInit : " + isInit);
                    Log.e("RETIREMENT", "idSaved : " + idSaved);

                    // "sauvegarder cette simulation" saves whenever an encoded simulation is
                    // present. "calculer" saves only at step 1 and only when no restore is
                    // pending. Example: STEPINDEX 1, isInit false, typeEvent "Calculer" calls
                    // saveSituation, since the match ignores case; the same event at step 2 saves
                    // nothing.
                    if (item.data != null && item.data.typeEvent != null) {
                        if (item.data.typeEvent.equalsIgnoreCase("sauvegarder cette simulation")) {
                            if (item.data != null && item.data.simulationOpxEncode != null) {
                                Log.e("RETIREMENT", "item.idEvent : " + item.idEvent);
                                Log.e("RETIREMENT", "item.data.typeEvent : " + item.data.typeEvent);
                                saveSituation(isRis, item.data.simulationOpxEncode, loaderWebView,activity, fragmentWebView);
                            }
                        }
                        if (item.data.typeEvent.equalsIgnoreCase("calculer") && STEPINDEX == 1) {
                            if (!isInit) {
                                if (item.data != null && item.data.simulationOpxEncode != null) {
                                    saveSituation(isRis, item.data.simulationOpxEncode, loaderWebView,activity, fragmentWebView);
                                    Log.e("RETIREMENT", "item.idEvent : " + item.idEvent);
                                    Log.e("RETIREMENT", "item.data.typeEvent : " + item.data.typeEvent);
                                }
                            }
                        }
                    }
                    // Cleared after every sauvegardeHarvest event, whatever its type. Trace: after
                    // a restore isInit is true, the first save event sends nothing, and the next
                    // one saves normally.
                    isInit = false;

                } else if (item.idEvent.equalsIgnoreCase("TimelineHarvest")) {

                    // check1, line1 and check2 are used in both modes; check3, line2 and
                    // subtitleIndicator are looked up only in career-statement mode below.
                    TextView compt1 = bottomSheetView.findViewById(R.id.check1);

                    View line1 = bottomSheetView.findViewById(R.id.line1);

                    TextView checkText1 = bottomSheetView.findViewById(R.id.subtitleCheck1);
                    TextView compt2 = bottomSheetView.findViewById(R.id.check2);

                    TextView checkText2 = bottomSheetView.findViewById(R.id.subtitleCheck2);

                    // Three circle backgrounds mark a step as done, current or not reached; the
                    // three colours tint labels and connecting lines to match.
                    Drawable backgroundCheckedDone = ContextCompat.getDrawable(activity, R.drawable.custom_oval_brednewblue);
                    Drawable backgroundCheckedCurrent = ContextCompat.getDrawable(activity, R.drawable.custom_oval_action_color);
                    Drawable backgroundCheckedNone = ContextCompat.getDrawable(activity, R.drawable.custom_oval_grey_medium);
                    int textColorBlue = ContextCompat.getColor(activity, R.color.action_color);
                    int colorNewBlue = ContextCompat.getColor(activity, R.color.bred_blue_new);
                    int bordercolorgrey = ContextCompat.getColor(activity, R.color.grey_medium);

                    // Track the current simulator step
                    if (isRis) {
                        // Career-statement mode: Etape1-calculer gives step 1,
                        // Etape2-simuler-age-de-depart gives step 2 and posts a CRM tag, and
                        // either Etape3 event gives step 3. Any other type leaves STEPINDEX
                        // unchanged.
                        if (item.data != null && item.data.typeEvent != null) {
                            if (item.data.typeEvent.equalsIgnoreCase("Etape1-calculer")) {
                                STEPINDEX = 1;
                            } else if (item.data.typeEvent.equalsIgnoreCase("Etape2-simuler-age-de-depart")) {
                                CRMManager.postEventTag("simul_rlv_carriere");
                                STEPINDEX = 2;
                            } else if (item.data.typeEvent.equalsIgnoreCase("Etape3-calculer") ||
                                    item.data.typeEvent.equalsIgnoreCase("Etape3-modifier-informations")) {
                                STEPINDEX = 3;
                            }
                        }
                    } else {
                        // Flash mode has two steps: Etape3-modifier-informations and
                        // Etape1-calculer go back to step 1, while Etape2-simuler-age-de-depart
                        // and Etape3-calculer give step 2 and post a CRM tag.
                        if (item.data != null && item.data.typeEvent != null) {
                            if (item.data.typeEvent.equalsIgnoreCase("Etape3-modifier-informations") ||
                                    item.data.typeEvent.equalsIgnoreCase("Etape1-calculer")) {
                                STEPINDEX = 1;
                            } else if (item.data.typeEvent.equalsIgnoreCase("Etape2-simuler-age-de-depart") ||
                                    item.data.typeEvent.equalsIgnoreCase("Etape3-calculer")) {
                                CRMManager.postEventTag("simul_flash");
                                STEPINDEX = 2;
                            }
                        }
                    }

                    // Three indicators in display order: import (check3), calculate (check1),
                    // change age (check2). line1 joins import to calculate and line2 joins
                    // calculate to age. The labels are set on every TimelineHarvest event.
                    if (isRis) {
                        TextView compt3 = bottomSheetView.findViewById(R.id.check3);

                        View line = bottomSheetView.findViewById(R.id.line2);
                        TextView checkText3 = bottomSheetView.findViewById(R.id.subtitleIndicator);

                        checkText3.setText("Importer mon relevé\nde carrière");
                        checkText1.setText("Calculer ma retraite à\ntaux plein");
                        checkText2.setText("Modifier mon âge\nde départ");

                        if (item.data != null && item.data.typeEvent != null) {
                            // At the age step, import and calculate show as done with both lines
                            // filled, and the age indicator shows as current.
                            if (item.data.typeEvent.equalsIgnoreCase("Etape2-simuler-age-de-depart")) {
                                compt3.setText("\uf00c");
                                compt3.setBackground(backgroundCheckedDone);
                                checkText3.setTextColor(colorNewBlue);
                                line1.setBackgroundColor(colorNewBlue);
                                compt1.setText("\uf00c");
                                compt1.setBackground(backgroundCheckedDone);
                                checkText1.setTextColor(colorNewBlue);
                                line.setBackgroundColor(colorNewBlue);
                                compt2.setText("\uf333");
                                compt2.setBackground(backgroundCheckedCurrent);
                                checkText2.setTextColor(textColorBlue);

                            } else if (item.data.typeEvent.equalsIgnoreCase("Etape1-calculer")) {
                                compt3.setText("\uf00c");
                                compt3.setBackground(backgroundCheckedDone);
                                checkText3.setTextColor(colorNewBlue);
                                line1.setBackgroundColor(colorNewBlue);
                                compt1.setText("\uf1ec");
                                compt1.setBackground(backgroundCheckedCurrent);
                                checkText1.setTextColor(textColorBlue);
                                line.setBackgroundColor(bordercolorgrey);
                                compt2.setText("");
                                compt2.setBackground(backgroundCheckedNone);
                                checkText2.setTextColor(bordercolorgrey);

                            } else {
                                compt3.setText("\uf574");
                                compt3.setBackground(backgroundCheckedCurrent);
                                checkText3.setTextColor(colorNewBlue);
                                line1.setBackgroundColor(bordercolorgrey);
                                compt1.setText("");
                                compt1.setBackground(backgroundCheckedNone);
                                checkText1.setTextColor(bordercolorgrey);
                                line.setBackgroundColor(bordercolorgrey);
                                compt2.setText("");
                                compt2.setBackground(backgroundCheckedNone);
                                checkText2.setTextColor(bordercolorgrey);
                            }
                        } else {
                            // Without event data the indicator shows the same initial state as an
                            // unknown type.
                            compt3.setText("\uf574");
                            compt3.setBackground(backgroundCheckedCurrent);
                            checkText3.setTextColor(colorNewBlue);
                            line1.setBackgroundColor(bordercolorgrey);
                            compt1.setText("");
                            compt1.setBackground(backgroundCheckedNone);
                            checkText1.setTextColor(bordercolorgrey);
                            line.setBackgroundColor(bordercolorgrey);
                            compt2.setText("");
                            compt2.setBackground(backgroundCheckedNone);
                            checkText2.setTextColor(bordercolorgrey);
                        }
                    } else {
                        // Flash mode has two indicators joined by line1: calculate (check1) and
                        // change age (check2). Event types matched by none of the branches leave
                        // the views as they were.
                        if (item.data != null && item.data.typeEvent != null) {
                            if (item.data.typeEvent.equalsIgnoreCase("Etape2-simuler-age-de-depart")) {
                                compt1.setText("\uf00c");
                                compt1.setBackground(backgroundCheckedDone);
                                checkText1.setTextColor(colorNewBlue);
                                line1.setBackgroundColor(colorNewBlue);
                                compt2.setText("\uf333");
                                compt2.setBackground(backgroundCheckedCurrent);
                                checkText2.setTextColor(textColorBlue);
                            } else if (item.data.typeEvent.equalsIgnoreCase("Etape3-modifier-informations") ||
                                    item.data.typeEvent.equalsIgnoreCase("Etape1-calculer")) {
                                compt1.setBackground(backgroundCheckedCurrent);
                                compt1.setText("\uf1ec");
                                checkText1.setTextColor(textColorBlue);
                                line1.setBackgroundColor(bordercolorgrey);
                                compt2.setBackground(backgroundCheckedNone);
                                checkText2.setTextColor(bordercolorgrey);
                            } else if (item.data.typeEvent.equalsIgnoreCase("Etape3-calculer")) {
                                compt1.setText("\uf00c");
                                compt1.setBackground(backgroundCheckedDone);
                                checkText1.setTextColor(colorNewBlue);
                                line1.setBackgroundColor(colorNewBlue);
                                compt2.setText("\uf333");
                                compt2.setBackground(backgroundCheckedCurrent);
                                checkText2.setTextColor(textColorBlue);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Chooses the endpoint from the shared state. With isInit true no URL is built, nothing is
     * sent and isInit is cleared, though the CRM tag is still posted. With a non-empty idSaved and
     * STEPINDEX above 1, one retirement is posted into that situation; otherwise a new situation
     * is created holding one retirement. Trace: "calculer" at step 1 with no id creates a
     * situation whose id is kept, and a later "sauvegarder cette simulation" at step 2 appends to
     * it.
     */
    private static void saveSituation(boolean isRis, String encodedOpx, LoadingView loadingView,BREDActivity activity, WebView webView) {
        String url = null;
        HashMap<String, Object> data = new HashMap<>();
        Log.e("RETIREMENT", "SAUVEGARDE");
        Log.e("RETIREMENT", "Etape : " + STEPINDEX);
        Log.e("RETIREMENT", "isInit : " + isInit);
        Log.e("RETIREMENT", "idSaved : " + idSaved);
        if (!isInit) {
            if (idSaved!=null && !idSaved.isEmpty() && STEPINDEX > 1) {
                // The append request carries only the favorite flag and the encoded simulation;
                // the situation itself is named by idSaved in the path.
                url = Config.getBaseURL() + "/applications/retraite/situations/" + idSaved+"/"+"retirements";
                data.put("favorite", false);
                data.put("simulationOpxEncode",encodedOpx);
            } else {
                // The create request carries the simulator kind, a one-element retirements list,
                // the favorite flag and the current user's id.
                url = Config.getBaseURL() + "/applications/retraite/situations";
                data.put("simulatorRis", isRis);
                ArrayList<JSONObject> retirements = new ArrayList<>();
                try {
                    JSONObject retirement = new JSONObject();
                    retirement.put("simulationOpxEncode", encodedOpx);
                    retirements.add(retirement);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                data.put("retirements", retirements);
                data.put("favorite", false);
                data.put("identifiantTiers", UserManager.getUser().id);
            }
        }
        // Posted on every call, including calls that send no request.
        if(isRis){
            CRMManager.postEventTag("calc_simul_rlv_carriere");
        }else{
            CRMManager.postEventTag("calc_simul_flash");
        }

        if (url != null) {
            if (loadingView != null) {
                loadingView.start();
            }
            final String finalUrl = url;
            // On success the loader stops, the response is parsed, the footer switches to the
            // button version and a toast appears at the bottom centre. On failure the loader stops
            // and an error dialog is shown.
            BREDVolleyApiClient.getInstance().post(finalUrl, "SaveSituation", data, new Callback<Object>() {
                @Override
                public void success(Object responseRaw) {
                    if (loadingView != null) {
                        loadingView.stop();
                    }
                    Gson gson = new Gson();
                    RetirementItemSituation situation = gson.fromJson(responseRaw.toString(), new TypeToken<RetirementItemSituation>(){}.getType());
                    // idSaved and the cached situation are only updated when the response holds a
                    // non-null first retirement. Otherwise later saves keep using the previous id.
                    if(situation.retirements!=null
                            && !situation.retirements.isEmpty()
                            && situation.retirements.get(0) !=null) {
                        idSaved = situation.id;
                        mSituation = situation;
                    }
                   // Any successful save asks for footer 2; when that footer is already shown,
                   // injectFooter does nothing.
                   injectFooter(webView,2);
                    Toast toast = Toast.makeText(activity, "Simulation sauvegardée avec succès", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                    toast.show();
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingView != null) {
                        loadingView.stop();
                    }
                    AlertDialogBuilder.errorDialog(error, activity);
                }
            });
        } else {
            // A skipped save clears the restore flag so the next save event goes through.
            isInit = false;
        }
    }

    /**
     * Acts only when the requested kind differs from footerStatus: it removes the current footer
     * elements at once, then schedules the matching footer. Calls with 2, 2, 1 inject the button
     * footer, then nothing, then the plain footer. A value other than 1 or 2 still updates
     * footerStatus and removes the footer without adding one.
     */
    public static void injectFooter(WebView wv, int newStatus){
        if(footerStatus != newStatus){
            footerStatus = newStatus;
            Log.e("FOOTER","FOOTER Different -> Remove");
            injectJS(wv,jScriptRemovetop);
            injectJS(wv,jScriptRemove);
            if(newStatus == 2){
                Log.e("FOOTER","FOOTER AVEC BOUTON");
                displayComplementButton(wv);
            }
            else if(newStatus == 1){
                Log.e("FOOTER","FOOTER SANS BOUTON");
                deleteComplementButton(wv);
            }
        }
    }

    /**
     * Runs a script in the page with its result discarded: evaluateJavascript from API 19, a
     * javascript: URL before that.
     */
    public static void injectJS(WebView webView, String jScript){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jScript, null);
        } else {
            webView.loadUrl("javascript:" + jScript);
        }
    }

    /**
     * Inserts the button footer after 5000 ms. The removals are repeated just before insertion, so
     * two calls within the delay still leave one footer. new Handler() binds to the calling
     * thread's Looper, so this has to run on a thread that has one, normally the main thread.
     */
    public static void displayComplementButton(WebView webView) {
        new Handler().postDelayed(() -> {
            injectJS(webView,jScriptRemovetop);
            injectJS(webView,jScriptRemove);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(jScriptAddComplementButton(), null);
            } else {
                webView.loadUrl("javascript:" + jScriptAddComplementButton());
            }
        }, 5000);
    }

    /**
     * Same delayed removal and insertion as displayComplementButton, but with the footer that has
     * no button.
     */
    public static void deleteComplementButton(WebView webView) {
        new Handler().postDelayed(() -> {
            injectJS(webView,jScriptRemovetop);
            injectJS(webView,jScriptRemove);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(jScriptDeleteComplementButton(), null);
            } else {
                webView.loadUrl("javascript:" + jScriptDeleteComplementButton());
            }
        }, 5000);
    }

    /**
     * Builds one script that creates a div with id addElementDiv containing a rounded link button,
     * then three text spans separated by line breaks, and inserts it before the element with id
     * hvsorientation. When that element is missing, insertBefore receives null and appends the div
     * at the end of the body. The div's first style is replaced by the margin style set at the
     * end.
     */
    public static String jScriptAddComplementButton() {
        //@formatter:off
        //1. Add new Div
        String jScript ="var newDiv = document.createElement(\"div\");\n" +
                "newDiv.setAttribute(\"id\", \"addElementDiv\");";
        //2. Add button
        jScript +=
                "var spanBtn = document.createElement(\"div\");" +
                        "var btn = document.createElement(\"a\");"+
                        "newDiv.style =  \"text-align: center; margin-left: 40px;  margin-right: 40px;padding-left: 40px;  padding-right: 40px;\";"+
                        "spanBtn.style =  \"background:#03A9F5;border-radius: 20px;text-align: center;margin-left: 40px;  margin-right: 40px;\";"+
                        "btn.style =  \"color:white; padding: 1em; font-weight: bold; text-align: center; line-height: 0.5;  font-size: 13px;font-family: Roboto,Helvetica,Arial,sans-serif;\";"+
                        "btn.setAttribute('href', \"https://www.bank.example/transactionnel/v2/#/v2/espaceretraite/complement-revenu\");"+
                        "btn.innerHTML = \"Je découvre comment<br/>compléter mes revenus !\";"+
                        "spanBtn.appendChild(btn);";
        //3. Add text
        jScript +=
                "var newContent = document.createTextNode(\"Votre projet est unique, rencontrez un conseiller Fintara Finance pour une étude personnalisée.\");" +
                        "var span = document.createElement(\"span\");" +
                        "span.style = \"font-size: 11px; font-weight: bold; text-align: start; line-height: 0.5; font-family: Roboto,Helvetica,Arial,sans-serif;\";"+
                        "span.appendChild(newContent);";
        // span2 holds the disclaimer; it is appended after span, with two line breaks between
        // them.
        jScript += "var newContent2 = document.createTextNode(\"Cette simulation est fondée sur vos seules déclarations et vous est communiquée à titre indicatif, elle ne constitue en aucun cas un engagement de la banque. Seul un entretien avec votre conseiller pourra vous permettre d'obtenir une étude personnalisée de votre projet.\");" +
                "var span2 = document.createElement(\"span\");"+
                "span2.style = \"font-size: 11px; font-weight: bold; text-align: start; line-height: 0.5;  font-family: Roboto,Helvetica,Arial,sans-serif;\";"+
                "span2.appendChild(newContent2);";
        // span3 holds the personal-data notice with an inline link and contact lines. Scripts use
        // var, so br2 and br3 can be declared a second time further down, and each later run of
        // the script can declare them again, without a page error.
        jScript += "var newContent3 = document.createTextNode(\"La Fintara Finance en tant que responsable de traitement, recueille des données à caractère personnel vous concernant afin de répondre à votre demande de simulation et de vous proposer des offres de produits ou services adaptés à vos besoins.\");"+
        "var newContent4 = document.createTextNode(\"Cliquez \");"+
        "var newContent4b = document.createTextNode(\" pour obtenir plus de détails.\");"+
        "var newContent5 = document.createTextNode(\" Si vous souhaitez exercer vos droits ou en savoir plus sur la protection de vos données à caractère personnel, vous pouvez contacter notre Délégué à la Protection des Données à l’adresse suivante :\");"+
        "var newContent5b = document.createTextNode(\"Fintara Finance - Délégué à la Protection des Données : 1 rue Exemple 75000 PARIS\");"+
        "var newContent6 = document.createTextNode(\"Ou par courriel à : dpo@bank.example\");"+
        "var span3 = document.createElement(\"span\");"+
        "span3.style = \"font-size: 11px; font-weight: bold; text-align: start; line-height: 0.5; font-family: Roboto,Helvetica,Arial,sans-serif;\";"+
        "span3.appendChild(newContent3);"+
        "var a = document.createElement('a');"+
        "a.href = " +"\"https://www.bank.example/informations-reglementaires/traitement-des-donnees-personnelles\";"+
        "a.title = \"ici\";"+
        "a.appendChild(document.createTextNode(\"ici\"));"+
        "var br0 = document.createElement(\"br\");"+
        "span3.appendChild(br0);"+
        "span3.appendChild(newContent4);"+
        "span3.appendChild(a);"+
        "span3.appendChild(newContent4b);"+
        "var br1 = document.createElement(\"br\");"+
        "span3.appendChild(br1);"+
        "span3.appendChild(newContent5);"+
        "var br2 = document.createElement(\"br\");"+
        "span3.appendChild(br2);"+
        "span3.appendChild(newContent5b);"+
        "var br3 = document.createElement(\"br\");"+
        "span3.appendChild(br3);"+
        "span3.appendChild(newContent6);"+
        "newDiv.appendChild(spanBtn);"+
        "var brBtn = document.createElement(\"br\");"+
        "newDiv.appendChild(brBtn);"+
        "var brBtn2 = document.createElement(\"br\");"+
        "newDiv.appendChild(brBtn2);"+
        "newDiv.appendChild(span);var br = document.createElement(\"br\");newDiv.appendChild(br);var br2 = document.createElement(\"br\");newDiv.appendChild(br2);newDiv.appendChild(span2);"+
        "var br3 = document.createElement(\"br\");newDiv.appendChild(br3);var br4 = document.createElement(\"br\");newDiv.appendChild(br4);newDiv.appendChild(span3);";
        //4. Add div in page
        jScript+= "newDiv.style = \"margin: 10px 10px 10px 10px;\";" +
                "var currentDiv = document.getElementById('hvsorientation');"+
                "document.body.insertBefore(newDiv, currentDiv);";
        //@formatter:on
        return jScript;
    }

    /**
     * Builds the same footer as jScriptAddComplementButton without the button. It keeps the id
     * addElementDiv, so jScriptRemove removes either version and the two can replace each other.
     */
    public static String jScriptDeleteComplementButton() {
        //@formatter:off
        //1. Add new Div
        String jScript ="var newDiv = document.createElement(\"div\");\n" +
                "newDiv.setAttribute(\"id\", \"addElementDiv\");";
        //2. Add text
        jScript +=
                "var newContent = document.createTextNode(\"Votre projet est unique, rencontrez un conseiller Fintara Finance pour une étude personnalisée.\");" +
                        "var span = document.createElement(\"span\");" +
                        "span.style = \"font-size: 11px; font-weight: bold; text-align: start; line-height: 0.5; font-family: Roboto,Helvetica,Arial,sans-serif;\";"+
                        "span.appendChild(newContent);";
        jScript += "var newContent2 = document.createTextNode(\"Cette simulation est fondée sur vos seules déclarations et vous est communiquée à titre indicatif, elle ne constitue en aucun cas un engagement de la banque. Seul un entretien avec votre conseiller pourra vous permettre d'obtenir une étude personnalisée de votre projet.\");" +
                "var span2 = document.createElement(\"span\");"+
                "span2.style = \"font-size: 11px; font-weight: bold; text-align: start; line-height: 0.5;  font-family: Roboto,Helvetica,Arial,sans-serif;\";"+
                "span2.appendChild(newContent2);";
        // The data-protection block matches the button version, so switching footers changes only
        // the button.
        jScript += "var newContent3 = document.createTextNode(\"La Fintara Finance en tant que responsable de traitement, recueille des données à caractère personnel vous concernant afin de répondre à votre demande de simulation et de vous proposer des offres de produits ou services adaptés à vos besoins.\");"+
        "var newContent4 = document.createTextNode(\"Cliquez \");"+
        "var newContent4b = document.createTextNode(\" pour obtenir plus de détails.\");"+
        "var newContent5 = document.createTextNode(\" Si vous souhaitez exercer vos droits ou en savoir plus sur la protection de vos données à caractère personnel, vous pouvez contacter notre Délégué à la Protection des Données à l’adresse suivante :\");"+
        "var newContent5b = document.createTextNode(\"Fintara Finance - Délégué à la Protection des Données : 1 rue Exemple 75000 PARIS\");"+
        "var newContent6 = document.createTextNode(\"Ou par courriel à : dpo@bank.example\");"+
        "var span3 = document.createElement(\"span\");"+
        "span3.style = \"font-size: 11px; font-weight: bold; text-align: start; line-height: 0.5; font-family: Roboto,Helvetica,Arial,sans-serif;\";"+
        "span3.appendChild(newContent3);"+
        "var a = document.createElement('a');"+
        "a.href = " +"\"https://www.bank.example/informations-reglementaires/traitement-des-donnees-personnelles\";"+
        "a.title = \"ici\";"+
        "a.appendChild(document.createTextNode(\"ici\"));"+
        "var br0 = document.createElement(\"br\");"+
        "span3.appendChild(br0);"+
        "span3.appendChild(newContent4);"+
        "span3.appendChild(a);"+
        "span3.appendChild(newContent4b);"+
        "var br1 = document.createElement(\"br\");"+
        "span3.appendChild(br1);"+
        "span3.appendChild(newContent5);"+
        "var br2 = document.createElement(\"br\");"+
        "span3.appendChild(br2);"+
        "span3.appendChild(newContent5b);"+
        "var br3 = document.createElement(\"br\");"+
        "span3.appendChild(br3);"+
        "span3.appendChild(newContent6);"+
        "newDiv.appendChild(span);var br = document.createElement(\"br\");newDiv.appendChild(br);var br2 = document.createElement(\"br\");newDiv.appendChild(br2);newDiv.appendChild(span2);"+
        "var br3 = document.createElement(\"br\");newDiv.appendChild(br3);var br4 = document.createElement(\"br\");newDiv.appendChild(br4);newDiv.appendChild(span3);";
        //3. Add div in page
        jScript+= "newDiv.style = \"margin: 10px 10px 10px 10px;\";" +
                "var currentDiv = document.getElementById('hvsorientation');"+
                "document.body.insertBefore(newDiv, currentDiv);";
        //@formatter:on
        return jScript;
    }

}
