package fr.galsavio.fr.utils;

import java.util.Observable;

/**
 * Carries the outcome of the mortgage documents' camera capture ("SAVE", "DELETE") to the upload
 * sheets observing it.
 */
public class ImmoCollectObservable extends Observable {

    private static ImmoCollectObservable instance = null;

    public static ImmoCollectObservable getInstance() {
        if (instance == null) {
            instance = new ImmoCollectObservable();
        }
        return instance;
    }

    public void send(String action) {
        setChanged();
        notifyObservers(action);
    }
}
