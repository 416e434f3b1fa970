package fr.galsavio.fr.utils;

import com.onbarcode.barcode.android.QRCode;

import fr.galsavio.fr.data.models.IBAN;

/**
 * Builds the QR codes of the RIB screens. The code holds the same lines as the RIB text the app
 * shares (holder, bank details, IBAN, BIC) and is sized to the view's width and height in pixels.
 */
public class QRCodeGenerator {

    private static String line(String label, String value) {
        // A null value still gives its line, "Titulaire : ", so the fields keep their places.
        return label + " : " + (value == null ? "" : value) + "\n";
    }

    /**
     * Takes height before width, while the setters below go width first; callers pass height, then
     * width.
     */
    private static QRCode build(String data, int height, int width) {
        QRCode code = new QRCode();
        code.setData(data);
        code.setBarcodeWidth(width);
        code.setBarcodeHeight(height);
        return code;
    }

    /** An account's RIB: numero is the account number, the rest comes from its IBAN details. */
    public static QRCode generateQRCodeForIBAN(IBAN iban, String numero, int height, int width) {
        // Fields in the order of the shared RIB text, one "label : value" line each.
        String data = line("Titulaire", iban.intitule)
                + line("Code Banque", iban.codeBanque)
                + line("Code guichet", iban.codeGuichet)
                + line("Compte", numero)
                + line("Clé", iban.cleRib)
                + line("Domiciliation", iban.libellePointDeVente)
                + line("IBAN", iban.iban)
                + line("BIC", iban.bic);
        return build(data, height, width);
    }

    /** A beneficiary's account: its holder label, IBAN and BIC. */
    public static QRCode generateQRCodeForIBAN(String iban, String bic, String libelle, int height, int width) {
        // Only three lines here; the bank code, branch code and key lines are absent.
        String data = line("Titulaire", libelle) + line("IBAN", iban) + line("BIC", bic);
        return build(data, height, width);
    }
}
