/*
 * Binds one list row that shows a title, a colored middle strip with an arrow, and an icon, and
 * opens the item's link in a web sheet when the row is tapped. The constructor looks up the child
 * views once and keeps the activity, which bind later uses to turn color and drawable resource ids
 * into values. Each bind call applies only the fields the item sets, treating null strings and -1
 * ids as unset. A recycled row therefore keeps whatever an earlier bind left on those views.
 * Remote images go through one Picasso instance kept in a static field.
 */
package fr.galsavio.fr.ui.fragments.Retirement.viewmodel;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.ui.fragments.Retirement.RetirementUtil;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemAdapter;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Light;
import fr.galsavio.fr.utils.Config;

public class ViewHolderRetirementItem extends RecyclerView.ViewHolder {

    public AppCompatActivity mContext;
    public ImageView mIcon;
    public AppCompatTextView mTitle;
    public BredAppCompatTextViewV5Light mArrowIcon;
    public LinearLayout backgroundMiddle;
    public View mView;

    /**
     * Static, so it outlives any single holder and is built with the context of whichever holder
     * first binds an item that has an image URL.
     */
    private static Picasso sPicasso;

    public ViewHolderRetirementItem(View view, AppCompatActivity context) {
        super(view);
        mIcon = view.findViewById(R.id.imageView);
        mTitle = view.findViewById(R.id.title);
        FrameLayout background = view.findViewById(R.id.background);
        mArrowIcon = view.findViewById(R.id.arrowIcon);
        backgroundMiddle = view.findViewById(R.id.backgroundMiddle);
        mView = view;
        mContext = context;
    }

    public void bind(RetirementItemAdapter item) {
        if (item != null) {
            if (item.title != null) {
                mTitle.setText(item.title);
                // A titleColor of -1 means no color was given, so the title keeps its layout
                // color.
                if (mContext != null && item.titleColor != -1) {
                    int titleColor = ContextCompat.getColor(mContext, item.titleColor);
                    mTitle.setTextColor(titleColor);
                }
            }

            // The middle strip and the arrow both get the same resolved color; with -1 both keep
            // their current background.
            if (mContext != null && item.backgroundColor != -1) {
                int backgroundColor = ContextCompat.getColor(mContext, item.backgroundColor);
                backgroundMiddle.setBackgroundColor(backgroundColor);
                mArrowIcon.setBackgroundColor(backgroundColor);
            }

            if (mIcon != null) {
                // A local drawable id is applied as the view background, while a URL image below
                // is loaded into the image content, so one row can show both.
                if (item.icon != -1) {
                    Drawable drawable = ContextCompat.getDrawable(mContext, item.icon);

                    if (drawable != null)
                        mIcon.setBackground(drawable);
                }
            }

            if (mIcon != null && item.urlImg != null) {
                if (sPicasso == null) {
                    Picasso.Builder builder = new Picasso.Builder(mContext);
                    // One Picasso instance is built on first use and shared by all rows, using the
                    // OkHttp client from the shared API client builder.
                    builder.downloader(new OkHttp3Downloader(BREDVolleyApiClient.createBuilderWithTrustManager().build()));
                    sPicasso = builder.build();
                }
                Picasso picasso = sPicasso;

                // Loading is asynchronous; Picasso ties the request to this ImageView, so a later
                // load on the same recycled view takes over from this one.
                picasso.load(item.urlImg).into(mIcon);
            }

            // The listener is replaced on every bind and reads item.link only when tapped, so a
            // row whose link is null stays clickable but does nothing.
            mView.setOnClickListener(v -> {
                if (item.link != null) {
                    RetirementUtil.bsdWeb(mContext, Config.retirementBaseUrl(item.link), item.title);
                }
            });
        }
    }
}
