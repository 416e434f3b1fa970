/*
 * Builds the app's alert dialogs from two private helpers. builder sets the title, the message,
 * and whether Back or an outside tap closes the dialog. show creates the dialog and displays it
 * only when the context is usable. Most public methods are presets that choose texts, buttons and
 * cancelability and then pass through show. The dialogs returned unshown are built through
 * genericRegularDialog or a direct create instead. Error dialogs take their title and message from
 * the error, with a default title as fallback.
 */
package fr.galsavio.fr.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.ui.activities.GenericSubscriptionActivity;

/**
 * The app's alert dialogs. The create and error methods show the dialog at once; the generic
 * ones and createViewAlertDialog return it for the caller to show. A null listener just closes the dialog.
 */
public class AlertDialogBuilder {

    /**
     * Button and title texts shared by the presets.
     */
    private static final String OK = "OK";
    private static final String CANCEL = "Annuler";
    private static final String LATER = "Plus tard";
    private static final String ERROR_TITLE = "Échec de la demande";

    private static AlertDialog.Builder builder(Context context, String title, String message, boolean cancelable) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable);
    }

    private static AlertDialog show(AlertDialog.Builder builder, Context context) {
        AlertDialog dialog = builder.create();
        // A null context or an activity that is already finishing skips the display. Any other
        // context, including a non-activity one, is shown. The created dialog is returned either
        // way.
        if (context != null && !(context instanceof Activity && ((Activity) context).isFinishing())) {
            dialog.show();
        }
        return dialog;
    }

    private static String title(BREDError error) {
        // A missing error or missing error title falls back to the default failure title.
        return error != null && error.getErrorTitle() != null ? error.getErrorTitle() : ERROR_TITLE;
    }

    private static String message(BREDError error) {
        // A null error gives a null message, so the dialog shows only its title and buttons.
        return error != null ? error.getErrorMessage() : null;
    }

    /** The id the screens look the dialog's text field up with (R.id.editText). */
    private static EditText field(Context context, String text) {
        EditText editText = new EditText(context);
        // getIdentifier returns 0 when no resource of that name exists, which leaves the field
        // with no id.
        editText.setId(context.getResources().getIdentifier("editText", "id", context.getPackageName()));
        editText.setText(text);
        return editText;
    }

    // ---------------------------------------------------------------- errors

    public static void errorDialog(BREDError error, Context context) {
        errorDialog(error, context, null);
    }

    public static void errorDialog(BREDError error, Context context, DialogInterface.OnClickListener listener) {
        // A null context returns before any builder is made; the dialog built here can be closed
        // with Back.
        if (context == null) return;
        show(builder(context, title(error), message(error), true).setPositiveButton(OK, listener), context);
    }

    public static void showAlertDialog(Context context, BREDError error, DialogInterface.OnClickListener listener) {
        // Same content as errorDialog but not cancelable, so only OK closes it.
        show(builder(context, title(error), message(error), false).setPositiveButton(OK, listener), context);
    }

    public static void errorDialogSMS(BREDError error, Context context, DialogInterface.OnClickListener listener) {
        // A plain error dialog with one OK button.
        errorDialog(error, context, listener);
    }

    /**
     * Sending the certificate login's SMS code: send (again, after an error) or, when allowed,
     * later.
     */
    public static void errorDialogSMSBredSecure(BREDError error, Context context, String phoneNumber, DialogInterface.OnClickListener sendListener, DialogInterface.OnClickListener laterListener, boolean canLater) {
        errorDialogSMSBredSecure(error, context, phoneNumber, sendListener, laterListener, canLater, false);
    }

    public static void errorDialogSMSBredSecure(BREDError error, Context context, String phoneNumber, DialogInterface.OnClickListener sendListener, DialogInterface.OnClickListener laterListener, boolean canLater, boolean mandatory) {
        // With an error, its title and message are shown and the button offers to resend. Without
        // one, a default title is used and the message names the phone number. A mandatory dialog
        // is not cancelable.
        AlertDialog.Builder builder = builder(context, error != null ? title(error) : "Code de sécurité", smsMessage(error, phoneNumber), !mandatory)
                .setPositiveButton(error != null ? "Renvoyer le code" : "Recevoir le code par SMS", sendListener);
        // With canLater false and mandatory true, the send button is the only way to close the
        // dialog.
        if (canLater) builder.setNegativeButton(LATER, laterListener);
        show(builder, context);
    }

    public static void errorDialogSMSBredSecureWhatsApp(BREDError error, Context context, String phoneNumber, DialogInterface.OnClickListener whatsAppListener, DialogInterface.OnClickListener smsListener, DialogInterface.OnClickListener laterListener, boolean canLater) {
        errorDialogSMSBredSecureWhatsApp(error, context, phoneNumber, whatsAppListener, smsListener, laterListener, canLater, false);
    }

    public static void errorDialogSMSBredSecureWhatsApp(BREDError error, Context context, String phoneNumber, DialogInterface.OnClickListener whatsAppListener, DialogInterface.OnClickListener smsListener, DialogInterface.OnClickListener laterListener, boolean canLater, boolean mandatory) {
        // Same texts and rules as the SMS variant, with two channel buttons: positive for the
        // messaging app and neutral for SMS.
        AlertDialog.Builder builder = builder(context, error != null ? title(error) : "Code de sécurité", smsMessage(error, phoneNumber), !mandatory)
                .setPositiveButton("Par WhatsApp", whatsAppListener)
                .setNeutralButton("Par SMS", smsListener);
        if (canLater) builder.setNegativeButton(LATER, laterListener);
        show(builder, context);
    }

    private static String smsMessage(BREDError error, String phoneNumber) {
        // An error's message takes priority over the phone number. With no number, the text refers
        // to the number known to the agency.
        if (error != null) return error.getErrorMessage();
        return "Un code de sécurité va vous être envoyé au " + (phoneNumber != null ? phoneNumber : "numéro de mobile connu de votre agence") + ".";
    }

    /** No mobile number is known: call the bank or, when allowed, do it later. */
    public static void errorSMSBredSecure(Context context, DialogInterface.OnClickListener callListener, DialogInterface.OnClickListener laterListener, boolean canLater) {
        errorSMSBredSecure(context, callListener, laterListener, canLater, false);
    }

    public static void errorSMSBredSecure(Context context, DialogInterface.OnClickListener callListener, DialogInterface.OnClickListener laterListener, boolean canLater, boolean mandatory) {
        // Not cancelable when mandatory. The call button is always present, and the later button
        // only when canLater is true.
        AlertDialog.Builder builder = builder(context, "Numéro de mobile", "Aucun numéro de mobile valide n'est associé à votre compte. Contactez votre conseiller pour le mettre à jour.", !mandatory)
                .setPositiveButton("Appeler", callListener);
        if (canLater) builder.setNegativeButton(LATER, laterListener);
        show(builder, context);
    }

    // ---------------------------------------------------------------- simple dialogs

    public static void createSimpleAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        show(builder(context, title, message, true).setPositiveButton(OK, listener), context);
    }

    public static void createSimpleInformationAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        // The same dialog as createSimpleAlertDialog.
        createSimpleAlertDialog(context, title, message, listener);
    }

    public static void createSimpleMandatoryAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        // Back and outside taps are ignored, so OK is the only way out.
        show(builder(context, title, message, false).setPositiveButton(OK, listener), context);
    }

    public static void createSimpleConfirmAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener, boolean cancelable) {
        // A single OK button, with cancelability chosen by the caller.
        show(builder(context, title, message, cancelable).setPositiveButton(OK, listener), context);
    }

    public static void confirmationSimpleMandatory(Context context, String message, DialogInterface.OnClickListener listener) {
        createSimpleMandatoryAlertDialog(context, "Confirmation", message, listener);
    }

    public static void createSimplePrevalidationDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        // The cancel button's null listener just closes the dialog.
        show(builder(context, title, message, true).setPositiveButton("Valider", listener).setNegativeButton(CANCEL, null), context);
    }

    public static void createCancelableAlertDialog(Context context, String title, String message, String positive, DialogInterface.OnClickListener listener) {
        createCancelableAlertDialog(context, title, message, positive, CANCEL, listener, null);
    }

    public static void createCancelableAlertDialog(Context context, String title, String message, String positive, String negative, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        show(builder(context, title, message, true).setPositiveButton(positive, positiveListener).setNegativeButton(negative, negativeListener), context);
    }

    public static void createDoubleMandatoryAlertDialog(Context context, String title, String message, String positive, String negative, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // Like the cancelable two-button form, but not cancelable: one of the two buttons must be
        // pressed.
        show(builder(context, title, message, false).setPositiveButton(positive, positiveListener).setNegativeButton(negative, negativeListener), context);
    }

    public static void createdDoubleInformationAlertDialog(Context context, String title, String message, String first, String second, DialogInterface.OnClickListener firstListener, DialogInterface.OnClickListener secondListener) {
        // first maps to the positive button and second to the negative one.
        show(builder(context, title, message, true).setPositiveButton(first, firstListener).setNegativeButton(second, secondListener), context);
    }

    /** A document to acknowledge before going on; refusing steps back. */
    public static void confirmationDoubleMandatoryDoc(Context context, String title, DialogInterface.OnClickListener acceptListener, DialogInterface.OnClickListener refuseListener) {
        // The text given as title goes into the message slot and no title is set. Not cancelable,
        // so the user must accept or refuse.
        show(builder(context, null, title, false).setPositiveButton("J'accepte", acceptListener).setNegativeButton(CANCEL, refuseListener), context);
    }

    public static void notificationDialog(Context context, String message, String title, String positive, DialogInterface.OnClickListener listener) {
        // The argument order puts message before title, the reverse of the other methods.
        show(builder(context, title, message, true).setPositiveButton(positive, listener).setNegativeButton(CANCEL, null), context);
    }

    // ---------------------------------------------------------------- certificate login

    /** The user has the certificate login but not on this device. */
    public static void createNeedBREDConnectActivationAlertDialog(Context context) {
        createSimpleAlertDialog(context, "Activation nécessaire", "Pour accéder à ce service, activez la connexion sécurisée sur cet appareil.", null);
    }

    public static void createNeedBREDConnectActivationSmartPinAlertDialog(Context context, DialogInterface.OnClickListener activateListener) {
        show(builder(context, "Activation nécessaire", "Pour afficher le code de votre carte, activez la connexion sécurisée sur cet appareil.", true)
                .setPositiveButton("Activer", activateListener).setNegativeButton(CANCEL, null), context);
    }

    /** The user has no certificate login: offer the subscription. */
    public static void createNeedBREDConnectSubscriptionAlertDialog(final Context context) {
        show(builder(context, "Souscription nécessaire", "Pour accéder à ce service, souscrivez à la connexion sécurisée.", true)
                .setPositiveButton("Souscrire", (dialog, which) -> {
                    Intent intent = new Intent(context, GenericSubscriptionActivity.class);
                    // The subscription screen is started from the given context with
                    // KEY_BREDCONNECT set to true.
                    intent.putExtra(GenericSubscriptionActivity.KEY_BREDCONNECT, true);
                    context.startActivity(intent);
                }).setNegativeButton(CANCEL, null), context);
    }

    // ---------------------------------------------------------------- dialogs returned unshown

    /**
     * Up to three buttons (a null text leaves one out), their text in the given colour.
     */
    public static AlertDialog genericRegularDialog(Context context, String title, String message, String positive, DialogInterface.OnClickListener positiveListener,
                                                   String neutral, DialogInterface.OnClickListener neutralListener, String negative, DialogInterface.OnClickListener negativeListener,
                                                   String buttonColor, boolean cancelable) {
        AlertDialog.Builder builder = builder(context, title, message, cancelable);
        if (positive != null) builder.setPositiveButton(positive, positiveListener);
        if (neutral != null) builder.setNeutralButton(neutral, neutralListener);
        if (negative != null) builder.setNegativeButton(negative, negativeListener);
        // The buttons exist only once the dialog is shown, so their colour is applied in the show
        // listener rather than here.
        AlertDialog dialog = builder.create();
        if (buttonColor != null) {
            dialog.setOnShowListener(d -> {
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = dialog.getButton(which);
                    // buttonColor goes through Color.parseColor, so it needs a form such as
                    // "#RRGGBB"; an unparsable string throws when the dialog is shown. A left-out
                    // button returns null and is skipped.
                    if (button != null) button.setTextColor(Color.parseColor(buttonColor));
                }
            });
        }
        return dialog;
    }

    public static AlertDialog meetingDialog(Context context, String title, String message, String first, DialogInterface.OnClickListener firstListener,
                                            String second, DialogInterface.OnClickListener secondListener, String third, DialogInterface.OnClickListener thirdListener,
                                            String buttonColor, boolean cancelable) {
        // The three texts map in order to the positive, neutral and negative buttons.
        return genericRegularDialog(context, title, message, first, firstListener, second, secondListener, third, thirdListener, buttonColor, cancelable);
    }

    public static AlertDialog genericDialog(Context context, String title, String message, String positive, DialogInterface.OnClickListener positiveListener,
                                            String neutral, DialogInterface.OnClickListener neutralListener, String negative, DialogInterface.OnClickListener negativeListener,
                                            String titleColor, String buttonColor, boolean cancelable) {
        // Built with no message, so the parsed HTML set next is the only message.
        AlertDialog dialog = genericRegularDialog(context, title, null, positive, positiveListener, neutral, neutralListener, negative, negativeListener, buttonColor, cancelable);
        // The message is HTML (bold text), its line breaks kept.
        dialog.setMessage(Html.fromHtml(message.replace("\n", "<br>")));
        return dialog;
    }

    /** A text field (found by the listener as R.id.editText) and a validation button; shown, and returned. */
    public static AlertDialog createFieldAlertDialog(Context context, String title, String text, String positive, DialogInterface.OnClickListener listener) {
        // show returns the dialog it displays, so the caller gets it back and can look up the
        // field.
        return show(builder(context, title, null, true).setView(field(context, text)).setPositiveButton(positive, listener).setNegativeButton(CANCEL, null), context);
    }

    public static AlertDialog createViewAlertDialog(Context context, View view, String positive, DialogInterface.OnClickListener listener) {
        // Created but not shown; showing it is left to the caller.
        return builder(context, null, null, true).setView(view).setPositiveButton(positive, listener).setNegativeButton(CANCEL, null).create();
    }

    // ---------------------------------------------------------------- other

    /** Asks the name to give a document; an empty name is not passed on. */
    public static void dialogFileName(Context context, final Callback<String> callback) {
        // The field is kept in a local final variable so the button's lambda reads its text at the
        // moment it is pressed.
        final EditText editText = field(context, null);
        show(builder(context, "Nom du document", null, true).setView(editText).setPositiveButton("Valider", (dialog, which) -> {
            // The name is trimmed, so "  bill  " is passed as "bill". Blank input closes the
            // dialog without calling the callback.
            String name = editText.getText().toString().trim();
            if (!name.isEmpty()) callback.success(name);
        }).setNegativeButton(CANCEL, null), context);
    }

    /** The mortgage team's contact; the call button opens the dialer. */
    public static void immoCollectContact(final Context context, final String phoneNumber, String text, String timezone) {
        // The timezone note follows a blank line with an asterisk; a null timezone adds nothing.
        String message = text + (timezone != null ? "\n\n* " + timezone : "");
        show(builder(context, "Contact", message, true).setPositiveButton("Appeler le " + phoneNumber, (dialog, which) -> {
            try {
                // ACTION_DIAL opens the dialer with the number filled in and needs no call
                // permission. Any exception, such as no dialer app being present, is printed and
                // the dialog still closes.
                context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).setNegativeButton("Fermer", null), context);
    }
}
