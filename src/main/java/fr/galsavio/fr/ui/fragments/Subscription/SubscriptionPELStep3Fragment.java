/*
 * Third step of the PEL subscription: it shows a read-only summary of the
 * SubscriptionPELFormAnswer produced by the second step. When the user confirms, it calls
 * confirmPELProductForm and pushes the fourth step with the same answer. onCreateView reads the
 * answer from the arguments, binds two containers and fills them through loadFilledForm, which
 * appends one label and value row per field. The previous button pops the back stack, returning to
 * the second step kept beneath. Nothing is entered here, and the confirmation call receives no
 * parameters from this fragment.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPELFormAnswer;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundHorizontalLabels;
import fr.galsavio.fr.utils.BREDFragment;

public class SubscriptionPELStep3Fragment extends BREDFragment {

    /**
     * Argument key for the serialized answer; step two writes it through this constant.
     */
    public static String KEY_FORM = "form";

    /**
     * Only read here, then forwarded unchanged to step four.
     */
    private SubscriptionPELFormAnswer subscriptionForm;

    private LinearLayout mainInformationsLayout;
    private LinearLayout permanentInformationsLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            subscriptionForm = (SubscriptionPELFormAnswer)args.getSerializable(KEY_FORM);
        }

        View view = inflater.inflate(R.layout.fragment_subscription_step_3, container, false);

        mainInformationsLayout = view.findViewById(R.id.mainInformationsLayout);
        permanentInformationsLayout = view.findViewById(R.id.permanentLayout);

        // The subtitle is filled with the product name only when an answer was passed in.
        if (subscriptionForm != null) {
            TextView subtitleTextView = view.findViewById(R.id.subtitleTextView);

            subtitleTextView.setText(getResources().getString(R.string.subscription_confirm_subtitle, "PEL"));
        }

        TextView permanentTextView = view.findViewById(R.id.permanentTextView);

        // The text view of the permanent transfer section stays hidden; that section's content
        // comes from the rows loadFilledForm adds.
        permanentTextView.setVisibility(View.GONE);

        AppCompatButton previousStepButton = view.findViewById(R.id.previousStepButton);
        AppCompatButton nextStepButton = view.findViewById(R.id.nextStepButton);

        previousStepButton.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        nextStepButton.setOnClickListener(v -> nextStep());

        // Rows are appended while the view is being created, so each newly inflated layout gets
        // one fresh copy of the summary.
        loadFilledForm();

        return view;
    }

    /**
     * Every row is built the same way: a new horizontal-labels view, a component holding label and
     * value, setComponent, then addView. Rows appear in the order they are added. The main block
     * holds the account and subscription facts, and the permanent block holds the scheduled
     * transfers.
     */
    private void loadFilledForm() {
        BREDCompoundHorizontalLabels horizontalLabels = new BREDCompoundHorizontalLabels(getActivity());
        BREDUIComponent uiComponent = new BREDUIComponent();

        uiComponent.label = "Ouvert au nom de";
        // Text fields are trimmed before display, while numeric fields get a unit appended, such
        // as " €" for amounts and " ans" for the duration.
        uiComponent.value = subscriptionForm.nomTiers.trim();

        horizontalLabels.setComponent(uiComponent);

        mainInformationsLayout.addView(horizontalLabels);

        horizontalLabels = new BREDCompoundHorizontalLabels(getActivity());
        uiComponent = new BREDUIComponent();

        uiComponent.label = "Compte du titulaire";
        uiComponent.value = subscriptionForm.libelleCompte.trim() + " / " + subscriptionForm.intituleCompte.trim();

        horizontalLabels.setComponent(uiComponent);

        mainInformationsLayout.addView(horizontalLabels);

        horizontalLabels = new BREDCompoundHorizontalLabels(getActivity());
        uiComponent = new BREDUIComponent();

        uiComponent.label = "Versement initial";
        // For example, a montantOuverture of 500 is shown as "500 €".
        uiComponent.value = subscriptionForm.montantOuverture + " €";

        horizontalLabels.setComponent(uiComponent);

        mainInformationsLayout.addView(horizontalLabels);

        horizontalLabels = new BREDCompoundHorizontalLabels(getActivity());
        uiComponent = new BREDUIComponent();

        uiComponent.label = "Prélevé sur";
        // The debit row joins the poste label, the account number and the poste title, for example
        // "Compte n°123 / Name".
        uiComponent.value = subscriptionForm.libellePosteDebit.trim() + " n°" + subscriptionForm.numCompteDebit + " / " + subscriptionForm.intitulePosteDebit.trim();

        horizontalLabels.setComponent(uiComponent);

        mainInformationsLayout.addView(horizontalLabels);

        horizontalLabels = new BREDCompoundHorizontalLabels(getActivity());
        uiComponent = new BREDUIComponent();

        uiComponent.label = "Durée";
        uiComponent.value = subscriptionForm.duree + " ans";

        horizontalLabels.setComponent(uiComponent);

        mainInformationsLayout.addView(horizontalLabels);

        horizontalLabels = new BREDCompoundHorizontalLabels(getActivity());
        uiComponent = new BREDUIComponent();

        uiComponent.label = "Date d'échéance";
        uiComponent.value = subscriptionForm.dateEcheance;

        horizontalLabels.setComponent(uiComponent);

        mainInformationsLayout.addView(horizontalLabels);

        horizontalLabels = new BREDCompoundHorizontalLabels(getActivity());
        uiComponent = new BREDUIComponent();

        uiComponent.label = "Protection Épargne";
        // With protection, the row shows the fee, then the support account on a second line; for
        // example, cotisation 24 and compteSupport 123 give "24 € annuels prélevés sur" and "le
        // Compte n°123". Without it, the row reads "non souscrite".
        if (subscriptionForm.protection) {
            uiComponent.value = subscriptionForm.cotisation + " € annuels prélevés sur\nle Compte n°" + subscriptionForm.compteSupport;
        } else {
            uiComponent.value = "non souscrite";
        }

        horizontalLabels.setComponent(uiComponent);

        mainInformationsLayout.addView(horizontalLabels);

        // An empty TextView adds vertical space above the section title.
        TextView blankTextView = new TextView(getActivity());

        blankTextView.setText("");

        permanentInformationsLayout.addView(blankTextView);

        TextView programTextView = new TextView(getActivity());

        programTextView.setText("JE PROGRAMME MES VERSEMENTS");
        programTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.bred_blue));
        programTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.f);
        programTextView.setGravity(Gravity.CENTER);
        // The title spans the full width and is centred, at 16sp in the app's blue colour.
        permanentInformationsLayout.addView(programTextView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        horizontalLabels = new BREDCompoundHorizontalLabels(getActivity());
        uiComponent = new BREDUIComponent();

        uiComponent.label = "Compte à débiter";
        // This row combines the permanent transfer poste label and account with the debit poste's
        // title.
        uiComponent.value = subscriptionForm.libellePosteVirPerm.trim() + " n°" + subscriptionForm.compteVirPerm + " / " + subscriptionForm.intitulePosteDebit.trim();

        horizontalLabels.setComponent(uiComponent);

        permanentInformationsLayout.addView(horizontalLabels);

        horizontalLabels = new BREDCompoundHorizontalLabels(getActivity());
        uiComponent = new BREDUIComponent();

        uiComponent.label = "Montant";
        uiComponent.value = subscriptionForm.montantVirPerm + " €";

        horizontalLabels.setComponent(uiComponent);

        permanentInformationsLayout.addView(horizontalLabels);

        horizontalLabels = new BREDCompoundHorizontalLabels(getActivity());
        uiComponent = new BREDUIComponent();

        uiComponent.label = "Périodicité";
        uiComponent.value = subscriptionForm.periodicite;

        horizontalLabels.setComponent(uiComponent);

        permanentInformationsLayout.addView(horizontalLabels);

        horizontalLabels = new BREDCompoundHorizontalLabels(getActivity());
        uiComponent = new BREDUIComponent();

        uiComponent.label = "Premier versement";
        uiComponent.value = subscriptionForm.dateVir;

        horizontalLabels.setComponent(uiComponent);

        permanentInformationsLayout.addView(horizontalLabels);

        horizontalLabels = new BREDCompoundHorizontalLabels(getActivity());
        uiComponent = new BREDUIComponent();

        uiComponent.label = "Dernier versement";
        uiComponent.value = subscriptionForm.dateDernierVir;

        horizontalLabels.setComponent(uiComponent);

        permanentInformationsLayout.addView(horizontalLabels);
    }

    @SuppressWarnings("ConstantConditions")
    private void nextStep() {
        // The overlay covers the fragment during confirmation and is closed on either outcome.
        final LoadingView loadingView = new LoadingView(getActivity());

        if (getView() != null) {
            ((ViewGroup)getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        SubscriptionManager subscriptionManager = new SubscriptionManager();

        // The Boolean in the response is not inspected, so any successful call moves on to step
        // four.
        subscriptionManager.confirmPELProductForm(new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                loadingView.close();
                // Guards against a callback that arrives after the fragment has left its activity.
                if (getActivity() != null) {
                    showNextStep();
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                // Failures are shown through the hosting activity's error manager, and the user
                // stays on this summary.
                if (getActivity() != null) {
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Forwards the same answer to step four and adds that step over this one on the back stack, so
     * going back returns to this summary.
     */
    private void showNextStep() {
        Bundle args = new Bundle();

        args.putSerializable(SubscriptionPELStep4Fragment.KEY_FORM, subscriptionForm);

        Fragment fragment = new SubscriptionPELStep4Fragment();

        fragment.setArguments(args);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        transaction.addToBackStack("Quatrième étape d'une souscription livret épargne");
        transaction.add(R.id.fragment, fragment);
        transaction.commit();
    }

}
