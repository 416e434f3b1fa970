/*
 * Wraps an Operation as a list item of the OPERATION type, or of a type the caller picks, and
 * works out at construction the text shown for it: its details joined one per line and its date as
 * a Calendar. The getters read through to the wrapped operation and return null when there is
 * none, which is the case for items built with only a type. The static join helper builds the
 * detail text.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.data.models.Poste;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class OperationItem extends OperationAbstractItem {
    public Operation operation;
    public String detail;
    public Calendar date;
    public Poste poste;
    public boolean isChecked;

    /**
     * Requires a non-null operation, since its details and date are read at once; the date becomes
     * a Calendar in the device's default time zone.
     */
    public OperationItem(Operation operation) {
        super(OperationItemType.OPERATION);
        this.operation = operation;
        detail = join(operation.details,"\n");
        Date d = new Date(operation.dateOperation);
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        date = cal;
    }

	/**
	 * Leaves operation, detail and date null, so the getters below return null for such items.
	 */
	public OperationItem(int type) {
		super(type);
	}

    public OperationItem(Operation operation, int type) {
        super(type);
        this.operation = operation;
        this.detail = join(operation.details,"\n");
        Date d = new Date(operation.dateOperation);
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        this.date = cal;
    }

    public String getLibelle() {
        return operation != null ? operation.libelle : null;
    }

    public Double getAmount() {
        return operation != null ? operation.montant : null;
    }

    /**
     * Prefers a non-empty sub-category over the category; for example a sousCategorie of "" falls
     * back to categorie.
     */
    public String getCategory() {
        return operation != null ?
                (operation.sousCategorie!=null && !operation.sousCategorie.isEmpty() ? operation.sousCategorie : operation.categorie)
                : null;
    }

    public String getSousCategory() {
        return operation != null ? (operation.sousCategorie!=null && !operation.sousCategorie.isEmpty() ? operation.sousCategorie : null): null;
    }

    public Calendar getDate() {
        return date;
    }

    public Operation getOperation() {
        return operation;
    }


    /**
     * Joins the trimmed toString of each non-null element with the delimiter between them, after
     * sizing a char array exactly; null, empty or all-null input gives "". Example: [" a ", null,
     * "b"] with "\n" keeps two strings, charsCount = 1 + 1 + 1 = 3, and the result is "a\nb".
     */
    static String join(Collection<?> s, String delimiter) {
        if(s != null) {
            if (s.size()==0) return "";
            Collection<Object> collection = new ArrayList<>();
            for (Object obj : s) {
                if (obj != null) {
                    collection.add(obj);
                }
            }
            int l = collection.size();
            if (l == 0) return "";
            String[] strings = new String[l];
            int charsCount = delimiter.length() * (collection.size() - 1);
            int i = 0;
            for (Object obj : collection) {
                if (obj != null) {
                    String string = obj.toString().trim();
                    strings[i] = string;
                    i++;
                    charsCount += string.length();
                }
            }
            char[] chars = new char[charsCount];
            int pos = 0;
            for (int ii = 0; ii < l; ii++) {
                String string = strings[ii];
                string.getChars(0, string.length(), chars, pos);
                pos += string.length();
                // Writes a delimiter only while room is left, so none follows the last string; the
                // size counted above reserves exactly l - 1 delimiters.
                if (pos < chars.length) {
                    delimiter.getChars(0, delimiter.length(), chars, pos);
                    pos += delimiter.length();
                }
            }
            return new String(chars);
        } else {
            return "";
        }
    }

}
