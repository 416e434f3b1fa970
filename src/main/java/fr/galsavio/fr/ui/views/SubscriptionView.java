/*
 * Shows one page of a paged subscription presentation: it inflates its layout, and setValues fills
 * the title, subtitle, icon and an HTML body shown in a WebView, and styles up to four page dots
 * with the current one highlighted. It is built only from code, as its only constructor takes a
 * Context alone.
 */
package fr.galsavio.fr.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.galsavio.fr.R;

public class SubscriptionView extends LinearLayout{

    private ImageView iconImageView;

    private ImageView firstDotImageView;
    private ImageView secondDotImageView;
    private ImageView thirdDotImageView;
    private ImageView fourthDotImageView;

    private TextView titleTextView;
    private TextView subtitleTextView;

    private WebView contentWebView;

    public SubscriptionView(Context context) {
        super(context);

        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_subscription, this);

        titleTextView = (TextView) findViewById(R.id.titleTextView);

        firstDotImageView = (ImageView) findViewById(R.id.firstDotImageView);
        secondDotImageView = (ImageView) findViewById(R.id.secondDotImageView);
        thirdDotImageView = (ImageView) findViewById(R.id.thirdDotImageView);
        fourthDotImageView = (ImageView) findViewById(R.id.fourthDotImageView);

        subtitleTextView = (TextView) findViewById(R.id.subtitleTextView);

        iconImageView = (ImageView) findViewById(R.id.iconImageView);

        contentWebView = (WebView) findViewById(R.id.contentWebView);
    }

    /**
     * The lint check is suppressed because setBackground is only reached behind the runtime SDK
     * check below.
     */
    @SuppressLint("NewApi")
    public void setValues(final String title, final String subtitle, final int selectedPage, final int nbPage, final int iconDrawable, final String htmlContent){
        // Two rounded drawables with a 10 px corner radius; the one normal instance is shared by
        // all four dots.
        final GradientDrawable selectedDrawable = new GradientDrawable();
        selectedDrawable.setCornerRadius(10);
        selectedDrawable.setColor(getResources().getColor(R.color.subscription_selected_page_dot));

        final GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setCornerRadius(10);
        normalDrawable.setColor(getResources().getColor(R.color.subscription_page_dot));

        // Each case hides one dot: 3 hides the fourth, 2 the third, 1 the second; 4 or any other
        // count changes no visibility.
        switch (nbPage){
            case 4:
                break;
            case 3:
                fourthDotImageView.setVisibility(View.GONE);
                break;
            case 2:
                thirdDotImageView.setVisibility(View.GONE);
                break;
            case 1:
                secondDotImageView.setVisibility(View.GONE);
                break;
        }

        // Before Jelly Bean only setBackgroundDrawable exists; both branches do the same thing:
        // every dot normal, then the one at selectedPage highlighted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            firstDotImageView.setBackgroundDrawable(normalDrawable);
            secondDotImageView.setBackgroundDrawable(normalDrawable);
            thirdDotImageView.setBackgroundDrawable(normalDrawable);
            fourthDotImageView.setBackgroundDrawable(normalDrawable);

            // A selectedPage outside 0 to 3 leaves every dot normal.
            switch (selectedPage){
                case 0:
                    firstDotImageView.setBackgroundDrawable(selectedDrawable);

                    break;
                case 1:
                    secondDotImageView.setBackgroundDrawable(selectedDrawable);

                    break;
                case 2:
                    thirdDotImageView.setBackgroundDrawable(selectedDrawable);

                    break;
                case 3:
                    fourthDotImageView.setBackgroundDrawable(selectedDrawable);

                    break;
            }
        } else {
            firstDotImageView.setBackground(normalDrawable);
            secondDotImageView.setBackground(normalDrawable);
            thirdDotImageView.setBackground(normalDrawable);
            fourthDotImageView.setBackground(normalDrawable);

            switch (selectedPage){
                case 0:
                    firstDotImageView.setBackground(selectedDrawable);

                    break;
                case 1:
                    secondDotImageView.setBackground(selectedDrawable);

                    break;
                case 2:
                    thirdDotImageView.setBackground(selectedDrawable);

                    break;
                case 3:
                    fourthDotImageView.setBackground(selectedDrawable);

                    break;
            }
        }

        titleTextView.setText(title);

        subtitleTextView.setText(subtitle);

        iconImageView.setImageResource(iconDrawable);

        // The HTML string is loaded directly as UTF-8 text/html with a base URL given, rather than
        // fetched from an address.
        contentWebView.loadDataWithBaseURL("fake://not/needed", htmlContent, "text/html", "utf-8", "");
    }
}
