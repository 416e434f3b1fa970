/*
 * Shows the user's insurance contracts in a list, fetched from InsuranceManager on every onStart,
 * and opens a web page in an embedded WebView when a contract flagged for redirection is tapped.
 * That tap asks SSOManager for a URL and token, then POSTs the token to that URL, and the WebView
 * takes the place of the list container. The shared loadingView is shown when each request or page
 * load begins and hidden when the request's callback runs or the page starts loading. Back first
 * walks the WebView's history, then hides the WebView so the list shows again.
 */
package fr.galsavio.fr.ui.fragments.LifeInsurance;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.InsuranceManager;
import fr.galsavio.fr.data.managers.SSOManager;
import fr.galsavio.fr.data.models.BourseInfo;
import fr.galsavio.fr.data.models.Insurance;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.OnBackPressListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class InsuranceFragment extends BREDFragment implements OnBackPressListener {

    private ListView listViewInsurance;
    private SupportAdapter categoryAdapter;
    private LoadingView loadingView;
    private WebView webView;
    /**
     * Container of the list, hidden while the WebView is showing and made visible again by
     * onBackPressed.
     */
    private LinearLayout mContainer;


    public InsuranceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insurance, container, false);

        listViewInsurance = (ListView) view.findViewById(R.id.listViewInsurance);
        loadingView = (LoadingView) view.findViewById(R.id.loading);
        mContainer = (LinearLayout) view.findViewById(R.id.container);
        webView = (WebView) view.findViewById(R.id.webview);

        // The adapter starts empty and is filled only when getInsurances succeeds.
        categoryAdapter = new SupportAdapter(getActivity());
        listViewInsurance.setAdapter(categoryAdapter);

        // Only items whose redirectionEspaceAssurance flag is set react to a tap, and the tapped
        // item is not passed on: getInsurance asks for a single URL and token, whichever contract
        // was tapped.
        listViewInsurance.setOnItemClickListener((parent, view1, position, id) -> {
                Insurance insurance = categoryAdapter.getItem(position);
                if (insurance.redirectionEspaceAssurance) {
                    getInsurance();
                }
        });

        // Setup for webview
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The loader is hidden as soon as the page starts loading, not when loading
                // finishes.
                loaderStop();
            }
        });
        return view;
    }

    /**
     * Turns on the loader, which the WebViewClient hides in onPageStarted, sends the body as a
     * POST, then swaps the list container for the WebView.
     */
    private void loadURL(String url, byte[] postData) {
        loaderStart();
        webView.clearHistory();
        webView.postUrl(url, postData);
        webView.setVisibility(View.VISIBLE);
        mContainer.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so coming back to this fragment reloads the list from the server.
        getInsurances();
    }

    private void getInsurance() {
        loaderStart();
        new SSOManager().getInsurance(new Callback<BourseInfo>() {
            @Override
            public void success(BourseInfo object) {
                loaderStop();
                // If the response, its url or its token is null, the loader is hidden and nothing
                // else happens.
                if (object != null && object.url != null && object.token != null) {
                    try {
                        // The token is URL-encoded into a form body. For example, a token "a b"
                        // becomes "SJRToken=a+b", because URLEncoder turns a space into '+'.
                        final String token = "SJRToken=" + URLEncoder.encode(object.token, "UTF-8");
                        final byte[] postParams = EncodingUtils.getBytes(token,"BASE64");
                        loadURL(object.url, postParams);
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a charset every Java platform must support, so this branch only
                        // logs.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                loaderStop();
                // The callback can arrive after the fragment has left its activity. In that case
                // getActivity() is null and the error is dropped. Otherwise the host is cast to
                // BREDActivity to report the error.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });

    }

    private void getInsurances() {
        loaderStart();
        new InsuranceManager().getInsurances(new Callback<Insurance>() {
            @Override
            public void success(Insurance insurance) {
                // Replaces the list with the contracts carried in assuranceContrat, before the
                // loader is hidden.
                categoryAdapter.setItems(insurance.assuranceContrat);
                loaderStop();
            }

            @Override
            public void failure(BREDError bredError) {
                loaderStop();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(bredError);
                }
            }
        });
    }

    /**
     * Guarded because loadingView is only assigned in onCreateView.
     */
    private void loaderStart() {
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
    }

    private void loaderStop() {
        if (loadingView != null)
            loadingView.setVisibility(View.GONE);
    }

    /**
     * Always returns true, so Back is consumed even when the WebView has no history. In that case
     * the WebView is hidden and the list is shown again.
     */
    @Override
    public boolean onBackPressed() {
        // If the WebView is visible but has no history, Back hides it and shows the list. If the
        // list is already showing, Back does nothing.
        if (webView.canGoBack()) webView.goBack();
        else if (webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
            mContainer.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Keeps its own list of Insurance items, which setItems replaces.
     */
    private class SupportAdapter extends BaseAdapter {

        private ArrayList<Insurance> mData = new ArrayList<>();
        private android.view.LayoutInflater inflater;

        public SupportAdapter(Context context) {
            if (context != null) {
                inflater = android.view.LayoutInflater.from(context);
            }
        }

        /**
         * Clears first, so each result replaces the previous list instead of being appended to it,
         * then asks the ListView to redraw.
         */
        public void setItems(List<Insurance> items) {
            mData.clear();
            mData.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Insurance getItem(int position) {
            return mData.get(position);
        }

        @Override
        public android.view.View getView(int position, View convertView, ViewGroup parent) {
            android.view.View view = convertView;
            Insurance item = getItem(position);

            // Recycled rows are reused, and a row is inflated only when there is none to recycle.
            if (view == null) {
                view = inflater.inflate(R.layout.insurance_item, parent, false);
            }

            TextView titleTextView, accountNumberTextView, dateTextView;

            titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            accountNumberTextView = (TextView) view.findViewById(R.id.accountNumberTextView);
            dateTextView = (TextView) view.findViewById(R.id.dateTextView);

            titleTextView.setText(item.libelle);

            // A null numero hides the field with INVISIBLE rather than GONE, so the row keeps the
            // same layout. A numero "123" is shown as "n°123".
            if (item.numero != null) {
                accountNumberTextView.setText("n°" + item.numero);
                accountNumberTextView.setVisibility(View.VISIBLE);
            } else {
                accountNumberTextView.setText("");
                accountNumberTextView.setVisibility(View.INVISIBLE);
            }

            // dateAdhesion is read as milliseconds since the epoch and shown as day/month/year.
            // For example, 0 gives "01/01/1970" on a device set to UTC.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            String dateFormatee = formatter.format(new Date(item.dateAdhesion));

            dateTextView.setText(formatter.format(new Date(item.dateAdhesion)));

            return view;
        }

        /**
         * Defers to BaseAdapter, so every row has the same single view type.
         */
        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the row position.
            return position;
        }
    }

}
