/*
 * Turns a connection or synchronisation status string into a French message for the user. Matching
 * ignores case, so "authfailed" gives the same text as "AuthFailed". No two status names in the
 * chain are equal ignoring case, so the order of checks does not change the result. "Never" and
 * "None" share one message.
 */
package fr.galsavio.fr.utils;

public class ErrorMessages {
    public static String errorMsgGetNextEvent(String status){
        String errorMessage = "";
        // A null status, or one matching none of the branches, leaves the message empty, so
        // callers get "" rather than null and must treat "" as no known error.
        if (status != null) {
            if (status.equalsIgnoreCase("PartialSuccess")) {
                errorMessage = "Un problème a eu lieu pendant la connexion";
            } else if (status.equalsIgnoreCase("AuthFailed")) {
                errorMessage = "L'authentification a échoué";
            } else if (status.equalsIgnoreCase("ServiceUnavailable")) {
                errorMessage = "Le service n'est pas disponible";
            } else if (status.equalsIgnoreCase("PasswordChangeRequired")) {
                errorMessage = "Un changement de code est nécessaire";
            } else if (status.equalsIgnoreCase("Running")) {
                errorMessage = "Une synchronisation est déjà en cours";
            } else if (status.equalsIgnoreCase("AuthError")) {
                errorMessage = "Vos codes d'accès sont incorrects";
            } else if (status.equalsIgnoreCase("InvalidCredentials")) {
                errorMessage = "Une erreur s'est produite durant la récupération de vos comptes.";
            } else if (status.equalsIgnoreCase("TooManyAttempts")) {
                errorMessage = "Echec de la connexion : trop de tentatives";
            } else if (status.equalsIgnoreCase("Never")) {
                errorMessage = "La connexion n'est pas finalisée";
            } else if (status.equalsIgnoreCase("Failed")) {
                errorMessage = "La connexion a échoué";
            } else if (status.equalsIgnoreCase("None")) {
                errorMessage = "La connexion n'est pas finalisée";
            }  else if (status.equalsIgnoreCase("wrongpass")) {
                errorMessage = "La connexion à votre banque a échoué.";
            } else if (status.equalsIgnoreCase("additionalInformationNeeded")) {
                errorMessage = "Le site de votre banque nécessite des informations complémentaires.";
            } else if (status.equalsIgnoreCase("actionNeeded")) {
                errorMessage = "Le site de votre banque nécessite une action de votre part.";
            } else if (status.equalsIgnoreCase("websiteUnavailable")) {
                errorMessage = "Le site de votre banque est indisponible.";
            } else if (status.equalsIgnoreCase("bug")) {
                errorMessage = "Des problèmes techniques ne permettent pas de mettre à jour vos données.";
            }
        }
        return errorMessage;
    }
}
