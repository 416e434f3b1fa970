/*
 * Shows CRM banners and secure-message notices one at a time as an overlay inside a host layout,
 * through a lazily created shared instance that holds a FIFO queue. Callers set the host activity
 * and container, add items, and call show. show builds the view for the queue head. close drops
 * the head, clears the container and shows the next item. Banners of type publiredac, interstitiel
 * or midi come from one inflated layout; the web-based types appear only once their page finishes
 * loading, and any banner can be delayed and auto-closed after a number of seconds. Taps route to
 * a listener, an in-app menu item or a web page activity.
 */
package fr.galsavio.fr.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import fr.galsavio.fr.Interfaces.BannerInterface;
import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.models.Banner;
import fr.galsavio.fr.data.models.SecureMessage;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.activities.WebViewActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.BredAppCompatTextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Popup {
    private static Popup mInstance;
    /**
     * Pending Banner or SecureMessage items; index 0 is the item being shown, and it stays in the
     * list until close removes it.
     */
    private ArrayList<Object> mQueue = new ArrayList<>();
    // local param for layout size
    private int width = -1;
    /**
     * Screen size in pixels, -1 until initBanner or displaySecureMessage reads it; the
     * interstitiel and midi sizes are derived from it.
     */
    private int height = -1;
    /**
     * When set, taps on internal banners go to this listener instead of switching the main
     * activity's menu item, and secure-message taps only clear the overlay.
     */
    private BannerInterface mBannerListener;
    private WebView mWebView;
    /**
     * View built for the head item; displayPopup adds whatever this holds, so initBanner or
     * displaySecureMessage must fill it first.
     */
    private View customView;
    private CardView mContainer;
    private LinearLayout interstitielContainer,
            publiRedacContainer;
    /**
     * Host activity; initBanner inflates with it without a null check, so it must be set before a
     * banner is shown.
     */
    private BREDActivity mContext;
    /**
     * Overlay container; close and displayPopup remove all of its children, not only the popup
     * view.
     */
    private ViewGroup rootLayout;
    /**
     * True while the slide-down animation runs; slideDown ignores calls made in that window.
     */
    private boolean isAnimationStarted = false;


    public static Popup getInstance() {
        if (mInstance == null) {
            mInstance = new Popup();
        }
        return mInstance;
    }

    public void setContainer(FrameLayout storedMainLayout) {
        rootLayout = storedMainLayout;
    }

    public void setContext(BREDActivity mainContext) {
        mContext = mainContext;
    }

    /**
     * Null items are skipped; adding does not display anything, and the returned instance allows
     * chaining such as getInstance().addToQueue(item).show().
     */
    public Popup addToQueue(Object object) {
        if (mQueue != null && object != null) {
            mQueue.add(object);
        }
        return this;
    }

    /**
     * Drops the head, clears the container and shows the next item if any; e.g. with [A, B],
     * closing A leaves [B] and displays B. The close button, the auto-close timer, banners missing
     * content and navigation all end here.
     */
    public void close() {
        if (mQueue != null && mQueue.isEmpty() == false) {
            mQueue.remove(0);
        }
        if (rootLayout != null) {
            rootLayout.removeAllViews();
        }
        if (mQueue != null && mQueue.isEmpty() == false) {
            show();
        }
    }

    /**
     * Init the popup layout
     */
    public void initBanner() {
        // Inflates a fresh copy of the banner layout on each call, so views and listeners from a
        // previous banner are not reused.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        customView = inflater.inflate(R.layout.interstitiel, null);

        mContainer = customView.findViewById(R.id.cardViewContainer);
        mWebView = customView.findViewById(R.id.webview);
        interstitielContainer = customView.findViewById(R.id.interstitielContainer);

        BredAppCompatTextView closeBtn = customView.findViewById(R.id.closeButton);
        // The close button records a refusal event before closing.
        closeBtn.setOnClickListener(v -> {
            CRMManager.postEvent("clic_RefuserOffre");
            close();
        });
        width = Dim.getScreenWIdthSize(mContext);
        height = Dim.getScreenHeightSize(mContext);
    }


    /**
     * Displays only the head item, chosen by runtime type; an empty queue, a null head or any
     * other type shows nothing.
     */
    public void filterBeforeDisplay() {
        if (mQueue != null && mQueue.isEmpty() == false) {
            Object object = mQueue.get(0);
            if (object != null) {
                if (object instanceof Banner) {
                    display((Banner) object);
                } else if (object instanceof SecureMessage) {
                    displaySecureMessage((SecureMessage) object);
                }

            }
        }
    }

    public Popup show() {
        filterBeforeDisplay();
        return this;
    }

    /**
     * Method to display banner in a popup according to its typologie and its paramameter
     *
     * @param banner the selected banner
     */
    public void display(Banner banner) {
        // The display event is sent before the type is checked, so it is recorded even when the
        // banner type is unknown or its content is missing and close follows.
        if (banner.crmOffer != null) {
            Log.e("POPUP", "banner.crmOffer.codeTraitement : " + banner.crmOffer.codeTraitement);
            Log.e("POPUP", "banner.crmOffer.codeOffre : " + banner.crmOffer.codeOffre);
            Log.e("POPUP", "banner.crmOffer.codeStatus : " + banner.crmOffer.codeStatus);
            CRMManager.postEvent("affichage_Offre", banner.crmOffer);
        } else {
            CRMManager.postEvent("affichage_Offre");
        }
        // Must run before the type branches, which all read customView, mContainer and mWebView.
        initBanner();
        if (banner != null && rootLayout != null) {
            // Publiredac banners show text, not a web page, and are displayed directly after any
            // delay; a null message closes and moves to the next item.
            if (banner.typologie.equalsIgnoreCase("publiredac")) {
                BredAppCompatTextView closeBtn = customView.findViewById(R.id.closeButton);
                closeBtn.setText("\uf00d");
                if (banner.message != null) {
                    publiRedacContainer = customView.findViewById(R.id.publiRedacContainer);
                    publiRedacContainer.setVisibility(View.VISIBLE);
                    TextView publicRedacText = customView.findViewById(R.id.publicRedacText);
                    String msg = banner.message;
                    Log.e("TEST_CRM", "message : " + msg);
                    // The pattern matches tag-like runs such as <b> or <a href="x">, quoted
                    // attributes included. If one is found, the message is read as HTML, with
                    // CRLF, literal backslash-n pairs and bare newlines each turned into <br>.
                    // Otherwise only literal backslash-n pairs become real newlines.
                    final Pattern pattern = Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");
                    final Matcher matcher = pattern.matcher(msg);

                    if (matcher.find()) {
                        Spanned mes = Html.fromHtml(msg.replace("\r\n", "<br>").replaceAll("\\\\n", "<br>").replaceAll("\n", "<br>"));
                        publicRedacText.setText(mes);
                    } else {
                        publicRedacText.setText(msg.replaceAll("\\\\n", "\n"));
                    }
                    customView.findViewById(R.id.popup).setOnClickListener(v -> {
                        navigation(banner);
                    });
                    displayBanner(banner);
                } else {
                    close();
                }
            } else if (banner.typologie.equalsIgnoreCase("interstitiel")) {
                // The card is 20 dp narrower and 30 dp shorter than the screen, the web view 30 dp
                // narrower and shorter; e.g. on 1080x1920 px, if dpToPx gives 60 and 90, the card
                // is 1020x1830 and the web view 990x1830.
                mContainer.setLayoutParams(new LinearLayout.LayoutParams(width - Dim.dpToPx(mContext, 20), height - Dim.dpToPx(mContext, 30)));
                mWebView.setLayoutParams(new LinearLayout.LayoutParams(width - Dim.dpToPx(mContext, 30), height - Dim.dpToPx(mContext, 30)));
                // A null source closes instead of loading; otherwise the popup is shown only when
                // initWebview's page finishes loading.
                if (banner.source != null) {
                    customView.findViewById(R.id.popup).setOnClickListener(v -> {
                        navigation(banner);
                    });
                    initWebview(banner);
                } else {
                    close();
                }
            } else if (banner.typologie.equalsIgnoreCase("midi")) {
                // The web view takes the full parent width and a height equal to the screen width,
                // centred in its container.
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width);
                mWebView.setLayoutParams(layoutParam);
                interstitielContainer.setGravity(Gravity.CENTER);
                if (banner.source != null) {
                    customView.findViewById(R.id.popup).setOnClickListener(v -> {
                        navigation(banner);
                    });
                    initWebview(banner);
                } else {
                    close();
                }
            }
        }
    }

    /**
     * Display webview page
     *
     * @param lien the url to open
     */
    public void displayWebviewPage(String lien) {
        // Opens the link in the app's web view activity under the "url" extra; both the webview
        // and externe paths use it.
        Log.e("POPUP", "displayWebviewPage : " + lien);
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("url", lien);
        mContext.startActivity(intent);
    }

    /**
     * Init the webview for the publicity if needed
     *
     * @param banner the banner to load
     */
    public void initWebview(final Banner banner) {
        Log.e("POPUP", "initWebview");
        String url = banner.source;
        mWebView.setVisibility(View.VISIBLE);
        mWebView.setBackgroundColor(0xFFFFFFFF);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links tapped inside the page load in this same web view instead of leaving the
                // app.
                view.loadUrl(url);
                return true;
            }

            // onPageFinished can fire again for later loads; this flag makes the banner appear
            // only on the first one.
            private boolean displayed = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (displayed == false) {
                    displayed = true;
                    displayBanner(banner);
                }
            }
        });
        // A null or empty URL skips loading, and since display happens only from onPageFinished,
        // nothing is shown for it.
        if (url != null && url.isEmpty() == false) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Display the popup
     *
     * @param banner the selected banner
     */
    private void displayBanner(Banner banner) {
        // Every type waits display_delay seconds before showing (0 or less shows at once), then
        // passes display_duration as the auto-close time; e.g. delay 2 and duration 5 show the
        // popup after 2000 ms and close it about 5 s later.
        if (banner.typologie.equalsIgnoreCase("publiredac")) {
            if (banner.display_delay > 0) {
                Log.e("POPUP", "displayBanner publiredac ");
                // new Handler() binds to the calling thread's looper, so this must run on a looper
                // thread such as the UI thread.
                new Handler().postDelayed(() -> {
                    displayPopup(banner.display_duration);
                }, banner.display_delay * 1000);
            } else {
                displayPopup(banner.display_duration);
            }
        } else if (banner.typologie.equalsIgnoreCase("interstitiel")) {
            Log.e("POPUP", "displayBanner interstitiel ");
            if (banner.display_delay > 0) {
                new Handler().postDelayed(() -> {
                    displayPopup(banner.display_duration);
                }, banner.display_delay * 1000);
            } else {
                displayPopup(banner.display_duration);
            }

        } else if (banner.typologie.equalsIgnoreCase("midi")) {
            Log.e("POPUP", "displayBanner midi ");
            // Measure specs of 0 are UNSPECIFIED, so the card takes its natural size before being
            // shown.
            mContainer.measure(0, 0);
            if (banner.display_delay > 0) {
                new Handler().postDelayed(() -> {
                    displayPopup(banner.display_duration);
                }, banner.display_delay * 1000);
            } else {
                displayPopup(banner.display_duration);
            }
        }
    }

    /**
     * Manage click on banner according to its typologie
     *
     * @param banner the clicked banner
     */
    public void navigation(Banner banner) {
        // For interstitiel and midi, path interne goes to the listener or selects the menu item
        // for lien, while webview or externe closes and opens lien; with no path, is_clique "O"
        // acts like interne. For publiredac a path is required, and is_clique must be "O" for any
        // action.
        if (banner != null) {
            // The click event is recorded even when no branch below acts on it.
            CRMManager.postEvent("clic_Offre");
            if ((banner.typologie != null && banner.typologie.equalsIgnoreCase("interstitiel")) || banner.typologie.equalsIgnoreCase("midi")) {
                if (banner.path != null) {
                    if (banner.path.equalsIgnoreCase("interne")) {
                        if (mBannerListener != null) {
                            mBannerListener.getBanner(banner);
                        } else {
                            if (mContext instanceof MainActivity) {
                                ((MainActivity) mContext).setSelectedItem(MenuItemKey.getItemValue(banner.lien));
                                close();
                            }
                        }
                    } else if ((banner.path.equalsIgnoreCase("webview") || banner.path.equalsIgnoreCase("externe")) && banner.lien != null) {
                        close();
                        displayWebviewPage(banner.lien);
                    }
                } else if (banner.is_clique != null && banner.is_clique.equalsIgnoreCase("O")) {
                    if (mBannerListener != null) {
                        mBannerListener.getBanner(banner);
                    } else {
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).setSelectedItem(MenuItemKey.getItemValue(banner.lien));
                            close();
                        }
                    }
                }
            } else if (banner.typologie != null && banner.typologie.equalsIgnoreCase("publiredac")) {
                if (banner.path != null) {
                    if (banner.path.equalsIgnoreCase("interne")) {
                        if (banner.is_clique != null && banner.is_clique.equalsIgnoreCase("O")) {
                            if (mBannerListener != null) {
                                mBannerListener.getBanner(banner);
                            } else {
                                if (mContext instanceof MainActivity) {
                                    ((MainActivity) mContext).setSelectedItem(MenuItemKey.getItemValue(banner.lien));
                                    close();
                                }
                            }
                        }
                    } else if (banner.path.equalsIgnoreCase("webview") || banner.path.equalsIgnoreCase("externe")) {
                        if (banner.is_clique != null && banner.is_clique.equalsIgnoreCase("O")) {
                            if (banner.lien != null) {
                                close();
                                displayWebviewPage(banner.lien);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds the secure-message notice from its own layout and shows the message subject; unlike
     * banners, it is neither delayed nor auto-closed.
     */
    public void displaySecureMessage(SecureMessage message) {
        Log.e("POPUP", "Popup displaySecureMessage");
        if (mContext != null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            customView = inflater.inflate(R.layout.view_popup_secure_message, null);
            TextView closeBtn = customView.findViewById(R.id.closeButton);
            TextView bodyMessage = customView.findViewById(R.id.bodyMessage);
            View popupArea = customView.findViewById(R.id.popup);
            closeBtn.setOnClickListener(v -> close());
            bodyMessage.setText(message.objet + "");
            // Tapping the body clears the overlay and, without a listener, opens the mail section
            // on this message through the main activity's static reference; close is not called,
            // so the item stays at the head of the queue.
            popupArea.setOnClickListener(v -> {
                if (rootLayout != null) {
                    rootLayout.removeAllViews();
                }
                if (mBannerListener == null) {
                    if (MainActivity.thisRef != null) {
                        MainActivity.thisRef.setIdMsg(message.idmsg);
                        MainActivity.thisRef.setSelectedItem(MenuItemKey.MAIL);
                    }
                }
            });
            width = Dim.getScreenWIdthSize(mContext);
            height = Dim.getScreenHeightSize(mContext);
            // Adds the view only while the queue has a head item, and does not clear the container
            // first.
            if (mQueue != null && mQueue.isEmpty() == false && mQueue.get(0) != null) {
                if (rootLayout != null) {
                    rootLayout.addView(customView);
                    slideDown(rootLayout);
                }
            }
        }
    }

    /**
     * Display the popup
     */
    private void displayPopup(int delay) {
        Log.e("POPUP", "Popup displaypopup");
        // The argument is the display duration in seconds; nothing is shown when the queue has
        // emptied, such as when items were closed while a delayed display was pending.
        if (mQueue != null && mQueue.isEmpty() == false) {
            if (rootLayout != null) {
                rootLayout.removeAllViews();
                rootLayout.addView(customView);
                slideDown(rootLayout);
            }
        }
        // A positive duration, in seconds, schedules an automatic close(). It only applies while
        // the same item is still at the head of the queue.
        if (delay > 0) {
            // Because the check compares references, if A is closed early and B is then showing,
            // A's timer finds B at the head and leaves it alone.
            final Object shownItem = mQueue != null && mQueue.isEmpty() == false ? mQueue.get(0) : null;
            new Handler().postDelayed(() -> {
                if (shownItem != null && mQueue != null && mQueue.isEmpty() == false && mQueue.get(0) == shownItem) {
                    close();
                }
            }, delay * 1000);
        }
    }

    /**
     * Animation to display the popup when adding it to the layout
     *
     * @param v the view to animate
     */
    public void slideDown(View v) {
        // Slides the view from one view-height above into place over 500 ms, keeping the end
        // state; if the container has no height yet, no movement is seen, and a call during a
        // running slide adds no animation.
        Log.e("POPUP", "Popup slideDown CALLED");
        if (isAnimationStarted == false) {
            TranslateAnimation animate = new TranslateAnimation(0, 0, -v.getHeight(), 0);
            animate.setDuration(500);
            animate.setFillAfter(true);
            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimationStarted = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimationStarted = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            v.startAnimation(animate);
        }
    }
}
