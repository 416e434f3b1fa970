/*
 * Confirmation step of the subscription flow. It takes the filled form from its arguments and the
 * product and chosen account from SubscriptionManager's static state, then builds a read-only
 * summary as label/value rows. Previous pops the back stack. Next asks the manager to confirm and,
 * on success, adds step 4 on top of this fragment. The form argument and the selected account must
 * both be set by earlier steps before the view is created.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Subscription.SubscriptionAvailableProduct;
import fr.galsavio.fr.data.models.Subscription.SubscriptionForm;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPoste;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundHorizontalLabels;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

public class SubscriptionStep3Fragment extends BREDFragment {

    /**
     * Callers must use these keys in the Bundle they pass as this fragment's arguments.
     */
    public static String KEY_FORM = "form";
    public static String KEY_ID_FONC = "identifiantFonctionnel";

    /**
     * Read from the arguments in onCreateView. loadFilledForm takes the initial deposit, the debit
     * source and the protection fields from it.
     */
    private SubscriptionForm subscriptionForm;

    private LinearLayout mainInformationsLayout;

    /**
     * @param inflater layoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Without arguments the form stays null.
        if (arguments != null) {
            subscriptionForm = (SubscriptionForm) arguments.getSerializable(KEY_FORM);
            arguments.getString(KEY_ID_FONC);
        }

        View view = inflater.inflate(R.layout.fragment_subscription_step_3, container, false);

        mainInformationsLayout = view.findViewById(R.id.mainInformationsLayout);

        // The subtitle is set only when a current product with a label is available; otherwise the
        // layout's own text remains.
        SubscriptionAvailableProduct currentsubscriptionProduct = SubscriptionManager.getCurrentsubscriptionProduct();
        if (currentsubscriptionProduct != null && currentsubscriptionProduct.libelle != null) {
            TextView subtitleTextView = view.findViewById(R.id.subtitleTextView);
            String message = getResources().getString(R.string.subscription_confirm_subtitle, currentsubscriptionProduct.libelle.toUpperCase());
            subtitleTextView.setText(message);
        }

        Button previousStepButton = (AppCompatButton) view.findViewById(R.id.previousStepButton);
        Button nextStepButton = (AppCompatButton) view.findViewById(R.id.nextStepButton);

        // Going back is a back-stack pop, so the previous step's fragment is restored as it was
        // left.
        previousStepButton.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        nextStepButton.setOnClickListener(v -> nextStep());

        // This runs on every view creation. The container is the newly inflated layout, so the
        // rows are never added twice.
        loadFilledForm();

        return view;
    }

    /**
     * Rows are added in a fixed order: holder name, account, initial deposit, debit source, then
     * the optional protection row. Nothing is added when no account is selected. The deposit
     * amount is shown as stored plus " €", while the protection fee goes through
     * SommeNumberFormat.
     */
    private void loadFilledForm() {
        Account selectedAccount = SubscriptionManager.getSelectedAccount();

        if (selectedAccount != null) {
            BREDCompoundHorizontalLabels intituleLabel = new BREDCompoundHorizontalLabels(getActivity());
            BREDUIComponent intitulecomponent = new BREDUIComponent();
            intitulecomponent.label = "Ouvert au nom de";
            intitulecomponent.value = selectedAccount.intitule.trim();
            intituleLabel.setComponent(intitulecomponent);
            mainInformationsLayout.addView(intituleLabel);

            BREDCompoundHorizontalLabels accountLabel = new BREDCompoundHorizontalLabels(getActivity());
            BREDUIComponent accountComponent = new BREDUIComponent();
            accountComponent.label = "Compte du titulaire";
            accountComponent.value = "Compte n°" + selectedAccount.numeroFormate;
            accountLabel.setComponent(accountComponent);
            mainInformationsLayout.addView(accountLabel);

            // The debit source is the post chosen in the initial-deposit part of the form, which
            // can differ from the holder's account.
            SubscriptionPoste selectedPoste = subscriptionForm.versementInitialDto.selectedPoste;

            BREDCompoundHorizontalLabels initialDepositLabel = new BREDCompoundHorizontalLabels(getActivity());
            BREDUIComponent initialDepositComponent = new BREDUIComponent();
            initialDepositComponent.label = "Versement initial";
            initialDepositComponent.value = subscriptionForm.versementInitialDto.selectedAmount + " €";
            initialDepositLabel.setComponent(initialDepositComponent);
            mainInformationsLayout.addView(initialDepositLabel);

            BREDCompoundHorizontalLabels debitLabel = new BREDCompoundHorizontalLabels(getActivity());
            BREDUIComponent debitComponent = new BREDUIComponent();
            debitComponent.label = "Prélevé sur";
            debitComponent.value = selectedPoste.intitule.trim() + " n°" + selectedPoste.numeroFormate;
            debitLabel.setComponent(debitComponent);
            mainInformationsLayout.addView(debitLabel);

            // The protection row appears only when it was selected. Its yearly fee is charged to
            // the holder's selected account, not to the debit post.
            if (subscriptionForm.potectionEpargneSelected) {
                BREDCompoundHorizontalLabels protectionEpargneLabel = new BREDCompoundHorizontalLabels(getActivity());
                BREDUIComponent potectionComponent = new BREDUIComponent();
                potectionComponent.label = "Protection Épargne";
                String text = SommeNumberFormat.format(subscriptionForm.protectionEpargne.montantCotisation) + " € annuels prélevés sur\n"
                        + "le Compte n°" + selectedAccount.numeroFormate;
                potectionComponent.value = text;
                protectionEpargneLabel.setComponent(potectionComponent);
                mainInformationsLayout.addView(protectionEpargneLabel);
            }
        }

    }

    /**
     * The confirm call receives only a callback, and no form data is passed from here. A loading
     * overlay covers the view until either callback closes it.
     */
    private void nextStep() {

        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        SubscriptionManager manager = new SubscriptionManager();

        manager.confirmProductForm(new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                loadingView.close();

                if (getActivity() != null) {
                    showNextStep();
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();

                if (getActivity() != null)
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
            }
        });
    }

    /**
     * add is used instead of replace, so step 4 sits on top of this fragment, which stays in the
     * container. The back-stack entry lets Back remove step 4 again.
     */
    private void showNextStep() {
        SubscriptionStep4Fragment step4Fragment = new SubscriptionStep4Fragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("Quatrième étape d'une souscription livret épargne");
        transaction.add(R.id.fragment, step4Fragment);
        transaction.commit();
    }
}
