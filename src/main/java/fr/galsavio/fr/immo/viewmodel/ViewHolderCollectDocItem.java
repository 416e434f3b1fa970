/*
 * Shows one collect document category as a row with its label and a "Documents fournis :
 * provided/total" count, found by walking every document of every subsection. Tapping the row
 * opens ImmoCollectSubSectionsFragment with that category, the full document list given to the
 * constructor and the loan passed to bind. The click listener is installed by bind, so only a bind
 * with a non-null item makes the row tappable.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.ImmoCollectSubSectionsFragment;
import fr.galsavio.fr.immo.model.ImmoCollect;
import fr.galsavio.fr.immo.model.ImmoCollectDoc;
import fr.galsavio.fr.immo.model.ImmoCollectDocClient;
import fr.galsavio.fr.immo.model.ImmoCollectSubSection;
import fr.galsavio.fr.immo.model.ImmoCollectSubSectionDocClient;
import fr.galsavio.fr.ui.activities.BREDActivity;

import java.util.ArrayList;

public class ViewHolderCollectDocItem extends RecyclerView.ViewHolder {

    public AppCompatTextView description;
    public AppCompatTextView subDescription;
    public AppCompatActivity mActivity;
    public View mView;

    private ArrayList<ImmoCollectDoc> mImmoCollectDocs;

    public ViewHolderCollectDocItem(View v, Activity activity, ArrayList<ImmoCollectDoc> immoCollectDocs) {

        super(v);

        description = v.findViewById(R.id.description);
        subDescription = v.findViewById(R.id.subDescription);

        // The cast requires a BREDActivity host; any other activity throws ClassCastException
        // here.
        mActivity = (BREDActivity) activity;

        mImmoCollectDocs = immoCollectDocs;

        mView = v;
    }

    public void bind(ImmoCollectDoc item, ImmoCollect pret) {

        if (item != null) {

            description.setText(item.libelle);
            String subDescriptionText = "Documents fournis : #2/#1";

            int total = 0;
            int enCours = 0;

            if (item.subSections != null) {
                for (ImmoCollectSubSection subSection : item.subSections) {
                    if (subSection.documents != null && !subSection.documents.isEmpty()) {
                        for (ImmoCollectSubSectionDocClient doc : subSection.documents) {
                            total++;
                            // A document counts as provided when it is optional with
                            // facultatifValue set, or else when it has at least one client
                            // document and none labelled "Non conforme" (ignoring case). E.g.
                            // three documents (optional with value true, two clean client files,
                            // no client files) give total 3 and provided 2.
                            if (!doc.facultatif || !doc.facultatifValue) {
                                if (doc.documentsClient != null && !doc.documentsClient.isEmpty()) {
                                    boolean isComplete = true;
                                    for (ImmoCollectDocClient client : doc.documentsClient) {
                                        if (client.conformiteDocuments != null && client.conformiteDocuments.libelleConformite != null && client.conformiteDocuments.libelleConformite.equalsIgnoreCase("Non conforme")) {
                                            isComplete = false;
                                            break;
                                        }
                                    }
                                    if (isComplete) {
                                        enCours++;
                                    }
                                }
                            } else {
                                enCours++;
                            }
                        }
                    }
                }
            }

            // #1 takes the total and #2 the provided count, so total 3 and provided 2 give
            // "Documents fournis : 2/3".
            subDescriptionText = subDescriptionText.replace("#1", total + "");
            subDescriptionText = subDescriptionText.replace("#2", enCours + "");

            subDescription.setText(subDescriptionText);

            mView.setOnClickListener(view -> {

                // The back stack entry lets Back return to this list; commitAllowingStateLoss lets
                // the commit go through even after the activity has saved its state.
                FragmentTransaction transaction = (mActivity).getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack("ImmoCollectSubSectionsFrag");
                transaction.replace(R.id.fragmentContainer, ImmoCollectSubSectionsFragment.newInstance(item, mImmoCollectDocs, pret));
                transaction.commitAllowingStateLoss();
            });
        }

    }
}
