/*
 * Maps transfer menu entries to an enum, and the enum to the one-letter type codes that the
 * fragments pass to FlowManager. getItemValueKey turns a menu key into a constant. getTypeTransfer
 * turns a constant into its code, and getFlowIndex does the reverse. Lookups ignore case, and
 * anything unmatched falls back to AUTRE.
 */
package fr.galsavio.fr.ui.fragments.Flows;

public enum FlowTransferKey {

    UNITAIRE,
    PERMANENT,
    INTERNATIONAL,
    TRESORERIE,
    BENEFICIAIRES,
    SALARIES,
    QRCODE,
    AUTRE;

    public static final String KEY_UNITAIRE = "C";
    public static final String KEY_PERMANENT = "P";
    public static final String KEY_INTERNATIONAL = "I";
    public static final String KEY_TRESORERIE = "T";
    public static final String KEY_BENEFICIAIRES = "B";
    public static final String KEY_QRCODE = "Q";
    public static final String KEY_SALARIES = "S";
    public static final String KEY_AUTRE = "A";

    /**
     * Matches menu keys without regard to case. A null or unknown key returns AUTRE, because
     * equalsIgnoreCase returns false for null. Both QR code spellings give QRCODE. Example:
     * "FluxVirementPermanent" gives PERMANENT.
     */
    public static FlowTransferKey getItemValueKey(String key){

        if ("fluxvirementunitaire".equalsIgnoreCase(key))
            return UNITAIRE;
        if ("fluxvirementpermanent".equalsIgnoreCase(key))
            return PERMANENT;
        if ("fluxvirementinternational".equalsIgnoreCase(key))
            return INTERNATIONAL;
        if ("fluxvirementtresorerie".equalsIgnoreCase(key))
            return TRESORERIE;
        if ("fluxbeneficiaires".equalsIgnoreCase(key))
            return BENEFICIAIRES;
        if ("fluxpayersalaries".equalsIgnoreCase(key))
            return SALARIES;
        if ("fluxqrcode".equalsIgnoreCase(key)||   "fluxvirementqrcode".equalsIgnoreCase(key))
            return QRCODE;

        return AUTRE;
    }

    /**
     * The reverse of getTypeTransfer: for every constant k, getFlowIndex(getTypeTransfer(k))
     * returns k. "A" and any unmatched or null code fall through to AUTRE.
     */
    public static FlowTransferKey getFlowIndex(String index){

        if (KEY_UNITAIRE.equalsIgnoreCase(index))
            return UNITAIRE;
        if (KEY_PERMANENT.equalsIgnoreCase(index))
            return PERMANENT;
        if (KEY_INTERNATIONAL.equalsIgnoreCase(index))
            return INTERNATIONAL;
        if (KEY_TRESORERIE.equalsIgnoreCase(index))
            return TRESORERIE;
        if (KEY_BENEFICIAIRES.equalsIgnoreCase(index))
            return BENEFICIAIRES;

        if (KEY_QRCODE.equalsIgnoreCase(index))
            return QRCODE;
        if (KEY_SALARIES.equalsIgnoreCase(index))
            return SALARIES;

        return AUTRE;
    }

    /**
     * A switch on a null enum throws NullPointerException, so callers must pass a constant. The
     * default branch is unreachable while all eight constants have a case. Example: PERMANENT
     * returns "P".
     */
    public static String getTypeTransfer(FlowTransferKey key){

        switch (key){
            case UNITAIRE:
                return KEY_UNITAIRE;

            case PERMANENT:
                return KEY_PERMANENT;

            case INTERNATIONAL:
                return KEY_INTERNATIONAL;

            case TRESORERIE:
                return KEY_TRESORERIE;

            case BENEFICIAIRES:
                return KEY_BENEFICIAIRES;

            case SALARIES:
                return KEY_SALARIES;

                case QRCODE:
                return KEY_QRCODE;

            case AUTRE:
                return KEY_AUTRE;

            default:
                return null;
        }
    }
}
