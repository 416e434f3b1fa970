/*
 * Shows server errors (BREDError) as alert dialogs on one activity, and cleans server error text.
 * An error goes straight to showAlertDialog when an activity was supplied; otherwise it is
 * appended to a list, and nextMessage hands the head of that list to showAlertDialog and removes
 * it. Each dialog's click listener calls nextMessage again, so closing one dialog moves on to the
 * next queued error. cleanErrorMessage is static and needs no instance.
 */
package fr.galsavio.fr.data.managers;

import android.content.DialogInterface;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.utils.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class ErrorManager {

    /**
     * Set only by the constructor and never reassigned, so every call on one instance takes the
     * same branch.
     */
    private BREDActivity    activity = null;
    /**
     * First-in, first-out queue: errors are added at the end and read and removed at index 0.
     */
    private List<BREDError> errorMessageList = new ArrayList<>();

    public ErrorManager(BREDActivity activity) {
        this.activity = activity;
    }

    /**
     * With an activity the error is shown at once and never queued; without one it is queued and
     * nextMessage runs straight away.
     */
    public void addErrorMessage(BREDError error) {
        if (activity != null) {
            showAlertDialog(activity, error);
        } else {
            errorMessageList.add(error);
            nextMessage();
        }
    }

    /**
     * Takes the same two paths as the one-argument overload; canDismiss is not read.
     */
    public void addErrorMessage(BREDError error, boolean canDismiss) {

        if (activity != null) {
            showAlertDialog(activity, error);
        } else {
            errorMessageList.add(error);
            nextMessage();
        }
    }

    /**
     * The head is removed only after showAlertDialog returns. For a queue [A, B], the call shows A
     * and leaves [B]; a click on A's dialog calls this again, which shows B and leaves []. An
     * empty list does nothing.
     */
    private void nextMessage() {
        if (errorMessageList.size() > 0) {
            showAlertDialog(activity, errorMessageList.get(0));
            errorMessageList.remove(0);
        }
    }

    /**
     * Shows nothing, and registers no listener, when the activity or error is null or the activity
     * reports finishing or stopping. In that case no click will call nextMessage. Any exception
     * thrown while building or showing the dialog is caught and printed, so callers never see it.
     */
    public void showAlertDialog(final BREDActivity activity, BREDError error) {
        try {
            if (activity != null && error != null && !activity.isFinishing() && !activity.isStopping()) {
                AlertDialogBuilder.showAlertDialog(activity, error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs for whichever button is pressed (which is ignored), chaining on to
                        // the next queued error.
                        nextMessage();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove all unwanted text and character from error message
     *
     * @param errorMessage error message
     * @return cleaned message
     */
    public static String cleanErrorMessage(String errorMessage) {

        // The four fixed passages are matched literally, because String.replace takes a
        // CharSequence and not a regex. Every occurrence is removed. errorMessage must not be
        // null, or the first replace throws NullPointerException.
        String toRemoveText1 = "Nous vous remercions de bien vouloir contacter votre conseiller NORBANK ou un conseiller NORBANK Direct: " +
                "    \t Depuis la Métropole au  0 800 000 101  du lundi au vendredi de 8h00 à 22h00,  le samedi de 8h00 à 17h00 (0,34 eur/min) " +
                "  \t Depuis les Antilles au  0 800 000 102  du lundi au vendredi de 6h00 à 16h00,  le samedi de 8h00 à 11h00 (0,31 eur/min) " +
                "  \t Depuis la Guyane au  0 800 000 102  du lundi au vendredi de 6h00 à 17h00,  le samedi de 8h00 à 12h00 (0,28 eur/min) " +
                "  \t Depuis la Réunion au  0 800 000 102  du lundi au vendredi de 11h00 à minuit,  le samedi de 11h00 à 19h00 (0,31 eur/min) " +
                "  Depuis l'étranger au  +33 800 000 101  ou au  +33 1 00 00 01 03  (coût d'un appel international)";

        String toRemoveText2 = "Nous vous remercions de bien vouloir nous en excuser et de réessayer ultérieurement. " +
                " Vous pouvez également contacter votre conseiller NORBANK ou un conseiller NORBANK Direct: " +
                "    \t Depuis la Métropole au  0 800 000 101  du lundi au vendredi de 8h00 à 22h00,  le samedi de 8h00 à 17h00 (0,34 eur/min) " +
                "  \t Depuis les Antilles au  0 800 000 102  du lundi au vendredi de 6h00 à 16h00,  le samedi de 8h00 à 11h00 (0,31 eur/min) " +
                "  \t Depuis la Guyane au  0 800 000 102  du lundi au vendredi de 6h00 à 17h00,  le samedi de 8h00 à 12h00 (0,28 eur/min) " +
                "  \t Depuis la Réunion au  0 800 000 102  du lundi au vendredi de 11h00 à minuit,  le samedi de 11h00 à 19h00 (0,31 eur/min) " +
                "  Depuis l'étranger au  +33 800 000 101  ou au  +33 1 00 00 01 03  (coût d'un appel international)";

        String toRemoveText3 = "Vous pouvez également contacter votre conseiller NORBANK ou un conseiller NORBANK Direct: <br/><br/>" +
                "<a target=\"_blank\" href=\"tel:0800000104\" target=\"_blank\"> <img src=\"https://www.bank.example/brd_images/tel/bds_part\" /></a><br/><br/>" +
                "Depuis:<br/><ul class=\"lato-reg-15 space-left20\"><li>la Métropole: du lundi au vendredi de 8h à 22h et le samedi de 8h à 17h.</li><li>les Antilles: du lundi au vendredi de 6h à 16h et le samedi de 8h à 11h.</li><li>la Guyane: du lundi au vendredi de 6h à 17h et le samedi de 8h à 12h.</li>" +
                "<li>la Réunion: du lundi au vendredi de 11h à minuit et le samedi de 11h à 19h.</li></ul><br/>Depuis l'étranger, coût d'un appel international: <br/><a target=\"_blank\" " +
                "href=\"tel:+33100000103\" class=\"call-us\"> <img src=\"https://www.bank.example/brd_images/tel/bds_etranger2\" /></a><br/> du lundi au vendredi de 8h à 22h et le samedi de 8h à 17h.";

        // Equals the tail of toRemoveText3 that follows the word Direct. It catches the same block
        // when the lead-in sentence differs.
        String toRemoveText4 = ": <br/><br/>" +
                "<a target=\"_blank\" href=\"tel:0800000104\" target=\"_blank\"> <img src=\"https://www.bank.example/brd_images/tel/bds_part\" /></a><br/><br/>" +
                "Depuis:<br/><ul class=\"lato-reg-15 space-left20\"><li>la Métropole: du lundi au vendredi de 8h à 22h et le samedi de 8h à 17h.</li><li>les Antilles: du lundi au vendredi de 6h à 16h et le samedi de 8h à 11h.</li><li>la Guyane: du lundi au vendredi de 6h à 17h et le samedi de 8h à 12h.</li>" +
                "<li>la Réunion: du lundi au vendredi de 11h à minuit et le samedi de 11h à 19h.</li></ul><br/>Depuis l'étranger, coût d'un appel international: <br/><a target=\"_blank\" " +
                "href=\"tel:+33100000103\" class=\"call-us\"> <img src=\"https://www.bank.example/brd_images/tel/bds_etranger2\" /></a><br/> du lundi au vendredi de 8h à 22h et le samedi de 8h à 17h.";

        // A plain-text form of the same contact block, with newlines in place of HTML tags. It is
        // replaced by "." rather than removed, so the sentence before it still ends with a full
        // stop.
        String toRemoveText5 = ": \n\n" +
                "téléphone: 0800000104\n\n" +
                "Depuis:\n" +
                "la Métropole: du lundi au vendredi de 8h à 22h et le samedi de 8h à 17h.\n" +
                "les Antilles: du lundi au vendredi de 6h à 16h et le samedi de 8h à 11h.\n" +
                "la Guyane: du lundi au vendredi de 6h à 17h et le samedi de 8h à 12h.\n" +
                "la Réunion: du lundi au vendredi de 11h à minuit et le samedi de 11h à 19h.\n" +
                "\nDepuis l'étranger, coût d'un appel international: \nté" +
                "léphone: +33100000103 \n" +
                "du lundi au vendredi de 8h à 22h et le samedi de 8h à 17h.";

        // Order matters: toRemoveText3 must be removed before toRemoveText4. If toRemoveText4 went
        // first, it would consume the end of toRemoveText3, and the lead-in phrase would be left
        // behind unmatched.
        return errorMessage.replace(toRemoveText1, "").replace(toRemoveText2, "").replace(toRemoveText3, "").replace(toRemoveText4, "").replace(toRemoveText5, ".");
    }
}
