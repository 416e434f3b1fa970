/*
 * Shows a MoneyPitch web page in a WebView and bridges calls from that page to the native screen.
 * onCreateView uses one WebAppMoneyPitchInterface as both the WebViewClient and the JavaScript
 * object named "Android". It then calls getSession, which fetches the page URL from the server and
 * loads it with the API client's headers. The page reports back through the bridge: a ready signal
 * hides its menu and footer, a route list fills the static routesHash and rebuilds the bottom
 * menu, a URL opens in a bottom-sheet WebView, and an error shows a dialog that returns to
 * accounts. navigation drives the page to a named route, and onDestroyView resets the shared route
 * state.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.models.Card.MoneyPitch;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.BottomMenuManager;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoneyPitchFragment extends BREDFragment {

    private WebView webviewMP;
    private String moneyPitchUrl;
    private BottomSheetDialog BSDWEB;


    /**
     * Both newInstance overloads return this one shared fragment, so its WebView and moneyPitchUrl
     * carry over between calls until the process ends.
     */
    private static MoneyPitchFragment mInstance;

    /**
     * Maps route names to route values in the order the page's JSON array lists them; it is
     * static, so it outlives a view and is emptied only in onDestroyView.
     */
    private static LinkedHashMap<String, String> routesHash = new LinkedHashMap<>();

    public MoneyPitchFragment() {
    }

    public static MoneyPitchFragment newInstance() {
        if (mInstance == null)
            mInstance = new MoneyPitchFragment();

        return mInstance;
    }

    /**
     * navigation only acts once onCreateView has set webviewMP, so on the very first call, when
     * the fragment is new, the route has no effect.
     */
    public static MoneyPitchFragment newInstance(String moneyPitchRoute) {
        if (mInstance == null)
            mInstance = new MoneyPitchFragment();

        mInstance.navigation(moneyPitchRoute);
        return mInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_webview_moneypitch, container, false);

        // Sets the default menu first; moneypitchroutesUpdated replaces it once the page sends a
        // non-empty route list.
        BottomMenuManager.setDefaultMoneyPitchBottomMenu(getActivity());

        webviewMP = view.findViewById(R.id.webviewMP);
        // Bridge methods are called by JavaScript on a WebView background thread, which is why
        // each one that touches views posts its work to the UI thread.
        WebAppMoneyPitchInterface wampi = new WebAppMoneyPitchInterface(webviewMP);
        webviewMP.addJavascriptInterface(wampi, "Android");
        webviewMP.setWebViewClient(wampi);
        webviewMP.getSettings().setJavaScriptEnabled(true);

        // Runs after webviewMP is assigned, since the success callback loads the URL into it.
        getSession();

        return view;
    }

    /**
     * Builds a new bottom sheet with its own WebView on each call. Its client has no JavaScript
     * interface attached, so pages in the sheet cannot call the bridge, and because its WebView is
     * not webviewMP, the host check never sends its links to the browser.
     */
    public void bsdWeb(Context context,String url) {

        BSDWEB = new BottomSheetDialog(context);
        // Expands the sheet on show so it opens at full height and not at its collapsed peek
        // height.
        BSDWEB.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                BottomSheetBehavior behavior = dialog.getBehavior();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        View view = View.inflate(context, R.layout.bottom_dialog_webview_moneypitch, null);
        BSDWEB.setContentView(view);

        // The parent is the sheet's container. Making it transparent leaves only the inflated
        // layout's own background visible.
        View parent = (View) view.getParent();
        parent.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        BSDWEB.setCanceledOnTouchOutside(true);

        WebView webviewBI = BSDWEB.findViewById(R.id.webviewMoneyPitch);

        WebAppMoneyPitchInterface wai = new WebAppMoneyPitchInterface(webviewBI);
        webviewBI.setWebViewClient(wai);

        webviewBI.getSettings().setJavaScriptEnabled(true);

        webviewBI.getSettings().setUseWideViewPort(true);

        webviewBI.getSettings().setLoadWithOverviewMode(true);

        webviewBI.post(new Runnable() {
            @Override public void run() { Log.e("MONEYPITCH","bsdWeb URL : GOOGLE ");webviewBI.loadUrl("www.google.fr"); }
        });

        BredAppCompatButtonV5 closeButton = BSDWEB.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) { BSDWEB.cancel();}});

        BSDWEB.show();

        // Queued after show() and after the earlier post, so this load of the requested URL is the
        // last one run on the sheet's WebView.
        webviewBI.post(new Runnable() {
            @Override
            public void run() { Log.e("MONEYPITCH","bsdWeb URL : " + url);webviewBI.loadUrl(url); }
        });


    }

    /**
     * Turns a route key into a JavaScript call. For example, "my-accounts" becomes "myaccounts",
     * and JSONObject.quote makes it a string literal, giving
     * window.MoneyPitch.browse(window.MoneyPitch.ROUTES["myaccounts"]). A null route, a missing
     * view or an API level below KitKat, which lacks evaluateJavascript, makes it do nothing.
     */
    public void navigation(String route) {
        Log.e("MONEYPITCH","MoneyPitch navigation() route : " + route);

        if( route!= null && webviewMP != null ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if( route.contains("-") ) {
                    route = route.replaceAll("-","");
                }

                String navJavascript = "window.MoneyPitch.browse(window.MoneyPitch.ROUTES[" + JSONObject.quote(route) + "]);";

                // A copy is needed because route is reassigned above, and the anonymous callback
                // can only capture effectively final locals.
                final String finalRoute = route;
                webviewMP.post(new Runnable() {
                    @Override
                    public void run() {
                        webviewMP.evaluateJavascript(navJavascript, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.e("MONEYPITCH","evaluateJavascript onReceiveValue route : " + finalRoute);
                            }
                        });
                    }
                });

            }
        }
    }

    public class WebAppMoneyPitchInterface extends WebViewClient {

        /**
         * The WebView this client was made for: the main page or a bottom sheet. Proxy redirects
         * are reloaded into it, and the bridge's posts run on its thread.
         */
        private WebView webView;

        public WebAppMoneyPitchInterface(WebView maWebView) {
            webView = maWebView;
        }

        @Override
        public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webview, errorCode, description, failingUrl);
            Log.e("MONEYPITCH","onReceivedError description : " + description);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.e("MONEYPITCH","shouldOverrideUrlLoading URL : " + url);

            // The redirect path is matched both as plain text and URL-encoded ("%2F" is "/"), so a
            // redirect carried inside a query parameter is caught as well.
            if( url != null && url.contains("/agregationproxy/redirect") ) {
                webView.loadUrl(url);
                return false;
            } else if( url != null && url.contains("agregationproxy%2Fredirect") ) {
                webView.loadUrl(url);
                return false;
            } else if( url != null && webView == webviewMP && moneyPitchUrl != null && !Uri.parse(moneyPitchUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost()) ) {
                // Outside MoneyPitch's site, a link opens in the browser: the bridge stays with MoneyPitch's pages.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                // Any other URL is loaded into the view that asked. Returning true stops the
                // WebView from also starting its own load of the same URL.
                view.loadUrl(url);
                return true;
            }
        }

        /**
         * This and the lowercase moneypitchonError do the same thing, so the page can call either
         * spelling. Each shows a toast and a mandatory alert whose button switches the main screen
         * to ACCOUNTS.
         */
        @JavascriptInterface
        public void MoneyPitchOnError(String error) {

            Toast.makeText(getActivity(), "DECONNEXION", Toast.LENGTH_LONG).show();
            Log.e("MONEYPITCH","DECONNEXION");
            AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Information MoneyPitch", "Message : ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no MainActivity reference, the button only closes the dialog.
                    if(MainActivity.thisRef != null) {
                        MainActivity.thisRef.setSelectedItem(MenuItemKey.ACCOUNTS);
                    }
                }
            });
        }

        @JavascriptInterface
        public void moneypitchonError(String error) {

            Toast.makeText(getActivity(), "DECONNEXION", Toast.LENGTH_LONG).show();
            Log.e("MONEYPITCH","DECONNEXION");
            AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Information MoneyPitch", "Message : ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(MainActivity.thisRef != null) {
                        MainActivity.thisRef.setSelectedItem(MenuItemKey.ACCOUNTS);
                    }
                }
            });
        }

        /**
         * Both spellings open urlToLoad in a bottom sheet. The work is posted because bsdWeb
         * inflates views, and bridge calls arrive off the UI thread.
         */
        @JavascriptInterface
        public void MoneyPitchWebviewHandler(final String urlToLoad) {

            Log.e("MONEYPITCH","MoneyPitchWebviewHandler 2 URL : " + urlToLoad);

            webView.post(new Runnable() {
                @Override
                public void run() {
                    bsdWeb(getActivity(), urlToLoad);
                }
            });
        }

        @JavascriptInterface
        public void moneypitchwebviewhandler(final String urlToLoad) {

            Log.e("MONEYPITCH","moneypitchwebviewhandler 1 URL : " + urlToLoad);

            webView.post(new Runnable() {
                @Override
                public void run() {
                    bsdWeb(getActivity(), urlToLoad);
                }
            });
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            Log.e("MONEYPITCH","onPageFinished url : " + url);
        }

        /**
         * Expects a JSON array of objects with "name" and "route". For example,
         * [{"name":"a","route":"/x"}] adds a→/x. A repeated name overwrites its value but keeps
         * its first position. Entries build up across calls until onDestroyView. Bad JSON or a
         * missing key throws JSONException, which is caught: entries already added stay, and the
         * menu is not rebuilt. An empty result leaves the menu as it was.
         */
        @JavascriptInterface
        public void moneypitchroutesUpdated (final String oRoutes) {

            Log.e("MONEYPITCH","Javascript : moneypitchroutesUpdated()");

            try {

                JSONArray jsonArray = new JSONArray(oRoutes);
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    if( routesHash == null )
                        routesHash = new LinkedHashMap<String, String>();

                    routesHash.put(jsonObject.get("name").toString(), jsonObject.get("route").toString());
                }

                if( routesHash.isEmpty() == false ) {

                    // The menu is rebuilt on the UI thread with the whole accumulated map, not
                    // only the routes from this call.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override public void run() { BottomMenuManager.setMoneyPitchBottomMenu(getActivity(),routesHash); }
                    });

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        /**
         * Once the page reports its iframe is ready, asks it to hide its own menu and footer. The
         * script always runs in webviewMP, whichever client received the call.
         */
        @JavascriptInterface
        public void moneypitchiframeready() {

            Log.e("MONEYPITCH","Javascript : moneypitchiframeready()");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                webviewMP.post(new Runnable() {
                    @Override public void run() {
                        webviewMP.evaluateJavascript(
                                "window.MoneyPitch.configure(\n" +
                                        "                            {\n" +
                                        "                                menu: 'hidden',\n" +
                                        "                                footer: 'hidden',\n" +
                                        "                            }\n" +
                                        "                        );",
                                new ValueCallback<String>() {
                                    @Override public void onReceiveValue(String s) {
                                        Log.e("MONEYPITCH","moneypitchiframeready () --> window.MoneyPitch.configure()");
                                    }
                                });
                    }
                });
            }
        }
    }

    /**
     * Gets the MoneyPitch URL through the API client under the tag "Money_pitch" and maps the JSON
     * response onto MoneyPitch with Gson. A null object or URL loads nothing, and a failure shows
     * the error dialog.
     */
    public void getSession() {

        String URL = Config.getBaseURL() + "/applications/SSO/getMoneypitchURL";

        BREDVolleyApiClient.getInstance().get(URL, "Money_pitch", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {

                MoneyPitch moneyPitch = new Gson().fromJson ( response.toString(),
                        new TypeToken<MoneyPitch>(){}.getType()
                );

                if(moneyPitch != null && moneyPitch.url != null) {
                    // Stored before loading, so the host check in shouldOverrideUrlLoading already
                    // has the MoneyPitch host when the first link is followed.
                    moneyPitchUrl = moneyPitch.url;
                    webviewMP.loadUrl(moneyPitch.url, BREDVolleyApiClient.mHeaders);
                }

            }

            @Override
            public void failure(BREDError error) {
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("MONEYPITCH","onDestroyView MoneyPitchFragment reset");
        // Clears the static routes so a new view starts from the default menu. mInstance is kept,
        // so the next newInstance returns this same fragment.
        routesHash = new LinkedHashMap<>();
        SessionManager.newInstance().clearMoneyPitch();
    }
}
