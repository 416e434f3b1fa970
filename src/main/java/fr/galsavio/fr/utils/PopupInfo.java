/*
 * Builds a white vertical panel with a bold title and a text. show adds it to the container, and
 * dismiss removes it, either on a tap or after a delay posted on the main thread. The menu-key
 * constructor replaces the tap listener so that a tap also selects that menu entry in
 * MainActivity.
 */
package fr.galsavio.fr.utils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;

/**
 * Information banner laid over the top of a screen's container for a few seconds. The one built
 * with a menu key opens that menu entry when tapped.
 */
public class PopupInfo {

    private final ViewGroup mContainer;
    private final LinearLayout mView;
    private final TextView mTitle;
    private final TextView mText;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public PopupInfo(BREDActivity activity, ViewGroup container) {
        mContainer = container;
        int padding = Dim.dpToPx(activity, 16);
        mView = new LinearLayout(activity);
        mView.setOrientation(LinearLayout.VERTICAL);
        mView.setBackgroundColor(Color.WHITE);
        mView.setElevation(Dim.dpToPx(activity, 6));
        mView.setPadding(padding, padding, padding, padding);
        mTitle = new TextView(activity);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mText = new TextView(activity);
        mView.addView(mTitle);
        mView.addView(mText);
        mView.setOnClickListener(v -> dismiss());
    }

    public PopupInfo(MainActivity activity, String title, String text, MenuItemKey menuItemKey, ViewGroup container) {
        this(activity, container);
        setTitle(title);
        setText(text);
        // Replaces the dismiss-only listener set by the first constructor.
        mView.setOnClickListener(v -> {
            dismiss();
            activity.setSelectedItem(menuItemKey);
        });
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setText(String text) {
        mText.setText(text);
    }

    /**
     * @param seconds how long it stays; 0 or less keeps it until dismissed
     */
    public void show(int seconds) {
        // Does nothing without a container or while the panel is already attached, so a second
        // show never adds it twice.
        if (mContainer == null || mView.getParent() != null) return;
        if (mContainer instanceof FrameLayout) {
            // In a FrameLayout the panel overlays the content at the top; in any other container
            // it is inserted as the first child, above the content.
            mContainer.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        } else {
            mContainer.addView(mView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // For example, 5 seconds posts dismiss after 5000 ms.
        if (seconds > 0) mHandler.postDelayed(this::dismiss, seconds * 1000L);
    }

    public void dismiss() {
        // Cancels a pending timed dismiss, so it cannot fire after a later show.
        mHandler.removeCallbacksAndMessages(null);
        if (mView.getParent() != null) ((ViewGroup) mView.getParent()).removeView(mView);
    }
}
