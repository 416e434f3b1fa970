/*
 * WebView client for the retirement screens that decides where each clicked link opens. Two fixed
 * pages go to an external viewer through ACTION_VIEW, simulator links open in a bottom sheet
 * through RetirementUtil.bsdWeb, and one fixed URL asks the listener to reload. Any other URL is
 * loaded in the same WebView. Every branch returns true, so the WebView never follows a link by
 * itself. When a finished page's URL contains "/enter", the loading view is stopped.
 */
package fr.galsavio.fr.utils;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import fr.galsavio.fr.ui.fragments.Retirement.RetirementInterface;
import fr.galsavio.fr.ui.fragments.Retirement.RetirementUtil;
import fr.galsavio.fr.ui.views.LoadingView;

public class CustomWebViewClient {

    public static class WBClient extends WebViewClient {
        private AppCompatActivity mContext;
        private LoadingView mLoading = null;
        private RetirementInterface mListener;

        /**
         * Leaves every field null; the loading and listener calls check for null, but mContext is
         * passed to bsdWeb as is.
         */
        public WBClient() {
        }

        public WBClient(LoadingView loading, RetirementInterface listener, AppCompatActivity context) {
            mLoading = loading;
            mListener = listener;
            mContext = context;
        }

        /**
         * The start link is only logged and not stored.
         */
        public WBClient(LoadingView loading, String startLink, RetirementInterface listener, AppCompatActivity context) {
            mLoading = loading;
            mListener = listener;
            mContext = context;
            Log.e("Retirement", "BSDWEB startLink : " + startLink);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("CustomWebViewClient", "shouldOverrideUrlLoading URL : " + url);
            if (url.equalsIgnoreCase("https://www.lassuranceretraite.fr/portail-info/accueil")
                    || url.equalsIgnoreCase("https://www.mybank.example/informations-reglementaires/traitement-des-donnees-personnelles")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
            } else if (url.contains("simulateurs.harvest.fr/aides-retraite/mybankpre/")) {
                RetirementUtil.bsdWeb(mContext, url,"Informations");
                return true;
            } else if (url.equalsIgnoreCase("https://www.mybank-intl.example/transactionnel/v2/#/v2/espaceretraite/complement-revenu")) {
                Log.e("CustomWebViewClient", "Bouton complement....clicked!! 2");
                if (mListener != null) mListener.reload();
                return true;
            } else {
                // Loading explicitly here is needed because returning true tells the WebView not
                // to load the URL itself.
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Pages without "/enter" in their URL leave the loading view running.
            if (url.contains("/enter")) {
                Log.e("Retirement", "BSDWEB Stop Loading! --> " + url);
                if (mLoading != null) mLoading.stop();
            }
        }
    }
}
