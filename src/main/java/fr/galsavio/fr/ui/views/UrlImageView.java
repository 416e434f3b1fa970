package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Picasso;

import java.net.URL;

/**
 * Image view that loads its picture from an address (product thumbnails, biller logos).
 */
public class UrlImageView extends AppCompatImageView {

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Built from the view's context: Picasso.get() needs its start-up provider, which not every runtime runs. */
    private static Picasso picasso;

    public void setImageURL(URL url) {
        // Built once, on the first call, from the application context, so the shared instance
        // never holds this view's activity.
        if (picasso == null) {
            picasso = new Picasso.Builder(getContext().getApplicationContext()).build();
        }
        // Picasso delivers the picture to this view when it loads, on the main thread.
        picasso.load(url.toString()).into(this);
    }
}
