package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.utils.FontManager;

/**
 * AppCompat compatible text view using the FontAwesome V5 regular 400 font
 */

public class BredAppCompatTextViewLight extends AppCompatTextView {

    /**
     * Only the layout constructor exists, so this text view can be created from XML only.
     */
    public BredAppCompatTextViewLight(Context context, AttributeSet attr) {
        super(context, attr);
        FontManager.setFontAwesomeV5Regular400(this, context);
    }
}
