/*
 * Shows the first step of a contract subscription: from a Contract passed in the arguments it
 * sorts the contract's documents into the main contract's papers and an optional protection
 * add-on, builds explanatory texts, and wires one button per available document that opens its
 * PDF. The fields filled by buildDocumentId must be set before the texts and buttons are built,
 * and hasProtection decides both whether the protection section is shown and whether its checkbox
 * is required. Validation then runs a chain of asynchronous calls: the server prepares a document
 * for signing, an auth token is fetched, the document is shown, and on the user's confirm it is
 * signed. Each of these steps has its own loading overlay, and the chain ends with a confirmation
 * dialog that pops the back stack.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Contract;
import fr.galsavio.fr.data.models.ContractDocument;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.services.SignDocument;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.ViewHolder;

import java.io.Serializable;

/**
 * The fragment's state is set in onCreateView: the contract, the document identifiers and both
 * checkboxes are filled there, and validation and the signing steps read them later, so none of
 * these fields is usable before the view exists.
 */
public class ContractSubscriptionStep1Fragment
        extends BREDFragment {

    /**
     * Argument key under which the caller stores the Contract as a Serializable; any other object
     * under this key is ignored and the contract stays null.
     */
    public static String KEY_CONTRACT = "contract";

    /**
     * Null when the arguments hold no Contract; every contract-dependent text and document lookup
     * is then skipped, and the contract checkbox is hidden.
     */
    private Contract contract;

    /**
     * Bound in onCreateView and read in validation(); it must be checked before any request is
     * sent.
     */
    private CheckBox contractCheckBox;

    /**
     * Only required when hasProtection is true; otherwise its state is not checked.
     */
    private CheckBox protectionCheckBox;

    /**
     * Set to true by buildDocumentId when it finds any protection document; false by default,
     * which hides the whole protection layout.
     */
    private boolean hasProtection;

    /**
     * Document identifiers for the main contract, filled by buildDocumentId; a null identifier
     * hides its button and drops its part of the text. contratCG2 holds a further
     * general-conditions document after the first.
     */
    private String contratFIPC;
    private String contratCG;
    private String contratCG2;
    private String contratCP;

    /**
     * Document identifiers for the protection add-on, also filled by buildDocumentId; protectionCP
     * is the second particular-conditions document found, and protectionCG comes from a fixed
     * identifier rather than a type label.
     */
    private String protectionFIPC;
    private String protectionCG;
    private String protectionPAC;
    private String protectionCP;
    private String protectionNotice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        // Reads the contract from the arguments before inflating, since everything below depends
        // on it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            Serializable extra = bundle.getSerializable(KEY_CONTRACT);
            if (extra != null && extra instanceof Contract) {
                contract = (Contract) extra;
            }
        }

        View view =
                inflater.inflate(R.layout.fragment_contract_subscription_step_1,
                        parent, false);

        if (contract != null) {
            // Must run before the text and buttons below, which read the identifiers it sets.
            buildDocumentId();
            // Pieces are concatenated in a fixed order, FIPC then CP then CG; with only a CP and a
            // CG the result is " un exemplaire des Conditions Particulières et un exemplaire des
            // Conditions Générales", which goes into the resource string with the trimmed contract
            // object.
            String info = "";
            if (contratFIPC != null) {
                info += "la Fiche d'Informations Précontractuelles,";
            }
            if (contratCP != null) {
                info += " un exemplaire des Conditions Particulières";
            }
            if (contratCG != null) {
                info += " et un exemplaire des Conditions Générales";
            }
            ((TextView) ViewHolder.get(view, R.id.cguTextView)).setText(
                    getResources().getString(
                            R.string.subscription_contract_inform_cg, info,
                            contract.objet.trim()));
        }

        AppCompatButton informationSheetButton =
                (AppCompatButton) ViewHolder.get(view,
                        R.id.informationSheetButton);
        // Each document button follows the same pattern: with an identifier it opens base URL +
        // "/applications/contrats/getPdfContrat/" + identifier + "/download", so identifier X
        // gives "<base>/applications/contrats/getPdfContrat/X/download"; without one the button is
        // hidden.
        if (contratFIPC != null) {
            informationSheetButton.setOnClickListener(v -> {
                showDocument(Config.getBaseURL() +
                        "/applications/contrats/getPdfContrat/" +
                        contratFIPC +
                        "/download");
            });
        } else {
            informationSheetButton.setVisibility(View.GONE);
        }

        Button cguButton =
                (AppCompatButton) ViewHolder.get(view, R.id.cguButton);
        if (contratCG != null) {
            cguButton.setOnClickListener(v -> {
                showDocument(Config.getBaseURL() +
                        "/applications/contrats/getPdfContrat/" +
                        contratCG +
                        "/download");
            });
        } else {
            cguButton.setVisibility(View.GONE);
        }

        Button cgu2Button =
                (AppCompatButton) ViewHolder.get(view, R.id.cgu2Button);
        if (contratCG2 != null) {
            cgu2Button.setOnClickListener(v -> {
                showDocument(Config.getBaseURL() +
                        "/applications/contrats/getPdfContrat/" +
                        contratCG2 +
                        "/download");
            });

            // When a second general-conditions button is shown, the first one gets the
            // subscription_cgu_1 label instead of its layout text.
            cguButton.setText(getText(R.string.subscription_cgu_1));
        } else {
            cgu2Button.setVisibility(View.GONE);
        }

        Button cpuButton =
                (AppCompatButton) ViewHolder.get(view, R.id.cpuButton);
        if (contratCP != null) {
            cpuButton.setOnClickListener(v -> {
                showDocument(Config.getBaseURL() +
                        "/applications/contrats/getPdfContrat/" +
                        contratCP +
                        "/download");
            });
        } else {
            cpuButton.setVisibility(View.GONE);
        }

        // The protection section needs both a contract and at least one protection document;
        // otherwise the whole protectLayout is hidden.
        if (hasProtection && contract != null) {

            // Same concatenation as for the contract, in the order PAC, FIPC, CP, Notice, each
            // piece ending with a space.
            String info = "";
            if (protectionPAC != null) {
                info += "la Proposition valant avis de conseil, ";
            }
            if (protectionFIPC != null) {
                info += "la Fiche d'Informations Précontractuelles, ";
            }
            if (protectionCP != null) {
                info += "un exemplaire du Contrat d'adhésion, ";
            }
            if (protectionNotice != null) {
                info += "la Notice d'information du contrat Protection Epargne ";
            }

            String containText =
                    getResources().getString(
                            R.string.subscription_contract_inform_protect, info,
                            contract.objet.trim());
            ((TextView) ViewHolder.get(view, R.id.certifyProtectionTextView)).setText(containText);
            Button protectCguButton =
                    (AppCompatButton) ViewHolder.get(view,
                            R.id.protectCguButton);
            // The protection buttons are bound only inside this branch; when it is skipped they
            // stay untouched inside the hidden layout.
            if (protectionCG != null) {
                protectCguButton.setOnClickListener(v -> {
                    showDocument(Config.getBaseURL() +
                            "/applications/contrats/getPdfContrat/" +
                            protectionCG +
                            "/download");
                });
            } else {
                protectCguButton.setVisibility(View.GONE);
            }

            Button protectAdviceButton =
                    (AppCompatButton) ViewHolder.get(view,
                            R.id.protectAdviceButton);
            if (protectionPAC != null) {
                protectAdviceButton.setOnClickListener(v -> {
                    showDocument(Config.getBaseURL() +
                            "/applications/contrats/getPdfContrat/" +
                            protectionPAC +
                            "/download");
                });
            } else {
                protectAdviceButton.setVisibility(View.GONE);
            }

            Button protectInformationSheetButton =
                    (AppCompatButton) ViewHolder.get(view,
                            R.id.protectInformationSheetButton);
            if (protectionFIPC != null) {
                protectInformationSheetButton.setOnClickListener(v -> {
                    showDocument(Config.getBaseURL() +
                            "/applications/contrats/getPdfContrat/" +
                            protectionFIPC +
                            "/download");
                });
            } else {
                protectInformationSheetButton.setVisibility(View.GONE);
            }

            Button protectCpuButton =
                    (AppCompatButton) ViewHolder.get(view,
                            R.id.protectCpuButton);
            if (protectionCP != null) {
                protectCpuButton.setOnClickListener(v -> {
                    showDocument(Config.getBaseURL() +
                            "/applications/contrats/getPdfContrat/" +
                            protectionCP +
                            "/download");
                });
            } else {
                protectCpuButton.setVisibility(View.GONE);
            }

            Button protectInformationNoticeButton =
                    (AppCompatButton) ViewHolder.get(view,
                            R.id.protectInformationNoticeButton);
            if (protectionNotice != null) {
                protectInformationNoticeButton.setOnClickListener(v -> {
                    showDocument(Config.getBaseURL() +
                            "/applications/contrats/getPdfContrat/" +
                            protectionNotice +
                            "/download");
                });
            } else {
                protectInformationNoticeButton.setVisibility(View.GONE);
            }
        } else {
            ((LinearLayout) ViewHolder.get(view, R.id.protectLayout)).setVisibility(View.GONE);
        }

        // Looked up even when the contract is missing, because validation() reads them later.
        contractCheckBox =
                (CheckBox) ViewHolder.get(view, R.id.generalCheckBox);
        protectionCheckBox =
                (CheckBox) ViewHolder.get(view, R.id.protectCheckBox);

        if (contract != null) {
            // strCg adds the general-conditions wording only when such a document exists; the
            // resource string receives it and the untrimmed contract object.
            String strCg = "";
            if (contratCG != null) {
                strCg = "et Générales ";
            }
            final String text =
                    getResources().getString(
                            R.string.subscription_contract_certify_inform_read,
                            strCg, contract.objet);
            contractCheckBox.setText(text);

        } else {
            contractCheckBox.setVisibility(View.GONE);
        }

        final Button previous =
                (AppCompatButton) view.findViewById(R.id.previousStepButton);
        final Button validation =
                (AppCompatButton) view.findViewById(R.id.validationButton);

        // Going back just pops this fragment off the activity's back stack.
        previous.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        validation.setOnClickListener(v -> validation());

        return view;
    }

    /**
     * Walks the contract's documents once, in list order, and sorts identifiers into the fields.
     * Particular-conditions documents are handled for any contract type: the first becomes
     * contratCP, the second becomes protectionCP and turns protection on, later ones are dropped.
     * Every other document is considered only when the contract's typeContrat equals "S", ignoring
     * case; a list [CP A, CP B, CG C] on such a contract yields contratCP=A, protectionCP=B,
     * contratCG=C and hasProtection=true.
     */
    private void buildDocumentId() {

        for (ContractDocument document : contract.listeDocuments) {
            if ("Conditions Particulières".equalsIgnoreCase(document.libelleType)) {
                if (contratCP == null) {
                    contratCP = document.identifiant;
                } else if (protectionCP == null) {
                    hasProtection = true;
                    protectionCP = document.identifiant;
                }
            } else if ("S".equalsIgnoreCase(contract.detailVad.typeContrat)) {
                // The three fixed identifiers are checked before any type label, so a document
                // matching one of them is classed as protection whatever its label says.
                if (getBredProtectioneparFip().equalsIgnoreCase(document.identifiant)) {
                    protectionFIPC = document.identifiant;
                    hasProtection = true;
                } else if (getBredProtectioneparNot().equalsIgnoreCase(document.identifiant)) {
                    protectionCG = document.identifiant;
                    hasProtection = true;
                } else if (getBredProtectioneparPac().equalsIgnoreCase(document.identifiant)) {
                    protectionPAC = document.identifiant;
                    hasProtection = true;
                } else if ("Conditions Générales".equalsIgnoreCase(document.libelleType)) {
                    if (contratCG == null) {
                        contratCG = document.identifiant;
                    } else {
                        contratCG2 = document.identifiant;
                    }
                } else if ("Fiche d'information produit".equalsIgnoreCase(document.libelleType)) {
                    contratFIPC = document.identifiant;
                } else if ("Notice".equalsIgnoreCase(document.libelleType)) {
                    if (protectionNotice == null) {
                        protectionNotice = document.identifiant;
                        hasProtection = true;
                    }
                }
            }
        }
    }

    /**
     * Opens the PDF at the given URL through the shared Document helper, using this fragment's
     * fragment manager.
     */
    private void showDocument(String urlDoc) {
        Document.showDocument(urlDoc, getFragmentManager());
    }

    /**
     * Checks run in order: the contract box first, then the protection box only when protection
     * applies; each failed check shows an alert with no action and sends nothing.
     */
    private void validation() {

        if (!contractCheckBox.isChecked()) {
            AlertDialogBuilder.createSimpleAlertDialog(
                    getActivity(),
                    "Validation manquante",
                    "Merci de cocher pour valider votre demande de souscription.",
                    null);
        } else if (hasProtection && !protectionCheckBox.isChecked()) {
            AlertDialogBuilder.createSimpleAlertDialog(
                    getActivity(),
                    "Validation manquante",
                    "Merci de cocher pour valider votre demande de souscription à la Protection Epargne.",
                    null);
        } else {

            // The overlay is added to the fragment's root view only if that view still exists; it
            // is closed in both callbacks.
            final LoadingView loadingView = new LoadingView(getActivity());
            if (getView() != null) {
                ((ViewGroup) getView()).addView(loadingView,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));
            }

            SubscriptionManager manager = new SubscriptionManager();
            // Asks the server to prepare the document for the contract's idAction; the result is
            // the id of the document to sign.
            manager.injectDocumentVAD(contract.detailVad.idAction,
                    new Callback<String>() {

                        @Override
                        public void success(String documentId) {
                            loadingView.close();
                            // Callbacks may arrive after the fragment has left its activity, so
                            // every UI step checks getActivity() first, while the overlay is
                            // closed regardless.
                            if (getActivity() != null) {
                                // A null documentId is treated as a failure and reported with error
                                // code 98.
                                if (documentId != null) {
                                    // The signing uid wraps the returned id between a fixed prefix
                                    // and suffix, so id 123 gives "IPAB*123*F".
                                    String uid = "IPAB*" + documentId + "*F";
                                    displayDocumentToSign(uid);
                                } else {

                                    final BREDError e =
                                            new BREDError(
                                                    "Échec de la demande",
                                                    "Une erreur est survenue lors de la génération du document à signer."
                                                            + "\n\n"
                                                            + "Merci de réessayer ultérieurement.",
                                                    98);
                                    ((BREDActivity) getActivity())
                                            .getErrorManager()
                                            .addErrorMessage(e);
                                }
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            // Server errors go to the hosting activity's error manager unchanged.
                            loadingView.close();
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity())
                                        .getErrorManager()
                                        .addErrorMessage(error);
                            }
                        }
                    });
        }
    }

    /**
     * Second step: fetches an auth token for the current user, then shows the document to sign
     * with that token in its URL; the sign button on that screen calls signDocument with the same
     * uid.
     */
    private void displayDocumentToSign(String uid) {
        final User user = UserManager.getUser();
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
        }
        try {
            // The session password is passed as the token input, together with the user's
            // technical key, contract number, name and old-user flag.
            final String token = SessionManager.newInstance().getPassword();

            CertificatManager.getCertifAuthToken(token,
                    user.cleTechnique,
                    user.numeroContratIpab,
                    user.nom,
                    user.oldUser,
                    getActivity(),
                    new Callback<String>() {

                        @Override
                        public void success(String authToken) {
                            loadingView.close();
                            if (getActivity() != null) {
                                // The detail URL is built from the uid, the fresh auth token and
                                // the user's contract number.
                                Document.showDocumentToSign("SIGNER MA DEMANDE",
                                        Config.getDetailDocURL(uid, authToken,
                                                user.numeroContratIpab), getFragmentManager(),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                signDocument(uid);
                                            }
                                        });
                            }
                        }

                        public void failure(BREDError error) {
                            loadingView.close();
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity())
                                        .getErrorManager().addErrorMessage(error);
                            }
                        };
                    });
        } catch (Exception e) {
            // An exception thrown while starting the request only removes the overlay; no error
            // message is shown.
            loadingView.close();
        }
    }

    /**
     * Last step: asks SignDocument to sign the uid; any success callback, whatever its Boolean,
     * leads to the confirmation dialog.
     */
    private void signDocument(String uid) {
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
        }
        try {
            SignDocument.getStringTosignDoc(uid,
                    (BREDActivity) getActivity(),
                    new Callback<Boolean>() {

                        @Override
                        public void success(Boolean success) {
                            loadingView.close();
                            // showConfirmMessage does its own activity check before building the
                            // dialog.
                            showConfirmMessage();
                        }

                        @Override
                        public void failure(BREDError error) {
                            loadingView.close();
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity())
                                        .getErrorManager()
                                        .addErrorMessage(error);
                            }
                        }
                    });
        } catch (Exception e) {
            // As in displayDocumentToSign, an exception thrown while starting the request just
            // removes the overlay.
            loadingView.close();
        }
    }

    /**
     * Confirms the signature; the dialog's button pops this fragment off the back stack.
     */
    private void showConfirmMessage() {
        if (getActivity() != null) {
            AlertDialogBuilder
                    .createSimpleAlertDialog(
                            getActivity(),
                            "Confirmation",
                            "Le document est signé.",
                            (dialog, which) -> getActivity()
                                    .getSupportFragmentManager()
                                    .popBackStack());
        }
    }

    /**
     * Fixed document identifiers that buildDocumentId compares, ignoring case, with each
     * document's identifiant; they map respectively to protectionFIPC, protectionCG and
     * protectionPAC.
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
