package fr.galsavio.fr.ui.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.models.CRM.CRMPath;
import fr.galsavio.fr.utils.BREDFragment;

/**
 * A CRM offer shown as a pop-in: the offer's page (its path on the CRM server) in a web view, with
 * a close button that ends the host screen.
 */
public class CRMPopinFragment extends BREDFragment {

    private String path;
    private CRMPath type;

    /**
     * Call this before the view is created, since the URL is only read in onCreateView.
     */
    public void setPopin(String path, CRMPath type) {
        this.path = path;
        this.type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crm_popin, container, false);
        view.findViewById(R.id.closeButton).setOnClickListener(v -> {
            if (getActivity() != null) getActivity().finish();
        });
        WebView webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.setWebViewClient(new WebViewClient());
        // No path, or any type other than PathPopin, leaves the web view blank.
        if (path != null && type == CRMPath.PathPopin) {
            // A path starting with "http" (which covers https) is loaded as given. Any other path
            // is appended to the CRM base URL.
            webView.loadUrl(path.startsWith("http") ? path : CRMManager.getCRMUrl() + path);
        }
        return view;
    }
}
