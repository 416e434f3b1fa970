/*
 * Shows one video full screen in a WebView. It loads an inline HTML page that builds the YouTube
 * IFrame player around a video id taken from the launching intent. onCreate enables JavaScript
 * and, where the API allows it, lets media start without a user gesture. It then escapes the id,
 * places it in the page, loads the page and tries to enter picture-in-picture mode. When the page
 * finishes loading, the inner WebViewClient sends a synthetic tap to the centre of the view to
 * start playback.
 */
package fr.galsavio.fr.ui.activities;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import fr.galsavio.fr.R;

public class YoutubeActivity extends BREDActivity {

    /**
     * Read from the VIDEO_ID intent extra in onCreate and used only to build the page; it is null
     * when the extra is absent.
     */
    private String videoId;

    /**
     * Page template whose CUSTOM_ID placeholder, inside single quotes, is swapped for the escaped
     * id before loading. Its script injects the player API script and creates a full-size player
     * in the player div once the API calls onYouTubePlayerAPIReady. onReady then calls playVideo.
     */
    private String youtubeHtml = "  <!DOCTYPE html>\n" +
            "<html>\n" +
            " <style type=\"text/css\">\n" +
            "        html, body {\n" +
            "            height: 100%;\n" +
            "            width: 100%;\n" +
            "            margin: 0;\n" +
            "            padding: 0;\n" +
            "            background-color: #000000;\n" +
            "            overflow: hidden;\n" +
            "            position: fixed;\n" +
            "        }\n" +
            "    </style>\n" +
            "<body>\n" +
            "\n" +
            " <div id=\"player\"></div>\n" +
            "<script>\n" +
            "       var tag = document.createElement('script');\n" +
            "       tag.src = \"https://www.youtube.com/player_api\";\n" +
            "       var firstScriptTag = document.getElementsByTagName('script')[0];\n" +
            "       firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);\n" +
            "       var player;\n" +
            "       function onYouTubePlayerAPIReady() {\n" +
            "            player = new YT.Player('player', {\n" +
            "                    height: '100%',\n" +
            "                    width: '100%',\n" +
            "                    videoId: 'CUSTOM_ID',\n" +
            "                    events: {\n" +
            "                       'onReady': onPlayerReady,\n" +
            "                       'onStateChange': onPlayerStateChange\n" +
            "                  },\n" +
            "                  playerVars: {\n" +
            "                        'autoplay': 0,\n" +
            "                        'showinfo': 1,\n" +
            "                        'controls': 1\n" +
            "                                }\n" +
            "                            });\n" +
            "                        }\n" +
            "                        function onPlayerReady(event) {\n" +
            "                            event.target.playVideo();\n" +
            "\n" +
            "                        }\n" +
            "\n" +
            "                        var done = false;\n" +
            "                        function onPlayerStateChange(event) {\n" +
            "                            if (event.data == YT.PlayerState.PLAYING && !done) {\n" +
            "                                done = true;\n" +
            "                            }\n" +
            "                        }\n" +
            "                        function stopVideo() {\n" +
            "                            player.stopVideo();\n" +
            "                        }\n" +
            "                    </script> \n" +
            "\n" +
            "</body>\n" +
            "</html>";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        videoId = getIntent().getStringExtra("VIDEO_ID");
        WebView youtubeWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = youtubeWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices skip the
        // call and keep the default gesture requirement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // The youtube.com base URL gives the inline page that origin, so the player script and
        // iframe load as if served from that site. The id is escaped because it is pasted inside a
        // JavaScript string literal.
        youtubeWebView.loadDataWithBaseURL("https://www.youtube.com/", youtubeHtml.replace("CUSTOM_ID", escapeJavaScriptString(videoId)), "text/html", "utf-8", null);

        // Picture-in-picture needs API 24 and the device feature. Any exception thrown while
        // entering it is caught and ignored, so the video still plays in the normal window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                enterPictureInPictureMode();
            } catch(Exception e) {

            }
        }
        // Supplies the onPageFinished hook below, which fakes a tap to start the video.
        youtubeWebView.setWebViewClient(new AutoPlayVideoWebViewClient());
    }

    private static String escapeJavaScriptString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                sb.append(c);
            } else {
                // Locale.ROOT keeps the hex digits ASCII whatever the device locale, and %04x pads
                // to exactly four lowercase hex digits.
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }


    private class AutoPlayVideoWebViewClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            //Simulate touch events to play video
            final long   uptimeMillis = SystemClock.uptimeMillis();
            // Centre point is the left or top offset plus half the width or height. The halving is
            // integer division done before widening to float, e.g. left 0 and width 1081 gives x
            // 540.
            final float  x  = view.getLeft () + (view.getWidth ()  / 2);

            final float  y = view.getTop () + (view.getHeight ()  / 2);

            // Both events share one downTime. The down is stamped 100 ms later and the up 2 ms
            // after that, so the pair reads as a quick tap. A metaState of 0 means no modifier
            // keys.
            final MotionEvent  motionEventDown =  MotionEvent.obtain(uptimeMillis, uptimeMillis+100, MotionEvent.ACTION_DOWN, x, y, 0);
            // The pointer source class marks both events as pointer input, so the WebView handles
            // them like a finger tap.
            motionEventDown.setSource(InputDevice.SOURCE_CLASS_POINTER);
            final MotionEvent  motionEventUp =    MotionEvent.obtain(uptimeMillis, uptimeMillis+100+2, MotionEvent.ACTION_UP,   x, y, 0);
            motionEventUp.setSource(InputDevice.SOURCE_CLASS_POINTER);

            // The down must be dispatched before the up for the pair to count as a click.
            view.dispatchTouchEvent (motionEventDown);
            view.dispatchTouchEvent (motionEventUp);
        }
    }



}
