/*
 * Shows the documents of one contract, passed in the fragment arguments, as buttons that open the
 * matching PDF. buildDocumentId walks the contract's document list once and sorts identifiers into
 * the fields below by document type and, for some, by fixed identifiers; displayButton then wires
 * each button to its field or hides it when the field is null. The protection section is shown
 * only when buildDocumentId set hasProtection. Without a contract every field stays null, so every
 * document button and the protection section are hidden.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Contract;
import fr.galsavio.fr.data.models.ContractDocument;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.ViewHolder;

import java.io.Serializable;

public class ContractConsultationFragment extends BREDFragment {

    /**
     * Argument key under which the caller stores the Contract.
     */
    public static String KEY_CONTRACT = "contract";

    private Contract contract;

    // Document identifiers
    private String contratFIPC, contratCG, contratCP, contratCG2;
    private String protectionNotice, protectionFIPC, protectionCG, protectionCP, protectionPAC, avis, notice;

    /**
     * Set only when a second Conditions Particulières document is found; decides whether the
     * protection section is shown.
     */
    private boolean hasProtection;

    public ContractConsultationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            Serializable extra = bundle.getSerializable(KEY_CONTRACT);
            // Anything other than a Contract under the key is ignored and leaves contract null.
            if (extra != null && extra instanceof Contract) {
                contract = (Contract) extra;
            }
        }

        View view = inflater.inflate(R.layout.fragment_contract_consultation, container, false);

        if (contract != null) {
            buildDocumentId();

            // objet is trimmed before being formatted into the title resource.
            String title = getString(R.string.subscription_contract_consultation, contract.objet.trim());
            ((TextView) view.findViewById(R.id.titleTextView)).setText(title);
        }

        displayButton(view, R.id.informationSheetButton, contratFIPC);
        displayButton(view, R.id.cguButton, contratCG);

        Button cgu2Button = (AppCompatButton) ViewHolder.get(view, R.id.cgu2Button);
        // A second Conditions Générales document gets its own button, and the first button is
        // retitled so the two can be told apart.
        if (contratCG2 != null) {
            cgu2Button.setOnClickListener(v -> Document.showDocument(buildPdfUrl(contratCG2), getFragmentManager()));

            // Change title
            Button cgu1Button = (AppCompatButton) ViewHolder.get(view, R.id.cguButton);
            cgu1Button.setText(getText(R.string.subscription_cgu_1));

        } else {
            cgu2Button.setVisibility(View.GONE);
        }

        displayButton(view, R.id.cpuButton, contratCP);

        // Handle Bred Protection
        if (hasProtection && contract != null) {
            displayButton(view, R.id.protectCguButton, protectionCG);
            displayButton(view, R.id.protectAdviceButton, protectionPAC);
            displayButton(view, R.id.protectInformationSheetButton, protectionFIPC);
            displayButton(view, R.id.protectCpuButton, protectionCP);
            displayButton(view, R.id.protectInformationNoticeButton, protectionNotice);
            displayButton(view, R.id.noticeButton, notice);
            displayButton(view, R.id.avisButton, avis);

        } else {
            LinearLayout protectLayout = (LinearLayout) ViewHolder.get(view, R.id.protectLayout);
            protectLayout.setVisibility(View.GONE);
        }

        Button previous = (AppCompatButton) view.findViewById(R.id.previousStepButton);
        previous.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());

        return view;
    }

    /**
     * Binds one button to a document identifier, or hides it when the identifier is null; the
     * listener captures the value passed in, so later changes to the field do not affect a button
     * already bound.
     */
    private void displayButton(View view, int idButton, String data) {
        Button button = (AppCompatButton) ViewHolder.get(view, idButton);

        if (data != null) {
            button.setOnClickListener(v -> Document.showDocument(buildPdfUrl(data), getFragmentManager()));
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private void buildDocumentId() {
        // All slots are cleared first so a second run of onCreateView starts empty instead of
        // keeping earlier identifiers.
        contratFIPC = contratCG = contratCP = contratCG2 = null;
        protectionNotice = protectionFIPC = protectionCG = protectionCP = protectionPAC = avis = notice = null;
        hasProtection = false;
        for (ContractDocument doc : contract.listeDocuments) {

            // Conditions Particulières documents with an identifier under 128 characters are
            // handled for every contract type: the first fills contratCP, the second fills
            // protectionCP and turns on hasProtection, and any further ones are ignored.
            if ("Conditions Particulières".equalsIgnoreCase(doc.libelleType) && doc.identifiant.length() < 128) {
                if (contratCP == null) {
                    contratCP = doc.identifiant;

                } else if (protectionCP == null) {
                    hasProtection = true;
                    protectionCP = doc.identifiant;
                }
                continue;
            }

            // Every other document is only considered when detailVad.typeContrat is S, ignoring
            // case.
            if (!"S".equalsIgnoreCase(contract.detailVad.typeContrat)) {
                continue;
            }

            // The identifier is matched against three fixed values to fill protection slots; this
            // is independent of the type checks below, so one document can fill both a protection
            // slot and a contract slot.
            if (getBredProtectioneparFip().equalsIgnoreCase(doc.identifiant)) {
                protectionFIPC = doc.identifiant;

            } else if (getBredProtectioneparNot().equalsIgnoreCase(doc.identifiant)) {
                protectionCG = doc.identifiant;

            } else if (getBredProtectioneparPac().equalsIgnoreCase(doc.identifiant)) {
                protectionPAC = doc.identifiant;
            }

            // For Conditions Générales the first document fills contratCG and each later one
            // overwrites contratCG2, so with three of them the third ends up on the second button.
            if ("Conditions Générales".equalsIgnoreCase(doc.libelleType)) {
                if (contratCG == null) {
                    contratCG = doc.identifiant;

                } else {
                    contratCG2 = doc.identifiant;
                }
            } else if ("Fiche d'information produit".equalsIgnoreCase(doc.libelleType)) {
                // A later Fiche d'information produit replaces an earlier one.
                contratFIPC = doc.identifiant;

            } else if ("Notice".equalsIgnoreCase(doc.libelleType) && protectionNotice == null) {
                // The first Notice becomes protectionNotice and the second becomes notice; later
                // ones are ignored.
                if (protectionNotice == null) {
                    protectionNotice = doc.identifiant;
                }

            } else if ("Notice".equalsIgnoreCase(doc.libelleType)) {
                if (notice == null) {
                    notice = doc.identifiant;
                }

            } else if ("Fiche de synthèse".equalsIgnoreCase(doc.libelleType)) {
                // Only the first Fiche de synthèse is kept.
                if (avis == null) {
                    avis = doc.identifiant;
                }
            }
        }
    }

    /**
     * The identifier is concatenated into the path as is, after the configured base URL.
     */
    public String buildPdfUrl(String data) {
        return Config.getBaseURL() + "/applications/contrats/getPdfContrat/" + data + "/download";
    }

    /**
     * These fixed identifiers are compared, ignoring case, against each document identifier in
     * buildDocumentId.
     */
    public static String getBredProtectioneparFip() {
        return "4009122";
    }

    public static String getBredProtectioneparNot() {
        return "4009114";
    }

    public static String getBredProtectioneparPac() {
        return "8026937";
    }
}
