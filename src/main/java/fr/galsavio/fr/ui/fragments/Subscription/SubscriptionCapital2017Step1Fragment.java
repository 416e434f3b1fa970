/*
 * Shows the first step of a capital-increase subscription. The SubscriptionCapitalInfo read from
 * the arguments in onCreate drives what onCreateView renders: a greeting, a rights text chosen by
 * the member's situation, and the list of eligible accounts. If there is no eligible account, a
 * dialog explains why and finishes the host activity. The more-info button opens its link either
 * in the in-app document viewer or through an ACTION_VIEW intent. The next button stacks the
 * second step on top of this fragment.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Subscription.SubscriptionCapitalInfo;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.List;

public class SubscriptionCapital2017Step1Fragment extends BREDFragment {

    /**
     * Stays null when no arguments or no value under the key were given; the screen then shows
     * only the greeting, and the more-info button shows an error dialog instead.
     */
    private SubscriptionCapitalInfo subscriptionCapitalInfo;

    private TextView productTitleTextView;
    private TextView infos, secondTitle;
    private LinearLayout eligibleAccounts;
    private LayoutInflater mInflater;
    /**
     * Argument key under which callers must put a Serializable SubscriptionCapitalInfo.
     */
    public static String KEY_SUB_CAPITAL_2017 = "SubscriptionCapitalInfo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Argument
        Bundle arguments = getArguments();
        if (arguments != null) {
            subscriptionCapitalInfo = (SubscriptionCapitalInfo) arguments.getSerializable(KEY_SUB_CAPITAL_2017);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept so that displayProductInfo can inflate one row per eligible account into
        // eligibleAccounts.
        mInflater = inflater;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_subscription_capital2017_step_1, container, false);

        //View
        productTitleTextView = (TextView) view.findViewById(R.id.titleTextView);
        infos = (TextView) view.findViewById(R.id.infos);
        secondTitle = (TextView) view.findViewById(R.id.secondTitle);
        eligibleAccounts = (LinearLayout) view.findViewById(R.id.eligibleAccounts);
        AppCompatButton moreInfoButton = (AppCompatButton) view.findViewById(R.id.moreInfoButton);
        AppCompatButton previousStepButton = (AppCompatButton) view.findViewById(R.id.previousStepButton);

        previousStepButton.setOnClickListener(clickedView -> getActivity().finish());
        moreInfoButton.setOnClickListener(clickedView -> {
            if (subscriptionCapitalInfo != null) {
                showMoreInfo(subscriptionCapitalInfo.lienEnSavoirPlusPDF);
            }else{
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(),"Information", "Des informations sont manquantes. Veuillez relancer la page." , (dialog, which) -> {
                    getActivity().finish();
                });
            }
        });

        AppCompatButton nextStepButton = (AppCompatButton) view.findViewById(R.id.nextStepButton);
        nextStepButton.setOnClickListener(clickedView -> {
            nextStep();
        });

        // Called even without info, because it builds the greeting before checking
        // subscriptionCapitalInfo.
        displayProductInfo();

        if (subscriptionCapitalInfo != null) {
            displayProductInfo();
        }

        return view;
    }

    /**
     * Does nothing until the views are bound, since it is guarded on productTitleTextView. It
     * requires compteSupport to be set whenever info is present, because that field is read
     * without a check.
     */
    private void displayProductInfo() {

        if (productTitleTextView != null) {

            User user = UserManager.getUser();

            String userTitle = "";
            if (user != null) {
                // Civility is upper-cased and followed by a space only when present; for example
                // civilite "mme", prenom "A", nom "B" gives "MME A B".
                userTitle = userTitle + ((user.civilite != null) ? user.civilite.toUpperCase() + " " : "") + user.prenom + " " + user.nom;
            }
            productTitleTextView.setText("BONJOUR " + userTitle + "\nVOUS SOUHAITEZ SOUSCRIRE À\nL' AUGMENTATION DE CAPITAL 2022.");

            if (subscriptionCapitalInfo != null) {
                // 3 cas
                // CAS 1 : Nouveau sociétaire
                // CAS 2 : Sociétaire avec droit minimum
                // CAS 3 : Sociétaire détenant plus de parts que ses droits (droits irréductibles)

                Account compteSupport = subscriptionCapitalInfo.compteSupport;
                // A non-member account falls to case 1; a member account goes to case 2 or case 3
                // depending on the parts held.
                if (compteSupport.societaire) {

                    // The test is strict: with dps 10, holding 10 parts gives case 2 and holding
                    // 11 gives case 3.
                    if (compteSupport.nbPartsDetenues > subscriptionCapitalInfo.dps) {
                        // CAS 3
                        secondTitle.setText("VOS DROITS IRRÉDUCTIBLES");

                        // The resource is filled with six values in order: dps, parts held, share
                        // value, date label, maximum parts and maximum amount; the money values go
                        // through formatMoney.
                        String textRights = getResources().getString(R.string.subscription_capital2018_vip_rights_information, SommeNumberFormat.format(Double.valueOf(subscriptionCapitalInfo.dps)), "" + subscriptionCapitalInfo.compteSupport.nbPartsDetenues, SommeNumberFormat.formatMoney(Double.valueOf(subscriptionCapitalInfo.valeurPart)), subscriptionCapitalInfo.libelleDateParticipation, "" + subscriptionCapitalInfo.nbDroitPartMax, SommeNumberFormat.formatMoney(Double.valueOf(subscriptionCapitalInfo.montantPartsMax)));

                        infos.setText(textRights);

                    } else {
                        // CAS 2
                        secondTitle.setText("VOUS ÊTES SOCIÉTAIRE");
                        // Unlike case 3, the share value is inserted as raw text by concatenation
                        // here, without money formatting.
                        String textRights = String.format( getResources().getString(R.string.subscription_capital2018_min_rights_information),  "" + subscriptionCapitalInfo.compteSupport.nbPartsDetenues, "" + subscriptionCapitalInfo.valeurPart, subscriptionCapitalInfo.libelleDateParticipation);

                        infos.setText(textRights);
                    }

                } else {
                    // CAS 1
                    secondTitle.setText("DEVENEZ SOCIÉTAIRE");
                    String textRights = getResources().getString(R.string.subscription_capital2018_new_rights_information);

                    infos.setText(textRights);
                }

                // Clears rows from an earlier call so that rendering again does not duplicate the
                // accounts.
                eligibleAccounts.removeAllViewsInLayout();
                List<Account> comptesEligiblesAccounts = subscriptionCapitalInfo.comptesEligibles;

                if (comptesEligiblesAccounts != null) {
                    for (Account account : comptesEligiblesAccounts) {
                        View view = mInflater.inflate(R.layout.fragment_subscription_capital2017_item, eligibleAccounts, false);

                        TextView accountNumber = (TextView) view.findViewById(R.id.accountName);
                        // The row reads "Cpt n°", the formatted number, " - ", then the account
                        // label with surrounding spaces trimmed.
                        accountNumber.setText("Cpt n°" + account.numeroFormate + " - " + account.intitule.trim());

                        eligibleAccounts.addView(view);
                    }
                }

                // A null or empty list counts as no eligible account. The dialog is skipped when
                // detached, because it needs the activity.
                if ((comptesEligiblesAccounts == null || comptesEligiblesAccounts.size() == 0) && getActivity() != null) {

                    List<Account> comptesDemandesEnCoursAccounts = subscriptionCapitalInfo.comptesDemandesEnCours;

                    // Pending requests mean the user already subscribed, so that message is shown
                    // instead of the generic one about having no eligible account.
                    if (comptesDemandesEnCoursAccounts != null && comptesDemandesEnCoursAccounts.size() > 0) {

                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information", getString(R.string.subscription_capital_allready_subscribe), (dialog, which) -> {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        });

                    } else {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information", "Vous n'avez pas de compte éligible pour l'augmentation de capital", (dialog, which) -> {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        });
                    }
                }
            }
        }
    }

    private void showMoreInfo(String urlString) {

        if (urlString != null) {

            // The test matches "pdf" anywhere in the lower-cased URL, so ".../Doc.PDF" opens in
            // the document viewer, while a link without it goes to an external ACTION_VIEW.
            boolean pdf = urlString.toLowerCase().contains("pdf");
            if (pdf) {
                Document.showDocument("Plus d'informations", urlString, getFragmentManager());
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
            }
        }
    }

    private void nextStep() {

        // The second step is created with no arguments, so it does not receive
        // subscriptionCapitalInfo from here.
        SubscriptionCapital2017Step2Fragment nextStepFragment = new SubscriptionCapital2017Step2Fragment();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack("Seconde étape d'une augmentation capital");
        // Using add rather than replace keeps step 1 under step 2, and the back-stack entry means
        // Back removes step 2 and shows step 1 again.
        transaction.add(R.id.fragment, nextStepFragment);
        transaction.commit();
    }
}
