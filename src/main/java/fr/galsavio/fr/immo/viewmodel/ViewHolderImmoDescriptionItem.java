/*
 * Renders one partner-description entry in a list: bind sets the heading and, for "section"
 * entries, createSection rebuilds the holder's container with one inflated row per description
 * item. Each row shows an icon, a title and a text, or, for items typed "url", only a button.
 * Clicking that button opens the new-mail screen, the phone dialer or a web page, depending on the
 * item's text. Icons come from ImmoManager's shared icon map when it has entries, else from a
 * bitmap cached on the item, else from an asynchronous download that fills that cache. Offers
 * attached to an item add a heading row for each offer and one check row for each included
 * feature.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMImmoManager;
import fr.galsavio.fr.immo.ImmoManager;
import fr.galsavio.fr.immo.ImmoUtils;
import fr.galsavio.fr.immo.model.ImmoOffer;
import fr.galsavio.fr.immo.model.ImmoOfferFeature;
import fr.galsavio.fr.immo.model.ImmoOfferTopic;
import fr.galsavio.fr.immo.model.ImmoPartnerDescription;
import fr.galsavio.fr.immo.model.ImmoPartnerDescriptionItem;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.utils.Dim;

/**
 * mServiceCode is passed to CRMImmoManager.postImmoTag when a phone link in one of this holder's
 * rows is clicked.
 */
public class ViewHolderImmoDescriptionItem extends RecyclerView.ViewHolder {

    public String mServiceCode;
    public AppCompatActivity mActivity;
    public LinearLayout mContainer;
    public AppCompatTextView mTitle;

    public ViewHolderImmoDescriptionItem(View v, Activity a, String serviceCode) {
        super(v);
        mContainer = v.findViewById(R.id.containerDescriptionItem);
        mTitle = v.findViewById(R.id.titleDescription);
        // The cast requires the passed Activity to be a BREDActivity; any other Activity throws
        // ClassCastException here.
        mActivity = (BREDActivity) a;
        mServiceCode = serviceCode;
    }

    public static CountDownTimer countDownTimer;

    /**
     * Entries with a null type, or with "slider" or any other type, get only their title set;
     * their container keeps whatever rows it already holds.
     */
    public void bind(ImmoPartnerDescription description) {
        String descriptionType = description.type;
        mTitle.setText(description.title);
        if (descriptionType != null) {
            switch(descriptionType) {
                case "section":
                    createSection(description);
                    break;
                case "slider":
                    break;
            }
        }
    }

    public void createSection(ImmoPartnerDescription description) {
        if (description.descriptions != null) {
            // Clearing first stops rows from a previous bind of this recycled holder from piling
            // up; when descriptions is null, the old rows stay.
            mContainer.removeAllViews();
            for(final ImmoPartnerDescriptionItem item : description.descriptions) {

                // Each row is inflated fresh, so the GONE visibilities set below never carry over
                // to another item.
                View convertView = View.inflate(mActivity, R.layout.immo_section_item, null);
                final ImageView imageSection = convertView.findViewById(R.id.imageSection);
                AppCompatTextView titleSection = convertView.findViewById(R.id.titleSection);
                AppCompatTextView textSection = convertView.findViewById(R.id.textSection);
                AppCompatButton buttonSection = convertView.findViewById(R.id.buttonSection);
                final LinearLayout container = convertView.findViewById(R.id.container);
                container.removeAllViews();

                // Icons are shown only for non-url items that have an image URL; url items become
                // buttons with no icon.
                if(item.urlImg!= null && !item.type.equalsIgnoreCase("url")){
                    // When the shared icon map is null or empty, the code falls back to the bitmap
                    // cached on the item, then to a download.
                    if(ImmoManager.getImmoIcons() == null || ImmoManager.getImmoIcons().isEmpty()) {
                        Log.e("BITMAP_DEBUG", "--> createSection ImmoManager.getImmoIcons() ==> null");
                        if(item.iconBitmap != null){
                            Log.e("BITMAP_DEBUG", "--> createSection item.iconBitmap != null");
                            imageSection.setImageBitmap(item.iconBitmap);
                            // The view height is derived from the bitmap's height through
                            // Dim.dpToPx, so the row grows with the icon; requestLayout makes the
                            // new height take effect.
                            imageSection.getLayoutParams().height = Dim.dpToPx(mActivity, item.iconBitmap.getHeight());
                            imageSection.requestLayout();
                            imageSection.invalidate();
                        } else {
                            Log.e("BITMAP_DEBUG", "--> createSection DL img avec PICASSO");
                            // The callback captures this row's ImageView and the item; storing the
                            // bitmap on the item lets a later bind take the cached branch above
                            // without downloading again. A failure leaves the image view empty but
                            // still visible.
                            ImmoManager.getIcon(item.urlImg, new Callback<Bitmap>() {
                                @Override
                                public void success(final Bitmap iconBitmap) {
                                    if(iconBitmap != null){
                                        Log.e("BITMAP_DEBUG", "--> createSection DL img avec PICASSO Done");
                                        item.iconBitmap = iconBitmap;
                                        if(iconBitmap != null){
                                            Log.e("BITMAP_DEBUG", "--> createSection image setted");
                                            imageSection.setImageBitmap(iconBitmap);
                                            imageSection.getLayoutParams().height = Dim.dpToPx(mActivity, iconBitmap.getHeight());
                                            imageSection.invalidate();
                                            imageSection.requestLayout();
                                        }
                                    }
                                }

                                @Override
                                public void failure(BREDError bredError) {

                                }
                            });

                        }
                    } else {
                        Log.e("BITMAP_DEBUG", "--> createSection ImmoManager.getImmoIcons() pas null");
                        // Icons in the shared map are keyed by image URL; a missing key leaves the
                        // view visible with no bitmap.
                        Bitmap b = ImmoManager.getImmoIcons().get(item.urlImg);
                        if(b != null){
                            Log.e("BITMAP_DEBUG", "--> createSection bitmap pas null");
                            imageSection.setImageBitmap(b);
                            imageSection.getLayoutParams().height = Dim.dpToPx(mActivity, b.getHeight());
                            imageSection.requestLayout();
                            imageSection.invalidate();
                        } else {
                            Log.e("BITMAP_DEBUG", "--> createSection bitmap null");
                        }
                    }
                    imageSection.setVisibility(View.VISIBLE);
                } else {
                    imageSection.setVisibility(View.GONE);
                }

                // The title view is hidden for url items because their title is shown on the
                // button instead.
                if(item.title != null && !item.type.equalsIgnoreCase("url")){
                    titleSection.setText(item.title);
                } else {
                    titleSection.setVisibility(View.GONE);
                }


                // Empty text hides the text view in the same way as null text.
                if(item.text != null && !item.text.isEmpty() && !item.type.equalsIgnoreCase("url")){
                    textSection.setText(item.text);
                } else {
                    textSection.setVisibility(View.GONE);
                }

                // For url items, item.text holds the link target rather than display text.
                if(item.type.equalsIgnoreCase("url")) {
                    buttonSection.setVisibility(View.VISIBLE);
                    buttonSection.setText(item.title);
                    buttonSection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The checks run in order, so a text containing "mailbox/nouveau"
                            // opens the new-mail screen even if it also contains "tel:"; nothing
                            // happens when MainActivity.thisRef is null.
                            if(item.text.contains("mailbox/nouveau")){
                                if(MainActivity.thisRef != null){
                                    MainActivity.thisRef.setSelectedItem(MenuItemKey.MAIL_NEW);
                                }
                            } else if(item.text.toLowerCase().contains("tel:") ){
                                // The call is tagged before dialing, so it is recorded even if the
                                // dialer then fails to start.
                                CRMImmoManager.postImmoTag(0, mServiceCode);
                                String phone = ImmoUtils.extractPhoneNumber(item.text);
                                try{
                                    String uri = "tel:" + phone ;
                                    // ACTION_DIAL opens the dialer with the number filled in
                                    // rather than placing the call; any exception while starting
                                    // it shows the call_phone_failed toast.
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                    mActivity.startActivity(intent);
                                } catch (Exception e){
                                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Log.e("bsdWeb","bsdWeb ---> ViewHolderImmoDescriptionItem 1");
                                // Any other link is handed to ImmoUtils.bsdWeb together with the
                                // entry's title.
                                ImmoUtils.bsdWeb(mActivity, item.text,description.title);
                            }
                        }
                    });
                }

                // Example: an offer with two topics holding three features, two of them included,
                // adds one heading row and two check rows to this row's inner container.
                if(item.offers != null){
                    for(ImmoOffer offer : item.offers){
                        View sectionCenterTitle = View.inflate(mActivity, R.layout.immo_section_center_title_item, null);
                        AppCompatTextView titleCenter = sectionCenterTitle.findViewById(R.id.titleCenter);
                        titleCenter.setText(offer.label);
                        container.addView(sectionCenterTitle);
                        if (offer.topics != null) {
                            for (ImmoOfferTopic topic : offer.topics) {
                                if (topic.features != null) {
                                    for (ImmoOfferFeature feature : topic.features) {
                                        if(feature.included){
                                            View sectionCheckItem = View.inflate(mActivity, R.layout.immo_section_check_item, null);
                                            AppCompatTextView titleResult = sectionCheckItem.findViewById(R.id.textSection);
                                            titleResult.setText(feature.label);
                                            container.addView(sectionCheckItem);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The row is added only after its inner container is filled, which keeps the rows
                // in mContainer in item order.
                mContainer.addView(convertView);
            }
        }
    }
}
