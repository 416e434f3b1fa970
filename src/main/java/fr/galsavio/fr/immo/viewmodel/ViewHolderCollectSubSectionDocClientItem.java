/*
 * Row holder for one sub-section document: the title shows its label, and the subtitle lists
 * example names from its client documents and then its familleGed entries. The names are trimmed
 * and deduplicated in order of first appearance, then shown as "Exemple : A,B...".
 */
package fr.galsavio.fr.immo.viewmodel;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.model.ImmoCollectDocClient;
import fr.galsavio.fr.immo.model.ImmoCollectGed;
import fr.galsavio.fr.immo.model.ImmoCollectSubSectionDocClient;
import fr.galsavio.fr.ui.activities.BREDActivity;

import java.util.ArrayList;

public class ViewHolderCollectSubSectionDocClientItem extends RecyclerView.ViewHolder {

    public AppCompatTextView title;
    public AppCompatTextView subtitle;

    public ViewHolderCollectSubSectionDocClientItem(View v, Activity activity) {

        super(v);

        title = v.findViewById(R.id.title);
        subtitle = v.findViewById(R.id.subtitle);

        BREDActivity mActivity = (BREDActivity) activity;
    }

    public void bind(ImmoCollectSubSectionDocClient item) {

        if (item != null) {

            title.setText(item.libelle);

            // The subtitle is rewritten only when documentsClient is non-null; otherwise it keeps
            // the text it already had.
            if (item != null && item.documentsClient != null) {

                // Labels are trimmed before the contains check, so " Avis " and "Avis" collapse
                // into one entry.
                ArrayList<String> libellesDocClient = new ArrayList<>();

                for (ImmoCollectDocClient docClient : item.documentsClient) {

                    if (!libellesDocClient.contains(docClient.libelle.trim())) {
                        libellesDocClient.add(docClient.libelle.trim());
                    }
                }

                // familleGed labels follow the client labels and add only names not yet listed;
                // e.g. client labels " Avis " and "Avis" with family "Bulletin" give "Exemple :
                // Avis,Bulletin...".
                for (ImmoCollectGed ged : item.familleGed) {

                    if (!libellesDocClient.contains(ged.libelle.trim())) {
                        libellesDocClient.add(ged.libelle.trim());
                    }
                }

                String exemples = "";

                for (String exemple : libellesDocClient) {
                    exemples += exemple + ",";
                }

                // Drops the trailing comma; e.g. "A,B," becomes "A,B". With no labels the string
                // is empty and is left as is.
                exemples = exemples.isEmpty() ? exemples : exemples.substring(0, exemples.length() - 1);

                subtitle.setText("Exemple : " + exemples + "...");
            }
        }
    }
}
