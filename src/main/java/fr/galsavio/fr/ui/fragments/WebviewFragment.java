/*
 * Hosts a WebView that shows a URL passed under the "URL" argument or given later through setUrl.
 * JavaScript is enabled and file access disabled, and a plain WebViewClient keeps link navigation
 * inside the view.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.galsavio.fr.R;
import fr.galsavio.fr.utils.BREDFragment;

public class WebviewFragment extends BREDFragment
{

    private String url;

    private WebView webView;

    public static WebviewFragment newInstance(String url)
    {
        Bundle args = new Bundle();
        args.putString("URL", url);
        Log.e("WebviewFragment", "URL : " + url);
        WebviewFragment fragment = new WebviewFragment();

        fragment.setArguments(args);
        return fragment;
    }

    public WebviewFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // Read before the view exists; onCreateView loads it once the WebView has been
            // created.
            url = getArguments().getString("URL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = (WebView) view.findViewById(R.id.webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        // Without a client, link taps would be handed to an external browser; the default
        // WebViewClient keeps them in this view.
        webView.setWebViewClient(new WebViewClient());
        if (url != null)
        {
            loadURL(url);
        }
        return view;
    }

    /**
     * Before the view exists, loadURL does nothing, but the stored url is loaded by onCreateView;
     * once the view exists, the page loads at once.
     */
    public void setUrl(String url)
    {
        this.url = url;
        loadURL(url);
    }

    private void loadURL(final String url)
    {
        if(webView != null)
        {
            // Every load first clears the back/forward list that the WebView keeps.
            webView.clearHistory();
            webView.loadUrl(url);
        }
    }
}
