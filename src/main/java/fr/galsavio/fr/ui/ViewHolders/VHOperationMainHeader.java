/*
 * Fills the top header of an account's operations list: the balance, an optional
 * authorised-overdraft amount and a pending-operations line that later alternates with the
 * forecast balance. bind sets the balance, asks AccountManager for the overdraft authorisation
 * when the user and account meet several conditions, and then calls showIntraday. Tapping the
 * overdraft row opens a dialog built by the static dialogDecouvertBRED, which offers to book an
 * advisor meeting or view a document. showIntraday starts a timer after a delay that fades the
 * pending line between two texts, using isIntradayDisplayed to track which one is shown.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Decouvert;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.AdvisorMeetingActivity;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.items.OperationHeaderItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Anim;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.SommeNumberFormat;

public class VHOperationMainHeader extends RecyclerView.ViewHolder {

    public BREDActivity mContext;

    /**
     * True while the pending-operations amount is shown; it starts true, so the first timer tick
     * switches to the forecast balance.
     */
    private boolean isIntradayDisplayed;
    /**
     * Replaced on each bind that has pending operations; the delayed Handler starts whichever
     * timer is stored when its delay ends.
     */
    private CountDownTimer countDownTimer;

    // region UI
    public LinearLayout intradayContainer;
    public LinearLayout decouvertContainer;

    public LoadingView loadingViewDecouvert;
    public AppCompatTextView mainAmountTextView;
    public AppCompatTextView intradayTitle;
    public AppCompatTextView decouvertAmount;
    public AppCompatTextView intraday;


    public VHOperationMainHeader(View itemView, BREDActivity context) {
        super(itemView);

        isIntradayDisplayed = true;
        mContext = context;

        mainAmountTextView = itemView.findViewById(R.id.amountTextView);
        intradayTitle = itemView.findViewById(R.id.intradayTitle);
        intradayContainer = itemView.findViewById(R.id.intradyContainer);

        loadingViewDecouvert = itemView.findViewById(R.id.loadingViewDecouvert);
        decouvertContainer = itemView.findViewById(R.id.decouvertContainer);
        decouvertAmount = itemView.findViewById(R.id.decouvertAmount);
        intraday = itemView.findViewById(R.id.intraday);
    }
    // endregion

    public void bind(OperationHeaderItem operationHeaderItem){

        mainAmountTextView.setText(operationHeaderItem.amount);
        // Sets the accessibility description from the same amount text.
        BREDUtils.setContentDescription(mainAmountTextView,operationHeaderItem.amount);

        final User user = UserManager.getUser();
        // The overdraft is fetched only for users with the authorisation feature on, an account
        // with a number, a nature code equal to "000" and a universe key of "P" or "R", all
        // compared ignoring case.
        if (user != null && user.activationAutorisationDecouvert && operationHeaderItem.poste != null && operationHeaderItem.poste.account != null && operationHeaderItem.poste.account.numero != null && operationHeaderItem.poste.codeNature != null && operationHeaderItem.poste.codeNature.equalsIgnoreCase("000") && user.universKey != null && (user.universKey.equalsIgnoreCase("P") || user.universKey.equalsIgnoreCase("R"))) {
            if (loadingViewDecouvert != null)
                loadingViewDecouvert.start();

            // The container's visibility changes only in the success callback; if the conditions
            // fail or the request fails, it keeps whatever state the layout or a previous bind
            // gave it.
            AccountManager.getAutorisationDecouvert(operationHeaderItem.poste.account.numero, new Callback<Decouvert>() {
                @Override
                public void success(Decouvert decouvert) {
                    if (loadingViewDecouvert != null)
                        loadingViewDecouvert.close();

                    if (decouvert != null && decouvert.isActive) {
                        decouvertContainer.setVisibility(View.VISIBLE);
                        // Shows the formatted authorised amount with a euro sign, while the
                        // accessibility text uses the raw number.
                        decouvertAmount.setText( SommeNumberFormat.formatMoney(decouvert.amountAuthorized) + " €");
                        BREDUtils.setContentDescription(decouvertAmount, decouvert.amountAuthorized + " €");
                        decouvertContainer.setOnClickListener(view -> {
                            // The click handler captures this response's amount, so the dialog
                            // shows the value from the latest fetch.
                            String msg = "\n<b>Découvert autorisé : \n   " + SommeNumberFormat.formatMoney(decouvert.amountAuthorized) + "€</b>\n\nSi vous voulez adapter le montant de votre autorisation de découvert, prenez rendez vous avec votre conseiller.";
                            dialogDecouvertBRED(mContext, msg);
                        });

                    } else {
                        decouvertContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingViewDecouvert != null)
                        loadingViewDecouvert.close();
                }
            });
        }

        showIntraday(operationHeaderItem);
    }


    /**
     * Builds and shows a three-button dialog: positive opens the advisor meeting screen with a
     * preselected topic, neutral shows a document loaded from the configured base URL, negative
     * only closes; each button dismisses the dialog after its action.
     */
    public static void dialogDecouvertBRED(BREDActivity activity, String message) {

        String title = "Découvert autorisé - Champ Libre Accueil";

        String buttonPositive = "Prendre rendez-vous";
        DialogInterface.OnClickListener onPositiveClickListener = (dialogInterface, i) -> {
            AdvisorMeetingActivity.launchWithPreselection(activity, "PCPART");
            dialogInterface.dismiss();
        };

        String buttonNeutral = "Consulter document";
        DialogInterface.OnClickListener onNeutralClickListener = (dialogInterface, i) -> {
            Document.showDocument(Config.getBaseURL() + "/applications/documentPdf/getPdfGEDSurnom/" + "BRE_CLAC_CG", activity.getSupportFragmentManager());
            dialogInterface.dismiss();
        };

        String buttonNegative = "Ok";
        DialogInterface.OnClickListener onNegativeClickListener = (dialogInterface, i) -> {
            dialogInterface.dismiss();
        };

        AlertDialogBuilder.genericDialog(activity, title, message, buttonPositive, onPositiveClickListener, buttonNeutral, onNeutralClickListener, buttonNegative, onNegativeClickListener, null, null, true).show();
    }

    private void showIntraday(final OperationHeaderItem operationHeaderItem) {
        // Zero pending operations hides the line with INVISIBLE, which, unlike GONE, keeps its
        // space in the layout.
        if (operationHeaderItem.intraday != 0) {
            // Adds a "+ " prefix unless the text already has a "-", e.g. "12,00 €" becomes "+
            // 12,00 €" and "-8,00 €" stays as it is.
            final String intradayStr = !operationHeaderItem.pendingOperation.contains("-") ? "+ " + operationHeaderItem.pendingOperation : operationHeaderItem.pendingOperation;
            intradayContainer.setVisibility(View.VISIBLE);
            intraday.setText(intradayStr);
            BREDUtils.setContentDescription(intraday, intradayStr);

            // The timer has a 5000 ms duration and a 5000 ms tick interval; each tick flips
            // isIntradayDisplayed and fades both texts, and onFinish does nothing.
            countDownTimer = new CountDownTimer(5000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    isIntradayDisplayed = !isIntradayDisplayed;
                    if (isIntradayDisplayed) {
                        Anim.setUpFadeAnimation(intraday, intradayStr);
                        BREDUtils.setContentDescription(intraday, intradayStr);

                        Anim.setUpFadeAnimation(intradayTitle, "Opérations à venir");

                    } else {
                        String currencySymbol = "€";
                        // The currency symbol defaults to "€" unless the account balance carries
                        // one.
                        if (operationHeaderItem.poste.solde != null && operationHeaderItem.poste.solde.monnaie != null && operationHeaderItem.poste.solde.monnaie.symbole != null)
                            currencySymbol = operationHeaderItem.poste.solde.monnaie.symbole;

                        // The forecast balance is the current balance plus pending operations,
                        // e.g. 100.0 + (-30.0) = 70.0.
                        double solde = operationHeaderItem.solde + operationHeaderItem.intraday;
                        Anim.setUpFadeAnimation(intraday, SommeNumberFormat.formatMoney(solde) + " " + currencySymbol);
                        BREDUtils.setContentDescription(intraday, solde + " " + currencySymbol);
                        Anim.setUpFadeAnimation(intradayTitle, "Solde prévisionnel");
                    }
                }

                @Override
                public void onFinish() {
                }
            };

            // The timer starts only after a 5000 ms delay on a Handler bound to the current
            // thread's looper, so the pending amount stays visible at least that long.
            new Handler().postDelayed(() -> {
                if (countDownTimer != null) {
                    countDownTimer.start();
                }
            }, 5000);

        } else {
            intradayContainer.setVisibility(View.INVISIBLE);
        }

    }

}
