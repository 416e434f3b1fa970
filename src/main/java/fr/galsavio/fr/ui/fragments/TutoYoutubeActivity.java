/*
 * Plays one tutorial video in a WebView and shows the title and subtitle passed as intent extras,
 * with a close button that finishes the activity. onCreate reads the extras, turns on JavaScript
 * and loads an HTML page made by buildUrl holding one iframe. It then installs two clients:
 * Browser keeps link navigation inside the WebView, and MyWebClient handles fullscreen video. For
 * fullscreen, MyWebClient attaches the player's view to the window's decor view and later removes
 * it and restores the saved orientation.
 */
package fr.galsavio.fr.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.BREDActivity;

@SuppressLint("SetJavaScriptEnabled")
public class TutoYoutubeActivity extends BREDActivity {

    /**
     * Read from the intent in onCreate; each is null when the caller did not set that extra.
     */
    private String videoId;
    private String title;
    private String subtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_tutorial_video);

        videoId = getIntent().getStringExtra("VIDEO_ID");
        title = getIntent().getStringExtra("TITLE");
        subtitle = getIntent().getStringExtra("SUBTITLE");

        WebView video = (WebView)findViewById(R.id.webview);
        WebSettings webSettings = video.getSettings();
        // Turned on so the embedded player inside the iframe can run.
        webSettings.setJavaScriptEnabled(true);

        // The "" + concatenation turns a missing id into the text "null" before it is encoded.
        String frameVideo = buildUrl("" + videoId);
        Log.e("YOUTUBE", "UTRL : " + frameVideo);
        video.loadData(frameVideo, "text/html", "utf-8");
        video.setWebViewClient(new Browser());
        video.setWebChromeClient(new MyWebClient(this));

        AppCompatTextView titleView = (AppCompatTextView) findViewById(R.id.title);
        TextView subTitleView = (AppCompatTextView) findViewById(R.id.subTitle);

        AppCompatTextView closeButton = (AppCompatTextView)findViewById(R.id.closeButton);
        closeButton.setOnClickListener(view -> {
                finish();
        });

        // TextView shows an empty string when given null, so a missing extra leaves the view
        // blank.
        titleView.setText(title);

        subTitleView.setText(subtitle);
    }

    class Browser extends WebViewClient {

        /**
         * Loads every requested URL in this same WebView and returns true, so navigation is not
         * handed to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    public class MyWebClient extends WebChromeClient
    {

        private Activity mActivity;
        /**
         * These fields hold the fullscreen view currently shown, its callback and the orientation
         * to restore; all are set together in onShowCustomView.
         */
        private CustomViewCallback mCustomViewCallback;
        private View mCustomView;
        private int mOriginalOrientation;


        public MyWebClient(Activity activity)
        {
            this.mActivity = activity;
        }

        @Override
        public Bitmap getDefaultVideoPoster()
        {
            if(mActivity == null)
            {
                return null;
            }
            // Decodes the poster bitmap from a resource given by its numeric id.
            return  BitmapFactory.decodeResource(getApplicationContext().getResources(), 2130837573);
        }



        @Override
        public void onHideCustomView()
        {
            ((ViewGroup) mActivity.getWindow().getDecorView()).removeView(mCustomView);
            // Clearing the view lets the next onShowCustomView show a new view instead of hiding
            // one.
            mCustomView = null;
            mActivity.setRequestedOrientation(mOriginalOrientation);
            // Tells the WebView that fullscreen has ended; the callback is then dropped so it is
            // not reused.
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }


        @Override
        public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback)
        {
            // A show request that arrives while a view is already shown closes the current one
            // instead of opening the new one.
            if(mCustomView != null)
            {
                onHideCustomView();
                return;
            }
            mCustomView = paramView;
            // Saved so that onHideCustomView can put the orientation back after fullscreen.
            mOriginalOrientation = mActivity.getRequestedOrientation();
            mCustomViewCallback = paramCustomViewCallback;
            ((ViewGroup) mActivity.getWindow().getDecorView()).addView(mCustomView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    // Wraps the video source in an iframe filling the WebView
    private String buildUrl(String urlID){
        // The id is HTML-encoded so quote characters cannot close the src attribute, and then
        // start=1 and autoplay=1 are appended. For example, "abc" gives
        // src='abc?start=1&autoplay=1'.
        return "<iframe width='100%' height='100%' src='" + TextUtils.htmlEncode(urlID) + "?start=1&autoplay=1' frameborder='0' allowfullscreen></iframe>";
    }
}
