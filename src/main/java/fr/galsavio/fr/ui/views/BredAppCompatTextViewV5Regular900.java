package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.utils.FontManager;

/**
 * AppCompat compatible text view using the FontAwesome V5 pro font in its 900 weight
 */
public class BredAppCompatTextViewV5Regular900 extends AppCompatTextView {

    /**
     * Only the layout constructor exists, so this view is meant to be inflated from XML. The font
     * is set on every construction.
     */
    public BredAppCompatTextViewV5Regular900(Context context, AttributeSet attr) {
        super(context, attr);
        FontManager.setFontAwesomeV5Regular900(this, context);
    }
}
