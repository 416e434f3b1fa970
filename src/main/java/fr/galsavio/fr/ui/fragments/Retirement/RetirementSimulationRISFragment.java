/*
 * Hosts the RIS variant of the retirement simulation in a WebView, with the same footer links and
 * close button as the quick simulation. The page's console lines are logged and forwarded to
 * RetirementUtil.filterFunction with the true flag, and the last situation is loaded with
 * isRis=true. The WebView may ask to pick files. That request is kept in the static
 * RetirementUtil.mFilePathCallback while a system chooser is started through the activity under
 * RetirementUtil.FILECHOOSER_RESULTCODE. onDestroy resets the static fields shared with the quick
 * simulation.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.Config;

public class RetirementSimulationRISFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the retirement_bottom_dialog_simulation layout rather than the quick-simulation
        // layout; the root is captured by the console callback.
        View BSDSimulation = inflater.inflate(R.layout.retirement_bottom_dialog_simulation, container, false);

        final LoadingView loadingView = BSDSimulation.findViewById(R.id.retirementLoading);

        TextView text = (AppCompatTextView) BSDSimulation.findViewById(R.id.footer);
        // fromHtml plus LinkMovementMethod make the links in the footer string tappable.
        text.setText(Html.fromHtml(getActivity().getString(R.string.retirement_header_webview_footer)));
        text.setMovementMethod(LinkMovementMethod.getInstance());

        WebView mWebView = BSDSimulation.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(false);

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.e("Retirement", "SIMUL RIS Console : " + cm.message());

                // true marks this as the RIS simulation when filterFunction interprets the
                // message.
                RetirementUtil.filterFunction(true, (BREDActivity) getActivity(), cm.message(), loadingView, BSDSimulation, mWebView);

                return super.onConsoleMessage(cm);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Cancel any pending callback before keeping the new one
                if (RetirementUtil.mFilePathCallback != null) {
                    // Passing null to onReceiveValue tells the WebView the earlier request is
                    // cancelled; the page expects exactly one answer per request.
                    RetirementUtil.mFilePathCallback.onReceiveValue(null);
                }
                RetirementUtil.mFilePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // An empty initial-intent array means the chooser lists only the apps that handle
                // the GET_CONTENT intent.
                Intent[] intentArray = new Intent[0];

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                // Started from the activity, not the fragment, so the result arrives in the
                // activity's onActivityResult under FILECHOOSER_RESULTCODE. The page gets the file
                // only when onReceiveValue is called on the stored callback.
                getActivity().startActivityForResult(chooserIntent, RetirementUtil.FILECHOOSER_RESULTCODE);
                // Returning true tells the WebView the app has taken over the request and will
                // answer through the callback.
                return true;
            }

        });

        mWebView.setVerticalScrollBarEnabled(true);

        // The URL ends in isRis=true, e.g. ".../situations/last?tiersId=42&isRis=true" for id
        // "42", and the last argument is true for the RIS variant.
        RetirementUtil.getLastSituation(loadingView, Config.getBaseURL() + "/applications/retraite/situations/last?tiersId=" + UserManager.getUser().id + "&isRis=true", mWebView, (BREDActivity) getActivity(), true);

        BSDSimulation.findViewById(R.id.closeButton).setOnClickListener(view -> getActivity().onBackPressed());

        return BSDSimulation;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the static flags shared with the quick simulation so the next simulation screen
        // starts from false and -1.
        RetirementUtil.isAlreadyCalled = false;
        RetirementUtil.footerStatus = -1;
    }

}
