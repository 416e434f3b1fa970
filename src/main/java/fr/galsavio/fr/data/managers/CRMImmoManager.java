/*
 * Turns a numeric event identifier and a caller-supplied prefix into a CRM event tag name and
 * posts it through CRMManager.postEventTag.
 */
package fr.galsavio.fr.data.managers;

public class CRMImmoManager {
    private static String eventShowTelContact(String prefix) {return prefix + "_showTelContact"; }
    private static String eventDiscover(String prefix) {return prefix + "_discover"; }
    private static String eventCancelForm(String prefix) {return prefix + "_cancelForm"; }
    private static String eventTest(String prefix) {return prefix + "_test"; }
    private static String eventForm(String prefix) {return prefix + "_form"; }
    private static String eventDiscover2(String prefix) {return prefix + "_discover2"; }

    /**
     * Maps 0 to 5 onto fixed suffixes; a null prefix or any other identifier gives null. Example:
     * identifier 4 with prefix immo gives immo_form.
     */
    private static String getEventString(int identifier, String prefix) {
        if (prefix != null) {
            if (identifier == 0) {
                return CRMImmoManager.eventShowTelContact(prefix);
            } else if (identifier == 1) {
                return CRMImmoManager.eventDiscover(prefix);
            } else if (identifier == 2) {
                return CRMImmoManager.eventCancelForm(prefix);
            } else if (identifier == 3) {
                return CRMImmoManager.eventTest(prefix);
            } else if (identifier == 4) {
                return CRMImmoManager.eventForm(prefix);
            } else if (identifier == 5) {
                return CRMImmoManager.eventDiscover2(prefix);
            }
        }
        return null;
    }

    public static void postImmoTag(int identifier, String prefix) {
        String tag = CRMImmoManager.getEventString(identifier, prefix);
        // Unknown identifiers are dropped silently. A valid tag is still only sent if CRMManager
        // has a started session and the user has CRM tagging active.
        if (tag != null) {
            CRMManager.postEventTag(tag);
        }
    }
}
