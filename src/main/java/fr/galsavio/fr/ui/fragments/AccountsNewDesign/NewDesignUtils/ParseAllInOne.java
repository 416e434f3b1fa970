/*
 * Shared helpers that turn a poste's operations into display rows: a newest-first comparator, the
 * row builder and a day-month formatter. getOperations sorts with the comparator and labels each
 * date group through getDateString.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign.NewDesignUtils;

import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountItems;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ParseAllInOne {

    /**
     * Orders operations by dateOperation descending, newest first, by negating Date.compareTo on
     * the millisecond values.
     */
    public static Comparator<Operation> posteComparatorByDate() {
        return (o1, o2) -> {
            Date date1 = new Date(o1.dateOperation);
            Date date2 = new Date(o2.dateOperation);
            return -date1.compareTo(date2);
        };
    }

    /**
     * Sorts the poste's own list in place, so the caller's list is reordered. An "À venir" header
     * carrying the intraday total comes first when there are intraday operations; each intraday
     * operation is listed only when there are three or fewer, e.g. four give the header alone.
     */
    public static ArrayList<Object> getOperations(Poste itemsPoste) {
        ArrayList<Operation> operations = itemsPoste.operations;
        Collections.sort(operations, posteComparatorByDate());
        ArrayList<Object> operationsFinal = new ArrayList<>();

        int intraDayOperationsCount = 0;
        double sommeIntraDay = 0;
        for (Operation op : operations) {
            if (op.intraday) {
                intraDayOperationsCount += 1;
                sommeIntraDay += op.montant;
            }
        }

        if (intraDayOperationsCount > 0) {
            MyAccountItems intradayHeader = new MyAccountItems();
            intradayHeader.libelle = "À venir";
            intradayHeader.itemType = MyAccountItems.TYPE_DATE;
            intradayHeader.global = sommeIntraDay;
            intradayHeader.poste = itemsPoste;
            operationsFinal.add(intradayHeader);
        }
        if (intraDayOperationsCount <= 3) {
            for (Operation op : operations) {
                if (op.intraday) {
                    MyAccountItems intradayItem = new MyAccountItems();
                    intradayItem.libelle = op.libelle;
                    intradayItem.itemType = MyAccountItems.TYPE_INTRADAY;
                    intradayItem.global = op.montant;
                    intradayItem.poste = itemsPoste;
                    operationsFinal.add(intradayItem);
                }
            }
        }
        MyAccountItems dateHeader;
        // At most five settled operations follow, each pointed back to the poste. A date row
        // precedes an operation whose timestamp differs from the previous one, comparing exact
        // milliseconds, so two times on the same day each get a row.
        int settledLeft = 5;
        long dateOp = 0l;
        for (Operation op : operations) {
            if (op.intraday) {
                continue;
            }
            op.posteRef = itemsPoste;
            if (dateOp != op.dateOperation) {
                dateHeader = new MyAccountItems();
                dateHeader.libelle = getDateString(op.dateOperation);
                dateHeader.itemType = MyAccountItems.TYPE_DATE;
                operationsFinal.add(dateHeader);
                dateOp = op.dateOperation;
            }
            operationsFinal.add(op);

            settledLeft -= 1;
            if (settledLeft == 0) {
                break;
            }
        }
        return operationsFinal;
    }

    /**
     * Formats the value as a two-digit day and full month name, using the default locale and time
     * zone.
     */
    public static String getDateString(long date) {

        Calendar myCal = Calendar.getInstance();
        myCal.setTimeInMillis(date);
        SimpleDateFormat simpleDate = new SimpleDateFormat("dd MMMM");
        Date currentDate = myCal.getTime();
        return simpleDate.format(currentDate);
    }

}
