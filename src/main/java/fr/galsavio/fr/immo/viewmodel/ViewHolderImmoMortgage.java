/*
 * Fills a mortgage-file card with a title, a fixed subtitle and a status message. The message
 * comes from comparing the file state, etatDossierLibelle, with the co-borrower step,
 * suiviEtapeTiers.etapeLabel. Deadlines are millisecond timestamps shown as dd/MM/yyyy.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.model.ImmoMortgage;
import fr.galsavio.fr.ui.activities.BREDActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewHolderImmoMortgage extends RecyclerView.ViewHolder {

    public AppCompatTextView mTitle, subttitle, description;

    public ViewHolderImmoMortgage(View item, Activity context) {
        super(item);

        mTitle = item.findViewById(R.id.title);
        description = item.findViewById(R.id.description);
        subttitle = item.findViewById(R.id.subtTitle);


        BREDActivity bredActivity = (BREDActivity) context;
    }

    /**
     * A null mortgage leaves the views as they were from any earlier bind.
     */
    public void bind(ImmoMortgage mortgage) {

        if (mortgage!= null) {

            // The title is hidden rather than left empty when libelle is null.
            if(mortgage.libelle != null) {
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(mortgage.libelle);
            } else {
                mTitle.setVisibility(View.GONE);
            }

            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

            String toDisplay = "";

            Log.e("DBEUG_STATUS", "[" + mortgage.etatDossierLibelle + "][" + mortgage.suiviEtapeTiers.etapeLabel + "]");

            // All comparisons ignore case, and etatDossierLibelle and suiviEtapeTiers must be
            // non-null here. For ATTENTE_RETOUR, a step that differs asks for acknowledgement by
            // dateLimiteDocuments, while a matching step means the co-borrower's acknowledgement
            // is awaited. SIGNATURE_PRODUIT follows the same pattern with dateLimiteSignature.
            if(mortgage.etatDossierLibelle.equalsIgnoreCase("ATTENTE_RETOUR") && !mortgage.suiviEtapeTiers.etapeLabel.equalsIgnoreCase("ATTENTE_RETOUR")) {
                toDisplay = "Accusez réception de l’offre de prêt avant le " + format.format(new Date(mortgage.dateLimiteDocuments));
            } else if(mortgage.etatDossierLibelle.equalsIgnoreCase("ATTENTE_RETOUR") && mortgage.suiviEtapeTiers.etapeLabel.equalsIgnoreCase("ATTENTE_RETOUR")) {
                toDisplay = "Votre délai de réflexion de 10 jours débutera dès accusé de réception par votre co-emprunteur";
            } else  if(mortgage.etatDossierLibelle.equalsIgnoreCase("SIGNATURE_PRODUIT") && !mortgage.suiviEtapeTiers.etapeLabel.equalsIgnoreCase("SIGNATURE_PRODUIT")) {
                toDisplay = "Signez votre offre de prêt\navant le "  + format.format(new Date(mortgage.dateLimiteSignature));
            } else if(mortgage.etatDossierLibelle.equalsIgnoreCase("SIGNATURE_PRODUIT") && mortgage.suiviEtapeTiers.etapeLabel.equalsIgnoreCase("SIGNATURE_PRODUIT")) {
                toDisplay = "Nous attendons la signature de votre co-emprunteur";
            } else if(mortgage.etatDossierLibelle.equalsIgnoreCase("ATTENTE_OUVERTURE_SIGNATURE")){
                toDisplay = "Vous disposez d'un délai de réflexion de 10 jours soit jusqu'au " + format.format(new Date(mortgage.dateSignature));
            }

            // Any state not matched above leaves toDisplay empty, which clears text left by a
            // previous bind.
            description.setText(toDisplay);
            // The subtitle is the same for every state.
            subttitle.setText("Votre offre de prêt est disponible sur le site \nbank.example/Mon espace immobilier");

        }
    }
}
