/*
 * Shows a web banner inside a recycler row, with a button that reports the banner to the adapter's
 * listener. The WebView client keeps link navigation inside the same WebView. bind rewires the
 * button for the new item and loads the banner's source URL.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Banner;
import fr.galsavio.fr.ui.adapters.InfoAuthentAdapter;

public class VHBannerAuthent extends RecyclerView.ViewHolder
{
    private InfoAuthentAdapter.InfoServerInterface mListener;
    private AppCompatButton buttonCell;
    private WebView          webviewBanner;

    public VHBannerAuthent(final View itemView, final AppCompatActivity appCompatActivity, final InfoAuthentAdapter.InfoServerInterface mListener) {
        super(itemView);
        final CardView cardView = (CardView)itemView.findViewById(R.id.cardContainer);
        this.webviewBanner = (WebView)itemView.findViewById(R.id.webviewBanner);
        this.buttonCell = (AppCompatButton)itemView.findViewById(R.id.buttonCell);
        this.mListener = mListener;
        this.webviewBanner.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps each clicked link in this WebView
            // instead of handing it to another app.
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(final WebView webView, final String s) {
                super.onPageFinished(webView, s);
            }
        });
    }

    public void bind(final Banner source) {
        // The listener is read at tap time; with none set the tap does nothing, and a null source
        // is still passed to redirection.
        this.buttonCell.setOnClickListener(v -> {
            final InfoAuthentAdapter.InfoServerInterface mListener = this.mListener;
            if (mListener != null) {
                mListener.redirection(source);
            }
        });
        // A null source or URL loads nothing, so the WebView keeps the page it showed before.
        if (source != null) {
            final String url = source.source;
            if (url != null) {
                this.webviewBanner.loadUrl(url);
            }
        }
    }
}
