/*
 * Configures one WebView with a client that keeps navigation inside it and shows the loading view
 * from each page start to its finish, then loads the URL returned by getUrl. Subclasses change
 * only getUrl to read another extra.
 */
package fr.galsavio.fr.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.views.LoadingView;

/**
 * In-app browser for the links tapped in a secure message: the page of the "url" extra, with its
 * links kept inside the view and Back going through the page history first.
 */
public class WebActivity extends BREDActivity {

    public static final String KEY_URL = "url";

    protected WebView webView;
    private LoadingView loadingView;

    /**
     * A null activity starts nothing; a null url leaves the view blank, since onCreate skips
     * loading.
     */
    public static void launchWithUrl(FragmentActivity activity, String url) {
        if (activity != null) {
            Intent intent = new Intent(activity, WebActivity.class);
            intent.putExtra(KEY_URL, url);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        webView = findViewById(R.id.webView);
        loadingView = findViewById(R.id.loadingView);
        findViewById(R.id.closeButton).setOnClickListener(v -> finish());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        // Setting any WebViewClient makes the view load tapped links itself instead of handing
        // them to an external browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingView.setVisibility(View.GONE);
            }
        });

        String url = getUrl();
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Overridden by WebCRMActivity to read its own extra; the loading and Back handling stay
     * shared.
     */
    protected String getUrl() {
        return getIntent().getStringExtra(KEY_URL);
    }

    @Override
    public void onBackPressed() {
        // Each Back goes one page back while history exists: after following two links, two
        // presses return to the first page and a third closes the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
