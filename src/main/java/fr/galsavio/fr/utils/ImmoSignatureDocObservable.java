package fr.galsavio.fr.utils;

import java.util.Observable;

/**
 * Tells the mortgage document lists that a signature ended, so they load their documents again.
 */
public class ImmoSignatureDocObservable extends Observable {

    private static ImmoSignatureDocObservable instance = null;

    public static ImmoSignatureDocObservable getInstance() {
        if (instance == null) {
            instance = new ImmoSignatureDocObservable();
        }
        return instance;
    }

    public void reload() {
        setChanged();
        // Sent with no argument, so observers receive null.
        notifyObservers();
    }
}
