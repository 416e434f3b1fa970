/*
 * Turns icon-font glyph strings into bitmap drawables. Each method lays out an offscreen
 * AppCompatTextView as a fixed square, draws it into its drawing cache and wraps a bitmap made
 * from that cache. getCategoIcon and getCategoIconSelected differ only in the FontManager font
 * they apply. makeAnimationSelector combines the two into a state drawable that shows the selected
 * glyph for checked, pressed, active, selected, activated or checkable states and the plain glyph
 * otherwise. fontAwesomeToDrawable draws a white glyph. getCategoIcon, getCategoIconSelected and
 * fontAwesomeToDrawable return null for a null context or activity.
 */
package fr.galsavio.fr.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimatedStateListDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.BREDActivity;

public class BREDIcon {

    static {
        int sizeIcon = App.bottomSizeIcon;
    }



    public static Drawable getCategoIcon(final Context pContext, String pText, int pTextColor,int sizeIcon,int ID) {
                if(pContext != null ) {
                    final AppCompatTextView appCompatTextView = new AppCompatTextView(pContext);
                    // An ID of -1 leaves the view's id unset.
                    if(ID != -1)
                        appCompatTextView.setId(ID);

                    appCompatTextView.setDrawingCacheEnabled(true);
                    // The view is measured and laid out before the text is set, so it has a fixed
                    // sizeIcon by sizeIcon frame. The text and gravity set later are drawn inside
                    // that frame when buildDrawingCache runs. For example, sizeIcon 30 gives a
                    // 30x30 bitmap.
                    appCompatTextView.measure(  View.MeasureSpec.makeMeasureSpec(sizeIcon, View.MeasureSpec.EXACTLY),  View.MeasureSpec.makeMeasureSpec(sizeIcon, View.MeasureSpec.EXACTLY));
                    appCompatTextView.layout(0, 0, sizeIcon, sizeIcon);

                    // Text size comes from an integer resource, in the default scaled-pixel unit
                    // of setTextSize, and does not depend on sizeIcon.
                    appCompatTextView.setTextSize(pContext.getResources().getInteger(R.integer.size_text_bottom_menu));

                    // -1 selects white explicitly. As an ARGB int, -1 is 0xFFFFFFFF, which is also
                    // opaque white.
                    if(pTextColor != -1) {
                        appCompatTextView.setTextColor(pTextColor);
                    } else {
                        appCompatTextView.setTextColor(Color.WHITE);
                    }
                    FontManager.setFontAwesomeV5proRegular(appCompatTextView, pContext);
                    appCompatTextView.setText(pText);

                    appCompatTextView.setGravity(Gravity.CENTER);
                    appCompatTextView.buildDrawingCache(true);
                    Bitmap img = Bitmap.createBitmap(appCompatTextView.getDrawingCache());
                    return new BitmapDrawable(pContext.getResources(), img);

            }
        return null;
    }

    public static Drawable makeSelector(Activity pActivity,String pText,int pTextColor,int sizeIcon){
        return makeAnimationSelector(pActivity,pText,pTextColor,sizeIcon,-1);
    }

    public static Drawable makeAnimationSelector(Activity pActivity,String pText,int pTextColor,int sizeIcon,final int viewID){


        // AnimatedStateListDrawable exists only from Lollipop on. Older versions get the selected
        // glyph alone, with no state switching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AnimatedStateListDrawable res = new AnimatedStateListDrawable();
            // The first entry whose states all match wins, so any of the six positive states picks
            // the selected glyph before the negative entries are checked. Each addState builds its
            // own bitmap, so every call builds twelve.
            res.addState(new int[]{android.R.attr.state_checked}, getCategoIconSelected(pActivity, pText, pTextColor, sizeIcon,viewID));
            res.addState(new int[]{android.R.attr.state_pressed}, getCategoIconSelected(pActivity, pText, pTextColor, sizeIcon,viewID));
            res.addState(new int[]{android.R.attr.state_active}, getCategoIconSelected(pActivity, pText, pTextColor, sizeIcon,viewID));
            res.addState(new int[]{android.R.attr.state_selected}, getCategoIconSelected(pActivity, pText, pTextColor, sizeIcon,viewID));
            res.addState(new int[]{android.R.attr.state_activated}, getCategoIconSelected(pActivity, pText, pTextColor, sizeIcon,viewID));
            res.addState(new int[]{android.R.attr.state_checkable}, getCategoIconSelected(pActivity, pText, pTextColor, sizeIcon,viewID));
            // A view with none of the six states matches a negative entry, such as not-checked,
            // and gets the plain glyph.
            res.addState(new int[]{-android.R.attr.state_checked}, getCategoIcon(pActivity, pText, pTextColor, sizeIcon,viewID));
            res.addState(new int[]{-android.R.attr.state_selected}, getCategoIcon(pActivity, pText, pTextColor, sizeIcon,viewID));
            res.addState(new int[]{-android.R.attr.state_activated}, getCategoIcon(pActivity, pText, pTextColor, sizeIcon,viewID));
            res.addState(new int[]{-android.R.attr.state_active}, getCategoIcon(pActivity, pText, pTextColor, sizeIcon,viewID));
            res.addState(new int[]{-android.R.attr.state_pressed}, getCategoIcon(pActivity, pText, pTextColor, sizeIcon,viewID));
            res.addState(new int[]{-android.R.attr.state_checkable}, getCategoIcon(pActivity, pText, pTextColor, sizeIcon,viewID));

            return res;
        } else {
            // viewID is not passed on here, so this path never applies an id.
            return getCategoIconSelected(pActivity, pText, pTextColor, sizeIcon);
        }
    }

    public static Drawable getCategoIconSelected(final Activity pActivity, String pText, int pTextColor,int sizeIcon) {
        return getCategoIconSelected(pActivity, pText, pTextColor, sizeIcon, -1);
    }

    public static Drawable getCategoIconSelected(final Activity pActivity, String pText, int pTextColor,int sizeIcon, final int viewID) {

        if(pActivity != null ) {
            final AppCompatTextView appCompatTextView= new AppCompatTextView (pActivity);
            if(viewID != -1)
                appCompatTextView.setId(viewID);
            appCompatTextView.setDrawingCacheEnabled(true);
            appCompatTextView.measure(  View.MeasureSpec.makeMeasureSpec(sizeIcon, View.MeasureSpec.EXACTLY),  View.MeasureSpec.makeMeasureSpec(sizeIcon, View.MeasureSpec.EXACTLY));
            appCompatTextView.layout(0, 0, sizeIcon, sizeIcon);

            appCompatTextView.setTextSize(pActivity.getResources().getInteger(R.integer.size_text_bottom_menu));
            if(pTextColor != -1) {
                appCompatTextView.setTextColor(pTextColor);
            } else {
                appCompatTextView.setTextColor(Color.WHITE);
            }
            // Only the font differs from getCategoIcon: setFontAwesomeV5Regular900 here instead of
            // setFontAwesomeV5proRegular.
            FontManager.setFontAwesomeV5Regular900(appCompatTextView, pActivity);
            appCompatTextView.setText(pText);

            appCompatTextView.setGravity(Gravity.CENTER);
            appCompatTextView.buildDrawingCache(true);
            Bitmap img = Bitmap.createBitmap(appCompatTextView.getDrawingCache());
            return new BitmapDrawable(pActivity.getResources(), img);
        }
        return null;
    }
 public static Drawable fontAwesomeToDrawable(BREDActivity pActivity, String pTypographie, int pSize, int pTextSize) {
        // Returns null unless the activity is non-null, reports isStillActive and is not
        // isStopping.
        if(pActivity != null && pActivity.isStillActive() && !pActivity.isStopping()) {
            final AppCompatTextView appCompatTextView= new AppCompatTextView (pActivity);
            appCompatTextView.setDrawingCacheEnabled(true);
            appCompatTextView.measure(  View.MeasureSpec.makeMeasureSpec(pSize, View.MeasureSpec.EXACTLY),  View.MeasureSpec.makeMeasureSpec(pSize, View.MeasureSpec.EXACTLY));
            appCompatTextView.layout(0, 0, pSize, pSize);
            // Unlike the category icons, the text size comes from pTextSize and the colour is
            // always white. pSize sets only the square frame: 48 gives a 48x48 bitmap.
            appCompatTextView.setTextSize(pTextSize);
            appCompatTextView.setTextColor(Color.WHITE);
            FontManager.setFontAwesomeLight(appCompatTextView, pActivity);
            appCompatTextView.setText( pTypographie);

            appCompatTextView.setGravity(Gravity.CENTER);
            appCompatTextView.buildDrawingCache(true);
            Bitmap img = Bitmap.createBitmap(appCompatTextView.getDrawingCache());
            return new BitmapDrawable(pActivity.getResources(), img);
        }
        return null;
    }

}
