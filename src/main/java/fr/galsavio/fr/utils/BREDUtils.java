/*
 * Formats text for screens and screen readers, and shows a fraud-warning bottom sheet.
 * setContentDescription turns an amount into a spoken French form and installs it through an
 * accessibility delegate, so accessibility services read the rewritten string while the view still
 * shows the original text. The two name helpers share capitalize3 for the family-name casing and
 * differ only in word order. bsdFraude builds, wires and shows its dialog in one call.
 */
package fr.galsavio.fr.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BREDUtils {

    public static void setContentDescription(View view, String value) {
        // Whitespace runs are stripped first, then no-break spaces, which the default \s class
        // does not match. Dots become commas so both decimal separators are read alike. Any "-",
        // not only a leading one, becomes "moins". The comma is padded before it is replaced, so
        // the word stays apart from the digits. Trace for "-1 234,56€": it becomes "-1234,56€" and
        // then " moins 1234 virgule 56 euros ".
        String description = value.replaceAll("\\s+", "")
                .replaceAll("\u00a0", "")
                .replaceAll(" ", "")
                .replace(".", ",")
                .replace("€", " euros ")
                .replace("-", " moins ")
                .replace(",", " , ")
                .replace(",", "virgule");

        // Only TextView-based views get a delegate, and any other view is left unchanged. The
        // description is captured once, so later changes to the view's text are not reflected in
        // what is spoken.
        if (view instanceof TextView) {
            ((TextView) view).setAccessibilityDelegate(new View.AccessibilityDelegate() {

                @Override
                public void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfo info) {
                    // The default fill-in must run first, because it copies the view's own text
                    // into the node; setting the text afterwards replaces it with the spoken form.
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setText(description);
                }
            });
        } else if (view instanceof AppCompatTextView) {
            ((AppCompatTextView) view).setAccessibilityDelegate(new View.AccessibilityDelegate() {

                @Override
                public void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setText(description);
                }
            });
        } else if (view instanceof EditText) {
            ((EditText) view).setAccessibilityDelegate(new View.AccessibilityDelegate() {

                @Override
                public void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setText(description);
                }
            });
        } else if (view instanceof AppCompatEditText) {
            ((AppCompatEditText) view).setAccessibilityDelegate(new View.AccessibilityDelegate() {

                @Override
                public void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setText(description);
                }
            });
        }
    }

    /**
     * Each run of ASCII letters becomes one capitalised word, and any other character is copied
     * unchanged and ends the word. "dUPONT-martin" gives "Dupont-Martin". Accented letters fall
     * outside [a-z] even with CASE_INSENSITIVE, so "éLODIE" gives "éLodie".
     */
    private static String capitalize3 (String origText) {
        StringBuffer resultString = new StringBuffer();
        Pattern pattern = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(origText);

        while (matcher.find()) {
            matcher.appendReplacement(resultString, matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
        }

        matcher.appendTail(resultString);

        return resultString.toString();
    }

    /**
     * Family name first, then the given name in capitals: ("dupont", "marie") gives "Dupont
     * MARIE". A null or empty part becomes "", but the separating space is kept.
     */
    public static String capitalizeFirstName(String nom, String prenom){
        String firstLetter = "";
        if (nom != null && !nom.isEmpty()) {
            nom = capitalize3(nom);
        } else {
            nom = "";
        }

        firstLetter = nom;
        firstLetter += " ";
        firstLetter += (prenom != null && !prenom.isEmpty())  ? prenom.toUpperCase() : "";

        return firstLetter;
    }

    /**
     * Same casing as capitalizeFirstName with the order reversed: ("dupont", "marie") gives "MARIE
     * Dupont".
     */
    public static String capitalizeName(String nom, String prenom) {
        String firstLetter = "";
        if (nom != null && !nom.isEmpty()) {
            nom = capitalize3(nom);
        } else {
            nom = "";
        }

        firstLetter = (prenom != null && !prenom.isEmpty()) ? prenom.toUpperCase() : "";
        firstLetter += " ";
        firstLetter += nom;

        return firstLetter;
    }
    /**
     * The sheet opens fully expanded, cannot be dragged, and ignores outside touches, so the
     * buttons are the only way out.
     */
    public static void bsdFraude(Activity mContext){
        final BottomSheetDialog dialog = new BottomSheetDialog(mContext);
        dialog.setOnShowListener(shownDialog -> {
            BottomSheetDialog d = (BottomSheetDialog) shownDialog;
            d.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        dialog.getBehavior().setDraggable(false);

        View view = View.inflate(mContext, R.layout.retirement_bottom_dialog_fraude, null);
        dialog.setContentView(view);

        // The parent exists only after setContentView has placed the layout in the sheet
        // container. Clearing its background leaves only the inflated layout's own background
        // drawn.
        View bottomSheetParent = (View) view.getParent();
        bottomSheetParent.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        dialog.setCanceledOnTouchOutside(false);


        AppCompatButton callButton = dialog.findViewById(R.id.callButton);
        callButton.setOnClickListener(v -> {
            try {
                // ACTION_DIAL opens the dialer prefilled and does not place the call. Any failure
                // to start it, such as having no dialer, shows a toast instead.
                mContext.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:0123456789")));
            } catch (Exception e) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
            }
        });


        dialog.findViewById(R.id.closeButton).setOnClickListener(v -> {
            dialog.cancel();
            // Closing the sheet also closes the app's task. API 16 to 20 use finishAffinity, 21
            // and up use finishAndRemoveTask, and below 16 the dialog is only cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mContext.finishAffinity();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mContext.finishAndRemoveTask();
            }
        });
        dialog.show();
    }

}
