/*
 * Opens a stock exchange web page after an asynchronous SSO lookup, with a loading indicator
 * covering the wait. onCreateView inflates the layout, configures the web view, shows the
 * indicator and starts the lookup. The callback either posts the form or hides the indicator, and
 * failures go to the host activity's error manager. The webView field is shared with
 * onBackPressed, which steps back through its history before closing the activity.
 */
package fr.galsavio.fr.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SSOManager;
import fr.galsavio.fr.data.models.BourseInfo;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.OnBackPressListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Online stock exchange: asks SSO for the exchange's address and a token, then opens that address
 * in the web view with the token posted as the SJRToken form field. Back goes through the page
 * history.
 */
public class BourseFragment extends BREDFragment implements OnBackPressListener {

    private WebView webView;
    private LoadingView loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bourse, container, false);
        webView = view.findViewById(R.id.webView);
        loadingView = view.findViewById(R.id.loadingView);

        // JavaScript and DOM storage are turned on for the exchange pages. Access to local files
        // is turned off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The indicator is hidden as soon as a page starts loading, not when it finishes,
                // so it only covers the SSO call and the start of the first request.
                loadingView.setVisibility(View.GONE);
            }
        });

        loadingView.setVisibility(View.VISIBLE);
        new SSOManager().getBourse(new Callback<BourseInfo>() {
            @Override
            public void success(BourseInfo bourse) {
                // No page is posted unless the answer, its address and its token are all present.
                // In that case the indicator is hidden here, because no page start would ever hide
                // it.
                if (bourse != null && bourse.url != null && bourse.token != null) {
                    try {
                        // The token is URL-encoded so that characters such as '+', '&' or '=' keep
                        // their meaning inside the form body. postUrl expects the POST data
                        // already in application/x-www-form-urlencoded form, as bytes.
                        webView.postUrl(bourse.url, ("SJRToken=" + URLEncoder.encode(bourse.token, "UTF-8")).getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.setVisibility(View.GONE);
                // The answer can arrive after the fragment has been detached, so the activity is
                // checked before the error is reported through it.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
        return view;
    }

    /**
     * Back goes to the previous exchange page; on the first page it closes the screen.
     */
    @Override
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
        // Returns true in every branch, so the back press counts as handled even when there is no
        // history and no activity.
        return true;
    }
}
