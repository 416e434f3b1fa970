/*
 * Opens PDF documents in dialog fragments. Each method puts the title, data URL and button labels
 * into a Bundle under the viewer's key constants, sets it as the fragment's arguments, attaches
 * click listeners, and shows the fragment through the given FragmentManager under an empty tag.
 * The showDocument overloads and showDocumentToSign all funnel into showGenericDocument, which
 * only writes keys whose values are present. showDocumentAuthent and
 * showDocumentLifeInsuranceCompart instead fix the labels "VALIDER" and "ANNULER" and set whether
 * an outside touch dismisses the dialog. showDocumentOld uses the older viewer with the same keys.
 */
package fr.galsavio.fr.utils;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import fr.galsavio.fr.ui.fragments.PDFViewerFragment;
import fr.galsavio.fr.ui.fragments.PDFViewerOldFragment;

public class Document {
    /**
     * The caller's listener receives the validate action, and cancelling runs a no-op. Outside
     * touches do not dismiss the dialog.
     */
    public static void showDocumentAuthent(String title, String dataURL, FragmentManager manager, DialogInterface.OnClickListener listener) {
        PDFViewerFragment pdfViewerFragment = new PDFViewerFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PDFViewerFragment.KEY_TITLE, title);
        bundle.putString(PDFViewerFragment.KEY_DATA, dataURL);
        bundle.putString(PDFViewerFragment.KEY_ACTION_TEXT, "VALIDER");
        bundle.putBoolean(PDFViewerFragment.KEY_CANCELABLE_OUTSIDE, false);
        bundle.putString(PDFViewerFragment.KEY_CANCEL_ACTION_TEXT, "ANNULER");
        pdfViewerFragment.setArguments(bundle);
        pdfViewerFragment.setActionListener(listener);
        pdfViewerFragment.setCancelListener((dialog, which) -> {

        });
        pdfViewerFragment.show(manager, "");

    }
    /**
     * No action listener is set here, only a no-op cancel listener. Unlike the authentication
     * variant, an outside touch may dismiss the dialog.
     */
    public static void showDocumentLifeInsuranceCompart(String dataURL, FragmentManager manager) {
        PDFViewerFragment pdfViewerFragment = new PDFViewerFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PDFViewerFragment.KEY_TITLE, "Information");
        bundle.putString(PDFViewerFragment.KEY_DATA, dataURL);
        bundle.putString(PDFViewerFragment.KEY_ACTION_TEXT, "VALIDER");
        bundle.putBoolean(PDFViewerFragment.KEY_CANCELABLE_OUTSIDE, true);
        bundle.putString(PDFViewerFragment.KEY_CANCEL_ACTION_TEXT, "ANNULER");
        pdfViewerFragment.setArguments(bundle);
        pdfViewerFragment.setCancelListener((dialog, which) -> {

        });
        pdfViewerFragment.show(manager, "");
    }
    /**
     * Shows the document with no title, no action label and a no-op action listener.
     */
    public static void showDocument(String dataURL, FragmentManager manager) {
        showDocument(null, dataURL, manager);
    }

    /**
     * Uses "Signer" as the action label and hands the caller's listener the click.
     */
    public static void showDocumentToSign(String title, String dataURL, FragmentManager manager, DialogInterface.OnClickListener listener) {
        showGenericDocument(title, dataURL, "Signer", manager, listener);
    }

    public static void showDocument(String title, String dataURL, FragmentManager manager) {
        showGenericDocument(title, dataURL, null, manager, null);
    }

    /**
     * Null title or action text leaves that key out of the Bundle, so the fragment falls back to
     * its own default for it. A null listener is replaced by a no-op, so an action listener is
     * always set.
     */
    public static void showGenericDocument(String title, String dataURL, String actionText, FragmentManager manager, DialogInterface.OnClickListener listener) {
        PDFViewerFragment pdfViewerFragment = new PDFViewerFragment();
        Bundle bundle = new Bundle();
        if (title != null) {
            bundle.putString(PDFViewerFragment.KEY_TITLE, title);
        }
        bundle.putString(PDFViewerFragment.KEY_DATA, dataURL);
        if (actionText != null) {
            bundle.putString(PDFViewerFragment.KEY_ACTION_TEXT, actionText);
        }
        pdfViewerFragment.setArguments(bundle);
        if (listener != null) {
            pdfViewerFragment.setActionListener(listener);
        } else {
            pdfViewerFragment.setActionListener((dialog, which) -> {

            });
        }
        pdfViewerFragment.show(manager, "");
    }

    /**
     * The arguments use PDFViewerFragment's key constants, which the older viewer must read under
     * the same names.
     */
    public static void showDocumentOld(String title, String dataURL, FragmentManager manager) {
        PDFViewerOldFragment pdfViewerFragment = new PDFViewerOldFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PDFViewerFragment.KEY_TITLE, title);
        bundle.putString(PDFViewerFragment.KEY_DATA, dataURL);
        pdfViewerFragment.setArguments(bundle);
        pdfViewerFragment.setActionListener((dialog, which) -> {

        });
        pdfViewerFragment.show(manager, "");
    }
}
