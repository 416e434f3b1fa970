/*
 * Runs a two-step request for information about a card operation, for the card and index passed in
 * the fragment arguments. The card header comes from those arguments, and each onStart sends an
 * initialization call through CardManager behind a loading overlay. When the user validates,
 * askForOperationInformation checks amount, seller and date and sends a first request. On success,
 * showValidationDialog shows a recap, and its "Valider" button calls
 * confirmAskForOperationInformation, which sends the same values and index again. After the
 * confirmation dialog is acknowledged, the fragment pops the back stack.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.CardInformationConfirmationView;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundDate;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.ViewHolder;

public class CardOperationInformationFragment extends BREDFragment {
    private Card card;
    /**
     * Stays -1 only when there is no arguments bundle; with a bundle, Bundle.getInt yields 0 if
     * "index" is absent. Both CardManager requests send this value.
     */
    private int index = -1;
    private BREDCompoundDate dateComponent;
    private EditText operationAmountEditText;
    private EditText sellerEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_card_operation_information, container, false);

        if (getArguments() != null) {
            // A missing or non-Card value fails instanceof, so card stays null and the header
            // views keep their layout defaults.
            if (getArguments().get("card") instanceof Card) {
                this.card = (Card)getArguments().get("card");
            }
            this.index = getArguments().getInt("index");
        }

        if (card != null) {
            TextView ownerTextView = ViewHolder.get(rootView, R.id.ownerTextView);
            TextView numberTextView = ViewHolder.get(rootView, R.id.numberTextView);
            ImageView cardImageView = ViewHolder.get(rootView, R.id.cardImageView);

            ownerTextView.setText(this.card.titulaire.trim());
            numberTextView.setText(this.card.numeroFormat);
            // The drawable is looked up by the lowercased card type, so a type of "VISA" loads a
            // drawable named "visa". getIdentifier returns 0 when no such drawable exists.
            cardImageView.setImageResource(
                    getResources().getIdentifier(this.card.type.toLowerCase(), "drawable",
                            getActivity().getPackageName()));
        }

        this.dateComponent = ViewHolder.get(rootView, R.id.date);
        // The date component receives the fragment manager before the user can interact with it.
        this.dateComponent.setFragmentManager(getFragmentManager());

        this.operationAmountEditText = ViewHolder.get(rootView, R.id.operationAmountEditText);
        this.sellerEditText = ViewHolder.get(rootView, R.id.sellerEditText);

        AppCompatButton validButton = ViewHolder.get(rootView, R.id.validButton);
        validButton.setOnClickListener(v -> askForOperationInformation());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Running here rather than in onCreateView repeats the initialization call each time the
        // fragment is started again.
        initializeWS();
    }

    private void initializeWS() {
        LoadingView loadingView = new LoadingView(this.getActivity());
        // The root view is cast to ViewGroup, so the layout root must be a container; the overlay
        // is closed in both callbacks.
        if (this.getView() != null) {
            ((ViewGroup)this.getView()).addView(loadingView,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                      LinearLayout.LayoutParams.MATCH_PARENT));
        }

        CardManager cardManager = new CardManager();
        cardManager.initializeOperationInformation(new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                loadingView.close();
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();

                // The callback can arrive after the fragment has left its activity, so error
                // reporting is skipped when getActivity() is null.
                if (getActivity() != null) {
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    private void askForOperationInformation() {
        String operationAmount = null;
        if (this.operationAmountEditText != null) {
            // Empty text becomes null, which the check below treats as missing. Whitespace-only
            // text such as " " is not empty and passes.
            if (!"".equalsIgnoreCase(this.operationAmountEditText.getText().toString())) {
                operationAmount = this.operationAmountEditText.getText().toString();
            }
        }

        String seller = null;
        if (this.sellerEditText != null) {
            if (!"".equalsIgnoreCase(this.sellerEditText.getText().toString())) {
                seller = this.sellerEditText.getText().toString();
            }
        }

        String date = null;
        if (this.dateComponent != null) {
            if (this.dateComponent.getCompoundValue() != null) {
                // The picked date is sent as day/month/year text with a two-digit day and month
                // and a four-digit year.
                date = DateFormatter.format("dd/MM/yyyy", this.dateComponent.getCompoundValue().getTime());
            }
        }

        // All three values are required; if any is null, the user gets an alert and no request is
        // sent.
        if (operationAmount != null && seller != null && date != null) {
            // The original locals are reassigned above, so these final copies are what the
            // anonymous callback can capture.
            final String finalOperationAmount = operationAmount;
            final String finalSeller = seller;
            final String finalDate = date;

            LoadingView loadingView = new LoadingView(this.getActivity());
            if (this.getView() != null) {
                ((ViewGroup)this.getView()).addView(loadingView,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                      LinearLayout.LayoutParams.MATCH_PARENT));
            }

            CardManager cardManager = new CardManager();
            cardManager.askForOperationInformation(this.index, operationAmount, seller, date, new Callback<Boolean>() {
                @Override
                public void success(Boolean response) {
                    loadingView.close();

                    if (getActivity() != null) {
                        // This first success only opens the recap; the request is confirmed in
                        // confirmAskForOperationInformation.
                        showValidationDialog(finalOperationAmount, finalSeller, finalDate);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    loadingView.close();

                    if (getActivity() != null) {
                        ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        } else {
            AlertDialogBuilder.createSimpleAlertDialog(this.getActivity(),
                    "Informations manquantes",
                    "Veuillez bien renseigner le montant et la date de l'opération ainsi que le nom du commerçant sur le relevé.", null);
        }
    }

    /**
     * Second step, reached only from the recap dialog's "Valider" button, with the values already
     * accepted by the first request.
     */
    private void confirmAskForOperationInformation(String operationAmount, String seller, String date) {
        LoadingView loadingView = new LoadingView(this.getActivity());
        if (this.getView() != null) {
            ((ViewGroup)this.getView()).addView(loadingView,
                                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                              LinearLayout.LayoutParams.MATCH_PARENT));
        }

        CardManager cardManager = new CardManager();
        cardManager.confirmAskForOperationInformation(this.index, operationAmount, seller, date, new Callback<String>() {
            @Override
            public void success(String response) {
                loadingView.close();

                if (getActivity() != null) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(),
                            "Demande d'information",
                            "Votre demande a bien été prise en compte.\n\nRetrouvez-la dans \"Suivi de mes demandes\".",
                            (dialog, which) -> {
                                // Pops the back stack when the success dialog is acknowledged;
                                // this is skipped if the fragment no longer has a manager.
                                if (getFragmentManager() != null) {
                                    getFragmentManager().popBackStack();
                                }
                            });
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();

                if (getActivity() != null) {
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    private void showValidationDialog(String operationAmount, String seller, String date) {
        CardInformationConfirmationView cardInformationConfirmationView = new CardInformationConfirmationView(this.getActivity());
        cardInformationConfirmationView.setCard(this.card);
        // The recap shows the card from the arguments, which may be null, and the formatted values
        // the user entered.
        cardInformationConfirmationView.setOperationInformation(operationAmount, seller, date);

        AlertDialogBuilder.createViewAlertDialog(this.getActivity(), cardInformationConfirmationView, "Valider",
                                                 (dialog1, which) -> confirmAskForOperationInformation(operationAmount, seller, date)).show();
    }
}
