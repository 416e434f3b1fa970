/*
 * A centered, white LinearLayout that inflates view_no_content into itself in its only
 * constructor. setTitle writes to the title text view of that layout, so it relies on the
 * constructor having inflated it.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.galsavio.fr.R;

/**
 * Placeholder laid over an empty list, telling the user there is nothing to show.
 */
public class NoContentView extends LinearLayout {

    public NoContentView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        LinearLayout.inflate(getContext(), R.layout.view_no_content, this);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.titleTextView)).setText(title);
    }
}
