package fr.galsavio.fr.utils;

import android.net.Uri;

import java.util.Observable;

/**
 * Carries the outcome of the mortgage documents' camera capture ("SAVE", "DELETE") and the files
 * chosen to the upload sheets observing it.
 */
public class ImmoCollectObservable extends Observable {

    private static ImmoCollectObservable instance = null;

    public static ImmoCollectObservable getInstance() {
        // Created on first use.
        if (instance == null) {
            instance = new ImmoCollectObservable();
        }
        return instance;
    }

    public void send(String action) {
        // Without setChanged, notifyObservers does nothing.
        setChanged();
        notifyObservers(action);
    }

    /** A file chosen by the user, added as it is to the upload sheet. */
    public void send(Uri file) {
        setChanged();
        notifyObservers(file);
    }
}
