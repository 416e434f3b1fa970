/*
 * Displays an operation's value date as day, full month name and year, and explains in a dialog
 * what a value date is when the row is tapped. The click listener is installed once in the
 * constructor, while bind reformats the date each time the holder is reused for another item.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.adapters.items.OperationItem;
import fr.galsavio.fr.utils.AlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VHOperationCategoDate extends RecyclerView.ViewHolder {

    public AppCompatTextView date;
    public View mView;

    public VHOperationCategoDate(View view, final Activity activity) {
        super(view);
        date = view.findViewById(R.id.date);
        mView = view;
        mView.setOnClickListener(vv -> {
            // With no activity the tap does nothing, since the dialog needs one to attach to.
            if (activity != null)
                AlertDialogBuilder.createSimpleAlertDialog(activity,
                        "Qu'est ce que la date de valeur ?",
                        "La date de valeur est la date d'inscription de l'opération au débit ou crédit du compte. Cette date est prise en considération pour le calcul des intérêt en cas d'insuffisance de provision.",
                        null);
        });
    }

    public void bind(OperationItem item) {
        if (date != null && item != null) {

            Calendar calendar = Calendar.getInstance();
            // dateValeur is read as epoch milliseconds in the device's default time zone.
            calendar.setTimeInMillis(item.operation.dateValeur);
            // No Locale is passed to SimpleDateFormat, so the month name follows the device's
            // default locale.
            String formattedDate = new SimpleDateFormat("dd MMMM yyyy").format(calendar.getTime());
            date.setText(formattedDate);
        }
    }
}
