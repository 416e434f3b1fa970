/*
 * Text view that, when inflated from a layout with attributes, applies to itself the font set by
 * FontManager.setFontAwesome.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.utils.FontManager;

/**
 * AppCompat compatible text view using the FontAwesome font
 */

public class BredAppCompatTextView extends AppCompatTextView {

    public BredAppCompatTextView(Context context, AttributeSet attr) {
        super(context, attr);
        FontManager.setFontAwesome(this, context);
    }
}
