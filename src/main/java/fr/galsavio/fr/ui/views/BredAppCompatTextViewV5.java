package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.utils.FontManager;

/**
 * AppCompat compatible text view using the FontAwesome V5 font
 */

public class BredAppCompatTextViewV5 extends AppCompatTextView {

    /**
     * Only the layout constructor exists, so this text view can be created from XML only.
     */
    public BredAppCompatTextViewV5(Context context, AttributeSet attr) {
        super(context, attr);
        FontManager.setFontAwesomeV5(this, context);
    }
}
