/*
 * Binds a server-status card: title colour, a base64 image, title, subtitle and a button that
 * sends the StatusServer back to the adapter's listener. Nothing happens for a null StatusServer.
 * Each optional field that is null leaves its view as it was.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.StatusServer;
import fr.galsavio.fr.ui.adapters.InfoAuthentAdapter;

public class VHBredStatusServer extends RecyclerView.ViewHolder
{
    private AppCompatTextView title;
    private AppCompatTextView subtitle;
    private ImageView  image;
    private AppCompatButton crmButton;
    private InfoAuthentAdapter.InfoServerInterface mListener;
    
    public VHBredStatusServer(final View itemView, final AppCompatActivity appCompatActivity, final InfoAuthentAdapter.InfoServerInterface mListener) {
        super(itemView);
        this.title = (AppCompatTextView)itemView.findViewById(R.id.title);
        this.subtitle = (AppCompatTextView)itemView.findViewById(R.id.subtitle);
        this.image = (ImageView)itemView.findViewById(R.id.img);
        this.crmButton = (AppCompatButton)itemView.findViewById(R.id.crmButton);
        this.mListener = mListener;
    }
    
    public void bind(final StatusServer statusServer) {
        if (statusServer != null) {
            // The colour is stored as hex digits without the hash, so "FF0000" becomes "#FF0000";
            // Color.parseColor throws IllegalArgumentException for text it cannot read, and a
            // missing colour gives black.
            int titleColor = Color.BLACK;
            if (statusServer.color != null) {
                titleColor = Color.parseColor("#" + statusServer.color);
            }
            this.title.setTextColor(titleColor);
            final String image64 = statusServer.image64;
            if (image64 != null) {
                // Data URI: the base64 payload follows the first comma
                final String[] parts = image64.split(",");
                // A string with no comma yields one part and sets no image; with several commas
                // only the text between the first and second is decoded.
                final String payload = parts.length > 1 ? parts[1] : null;
                if (payload != null) {
                    // Invalid base64 makes decode throw
                    // IllegalArgumentException.
                    final byte[] imageBytes = Base64.decode(payload, Base64.DEFAULT);
                    // decodeByteArray returns null for bytes that are not an image, and that null
                    // clears the ImageView.
                    this.image.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                }
            }
            final String title = statusServer.title;
            if (title != null) {
                this.title.setText(title);
            }
            final String libelle = statusServer.libelle;
            if (libelle != null) {
                this.subtitle.setText(libelle);
            }
            // The listener is read when tapped, so the button does nothing while no listener is
            // set.
            this.crmButton.setOnClickListener(v -> {
                final InfoAuthentAdapter.InfoServerInterface mListener = this.mListener;
                if (mListener != null) {
                    mListener.redirection(statusServer);
                }
            });
        }
    }
}
