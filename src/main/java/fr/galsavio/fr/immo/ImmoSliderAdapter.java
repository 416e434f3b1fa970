/*
 * Feeds a horizontal-style slider with items that each show a text and an icon. The constructor
 * copies the given items, and the list is not changed after that. Binding picks the icon from the
 * first source that applies: ImmoManager's shared icon map keyed by the item's image URL, then a
 * bitmap already stored on the item, then a download through one Picasso instance shared by every
 * holder. Whichever bitmap is shown, the image view's height is set from the bitmap's pixel
 * height, passed through Dim.dpToPx as a dp value.
 */
package fr.galsavio.fr.immo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.immo.model.ImmoPartnerDescriptionItem;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.utils.Dim;

import java.util.ArrayList;

public class ImmoSliderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor copies the caller's items into this list, so later changes to the caller's
     * list do not reach the adapter.
     */
    private ArrayList<ImmoPartnerDescriptionItem> mData = new ArrayList<ImmoPartnerDescriptionItem>();
    public AppCompatActivity mContext;

    // Provide a suitable constructor (depends on the kind of dataset)
    public ImmoSliderAdapter(Activity activity, ArrayList<ImmoPartnerDescriptionItem> data) {
        // The activity must be a BREDActivity; any other Activity makes this cast throw
        // ClassCastException.
        mContext = (BREDActivity) activity;
        if (data != null) {
            mData.clear();
            mData.addAll(data);
            // At construction no observer is attached yet, so this notification reaches nothing.
            notifyDataSetChanged();
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // The holder receives the adapter but does not keep it.
        return new ViewHolderImmoSliderItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_slider_viewpager_item, parent, false), mContext, this);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = mData.get(position);
        // The cast runs for every holder, since onCreateViewHolder builds only this type.
        ViewHolderImmoSliderItem viewHolderItem = (ViewHolderImmoSliderItem) holder;
        if (item instanceof ImmoPartnerDescriptionItem) {
            viewHolderItem.bind((ImmoPartnerDescriptionItem) item);
        }
    }
    @Override
    public long getItemId(int position) {
        // The ids are positions shifted by 10, so position 0 gives id 10; each position still gets
        // its own id.
        return position + 10;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position has its own view type, so a recycled holder is only reused for the same
        // position; position 3, for example, gets type 13.
        return position + 10; //will get value from position 10 to infinity;
    }

    public static class ViewHolderImmoSliderItem extends RecyclerView.ViewHolder {
        public AppCompatTextView mTitle;
        public ImageView mIcon;
        public AppCompatActivity mActivity;
        /**
         * Static, so one instance serves every holder and adapter; it is built lazily the first
         * time an item needs a download.
         */
        private static Picasso sPicasso;
        /**
         * Picasso keeps only a weak reference to a Target, so the holder holds this strong one to
         * keep the callback alive until the load finishes.
         */
        private Target mIconTarget;

        public ViewHolderImmoSliderItem(View view, Activity activity, ImmoSliderAdapter adapter) {
            super(view);
            mTitle = view.findViewById(R.id.titleSection);
            mIcon = view.findViewById(R.id.imageSection);
            mActivity = (BREDActivity) activity;
        }

        public void bind(final ImmoPartnerDescriptionItem immoIcon) {
            // A null text leaves whatever the title view already shows.
            if (immoIcon.text != null) {
                mTitle.setText(immoIcon.text);
            }

            // A non-empty shared map takes precedence: on a miss it only logs and leaves the icon
            // as it is, without trying the item's bitmap or a download.
            if (ImmoManager.getImmoIcons() != null && !ImmoManager.getImmoIcons().isEmpty()) {
                Log.e("BITMAP_DEBUG", "--> createSlider ImmoManager.getImmoIcons() pas null");
                Bitmap iconBitmap = ImmoManager.getImmoIcons().get(immoIcon.urlImg);
                if (iconBitmap != null) {
                    Log.e("BITMAP_DEBUG", "--> createSlider bitmap pas null");
                    mIcon.setImageBitmap(iconBitmap);
                    ViewGroup.LayoutParams params = mIcon.getLayoutParams();
                    params.height = Dim.dpToPx(mActivity, iconBitmap.getHeight());
                    // Changing a field of the existing layout params does not trigger a new
                    // layout, so one is requested explicitly.
                    mIcon.requestLayout();
                    mIcon.invalidate();
                } else {
                    Log.e("BITMAP_DEBUG", "--> createSlider bitmap --> null");
                }
            } else {
                Log.e("BITMAP_DEBUG", "--> createSlider ImmoManager.getImmoIcons()==> null");
                if (immoIcon != null && immoIcon.iconBitmap != null) {
                    Log.e("BITMAP_DEBUG", "createSlider iconBitmap pas null");
                    mIcon.setImageBitmap(immoIcon.iconBitmap);
                    ViewGroup.LayoutParams params = mIcon.getLayoutParams();
                    params.height = Dim.dpToPx(mActivity, immoIcon.iconBitmap.getHeight());
                    mIcon.requestLayout();
                    mIcon.invalidate();
                } else {
                    Log.e("BITMAP_DEBUG", "--> createSlider DL img avec PICASSO");
                    // A single shared Picasso instance, using an OkHttp client built from
                    // createBuilderWithTrustManager, is created on the first bind that reaches this
                    // branch.
                    if (sPicasso == null) {
                        // The application context keeps the long-lived static instance from
                        // holding on to an activity.
                        Picasso.Builder builder = new Picasso.Builder(mActivity.getApplicationContext());
                        builder.downloader(new OkHttp3Downloader(BREDVolleyApiClient.createBuilderWithTrustManager().build()));
                        sPicasso = builder.build();
                    }
                    RequestCreator requestCreator = sPicasso.load(immoIcon.urlImg);
                    requestCreator.placeholder(R.drawable.logo);
                    mIconTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap iconBitmap, Picasso.LoadedFrom from) {
                            // Storing the bitmap on the item lets a later bind of the same item
                            // use the item-bitmap branch instead of downloading, provided the
                            // shared map is still empty.
                            immoIcon.iconBitmap = iconBitmap;
                            Log.e("BITMAP_DEBUG", "--> createSlider DL img avec PICASSO Done");
                            if (iconBitmap != null) {
                                Log.e("BITMAP_DEBUG", "--> createSlider image setted");
                                mIcon.setImageBitmap(iconBitmap);
                                ViewGroup.LayoutParams params = mIcon.getLayoutParams();
                                params.height = Dim.dpToPx(mActivity, iconBitmap.getHeight());
                                mIcon.requestLayout();
                                mIcon.invalidate();
                            }
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    };
                    // Starts the asynchronous load; Picasso delivers onBitmapLoaded on the main
                    // thread.
                    requestCreator.into(mIconTarget);
                }
            }
        }
    }
}
