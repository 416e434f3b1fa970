/*
 * Shows the quick retirement simulation as a web page inside this fragment, with a footer of
 * tappable links above the close button. The WebView's JavaScript console is used as a message
 * channel: each console line is logged and handed to RetirementUtil.filterFunction with the false
 * flag, together with the loading view, root view and WebView. RetirementUtil.getLastSituation
 * then loads the user's last situation with isRis=false. State is shared through static
 * RetirementUtil fields, which onDestroy resets.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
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

public class RetirementSimulationFlashFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is captured by the console callback below and passed to filterFunction, so
        // it must exist before the client is set.
        View BSDSimulation = inflater.inflate(R.layout.retirement_bottom_dialog_quicksimulation, container, false);

        WebView mWebView = BSDSimulation.findViewById(R.id.webView);

        final LoadingView loadingView = BSDSimulation.findViewById(R.id.retirementLoading);

        TextView text = (AppCompatTextView) BSDSimulation.findViewById(R.id.footer);
        // Html.fromHtml turns the markup in the string resource into spans, and LinkMovementMethod
        // is needed for links in those spans to respond to taps.
        text.setText(Html.fromHtml(getActivity().getString(R.string.retirement_header_webview_footer)));
        text.setMovementMethod(LinkMovementMethod.getInstance());

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(false);

        mWebView.setVerticalScrollBarEnabled(true);
        // The client is installed before getLastSituation runs, so console messages written while
        // the page first loads already reach filterFunction.
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.e("Retirement", "SIMUL FLASH Console : " + cm.message());

                // The false flag marks this as the quick simulation; the RIS fragment makes the
                // same call with true.
                RetirementUtil.filterFunction(false, (BREDActivity) getActivity(), cm.message(), loadingView, BSDSimulation, mWebView);

                return super.onConsoleMessage(cm);
            }

        });

        // Builds the URL from the current user's id, e.g. id "42" gives
        // ".../situations/last?tiersId=42&isRis=false", and passes false again as the last
        // argument.
        RetirementUtil.getLastSituation(loadingView, Config.getBaseURL() + "/applications/retraite/situations/last?tiersId=" + UserManager.getUser().id + "&isRis=false", mWebView, (BREDActivity) getActivity(), false);

        // Closing is delegated to the activity's back handling rather than removing the fragment
        // directly.
        BSDSimulation.findViewById(R.id.closeButton).setOnClickListener(view -> getActivity().onBackPressed());

        return BSDSimulation;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isAlreadyCalled and footerStatus are static and shared with the RIS fragment, so they go
        // back to their starting values (false and -1) for the next simulation screen.
        RetirementUtil.isAlreadyCalled = false;
        RetirementUtil.footerStatus = -1;
    }
}
