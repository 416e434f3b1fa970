/*
 * Binds a text-only list row with a title, a subtitle and a colored strip, and opens the row's
 * link in a full-height bottom sheet that holds a WebView. bind works like the image row: null
 * strings and -1 color ids leave the views as they were. The static bsdWeb method inflates the
 * sheet layout, sets the sheet title, configures the WebView, loads the URL and shows the dialog.
 * It needs only a Context, so callers outside this holder can use it too.
 */
package fr.galsavio.fr.ui.fragments.Retirement.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemAdapter;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Light;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.CustomWebViewClient;

public class ViewHolderRetirementNoImageItem extends RecyclerView.ViewHolder {

    public Activity mContext;
    public AppCompatTextView mTitle;
    public AppCompatTextView mSubtitle;
    public BredAppCompatTextViewV5Light mArrowIcon;
    public LinearLayout backgroundMiddle;
    public View mView;

    public ViewHolderRetirementNoImageItem(View view, Activity context) {
        super(view);
        mTitle = view.findViewById(R.id.title);
        RelativeLayout itemBackground = view.findViewById(R.id.itemBackground);
        mSubtitle = view.findViewById(R.id.subtitle);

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
                if (mContext != null && item.titleColor != -1) {
                    int titleColor = ContextCompat.getColor(mContext, item.titleColor);
                    mTitle.setTextColor(titleColor);
                }
            }

            if (item.subTitle != null) {
                mSubtitle.setText(item.subTitle);
                // A subTitleColor of -1 means no color was given, so the subtitle keeps its layout
                // color.
                if (mContext != null && item.subTitleColor != -1) {
                    int subTitleColor = ContextCompat.getColor(mContext, item.subTitleColor);
                    mSubtitle.setTextColor(subTitleColor);
                }
            }


            if (mContext != null && item.backgroundColor != -1) {
                int backgroundColor = ContextCompat.getColor(mContext, item.backgroundColor);
                backgroundMiddle.setBackgroundColor(backgroundColor);
                mArrowIcon.setBackgroundColor(backgroundColor);
            }

            // The link is read only when the row is tapped; if it is null the tap does nothing,
            // even though the listener is set.
            mView.setOnClickListener(v -> {
                if (item.link != null) {
                    ViewHolderRetirementNoImageItem.bsdWeb(mContext, Config.retirementBaseUrl(item.link), item.title);
                }
            });
        }
    }

    /**
     * link is loaded exactly as passed; when homeTile is non-null it replaces the sheet's title
     * text, otherwise the layout's own title text stays.
     */
    public static void bsdWeb(Context context, String link, String homeTile) {
        Log.e("Retirement", "BSDWEB link : " + link);
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(context);

        // The sheet is expanded each time it is shown, and dragging is turned off below, so it
        // cannot be swiped to a half or hidden state. It closes through the close button or a tap
        // outside.
        mBottomSheetDialog.setOnShowListener(dialog -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            BottomSheetBehavior bottomSheetBehavior = bottomSheetDialog.getBehavior();
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        mBottomSheetDialog.getBehavior().setDraggable(false);

        View sheetView = View.inflate(context, R.layout.retirement_bottom_dialog_webview, null);
        mBottomSheetDialog.setContentView(sheetView);
        // The parent of the inflated content is the sheet container that BottomSheetDialog
        // creates, and it exists only after setContentView. Making it transparent lets the
        // layout's own background show.
        View bottomSheet = (View) sheetView.getParent();
        bottomSheet.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        mBottomSheetDialog.setCanceledOnTouchOutside(true);

        // findViewById on the dialog finds these views only because setContentView has already
        // attached the layout.
        WebView myWebView = mBottomSheetDialog.findViewById(R.id.webview);

        if (homeTile != null) {
            AppCompatTextView titleBSD = mBottomSheetDialog.findViewById(R.id.title);
            titleBSD.setText(homeTile);
        }

        // DOM storage and JavaScript are turned on for the loaded page, and file access is turned
        // off.
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setAllowFileAccess(false);

        // The client is set before loadUrl, so the first load already goes through it.
        myWebView.setWebViewClient(new CustomWebViewClient.WBClient());

        myWebView.loadUrl(link);

        BredAppCompatButtonV5 cancel = mBottomSheetDialog.findViewById(R.id.closeButton);
        cancel.setOnClickListener(clickedView -> {
            mBottomSheetDialog.cancel();
        });

        // show comes last, so the show listener expands a sheet whose content, title and page load
        // are already in place.
        mBottomSheetDialog.show();
    }
}
