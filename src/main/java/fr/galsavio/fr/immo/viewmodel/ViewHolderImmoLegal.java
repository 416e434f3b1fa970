/*
 * Shows a legal notice as HTML and wires one button to act on it. When the notice contains a phone
 * link the button opens the dialer with the extracted number, and otherwise it opens the extracted
 * link in a web sheet. The listener is replaced on each bind, so a recycled holder always acts on
 * its latest text.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.ImmoUtils;

public class ViewHolderImmoLegal extends RecyclerView.ViewHolder {

    public FragmentActivity mContext;
    public AppCompatButton mImmoButton;
    public AppCompatTextView mLegalMentionText;

    /**
     * Keeps the activity to start the dial intent and to host the web sheet.
     */
    public ViewHolderImmoLegal(View item, FragmentActivity context) {
        super(item);

        mContext = context;

        mImmoButton = item.findViewById(R.id.immoButton);
        mLegalMentionText = item.findViewById(R.id.legalMentionText);

    }

    /**
     * Handles two forms of legal text. Text containing "tel:", in any case, opens the dialer when
     * the button is tapped. Otherwise the extracted link opens in a web sheet when the button is
     * tapped.
     */
    public void bind(final String mentionLegal) {

        Log.e("ViewHolderImmoLegal", " ---> bind mentionLegal : " + mentionLegal);

        // A null notice changes nothing, so a recycled holder keeps the text and listener from its
        // previous bind.
        if(mentionLegal != null) {

            // The text is lowercased before the search, so "Tel:" or "TEL:" also select the dialer
            // branch.
            if(mentionLegal.toLowerCase().contains("tel:")) {

                Log.e("ViewHolderImmoLegal", " ---> cas1");

                final String phoneNumber = ImmoUtils.extractPhoneNumber(mentionLegal);

                mImmoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            // ACTION_DIAL only pre-fills the dialer and places no call. Any
                            // exception while starting it is shown as a toast.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                            mContext.startActivity(callIntent);
                        } catch (Exception error) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {

                Log.e("ViewHolderImmoLegal", " ---> cas 2");

                final String link = ImmoUtils.extractLinks(mentionLegal);

                mImmoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("ViewHolderImmoLegal", " ---> cas 3");
                        Log.e("bsdWeb", "bsdWeb ---> ViewHolderImmoLegal");
                        // When no link could be extracted, the tap does nothing.
                        if(link != null) {
                            ImmoUtils.bsdWeb(mContext, link, "Mentions légales");
                        }
                    }
                });
            }

            // In both branches the notice is rendered as HTML after the button is wired.
            mLegalMentionText.setText(Html.fromHtml(mentionLegal));

        }

    }
}
