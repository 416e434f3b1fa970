/*
 * Process-wide singleton java.util.Observable that passes a Uri to every registered observer
 * through sendUri.
 */
package fr.galsavio.fr.utils;

import android.net.Uri;

import java.util.Observable;

public class App2AppObservable extends Observable {
	
	private static App2AppObservable instance = null;
	
	private App2AppObservable() {
		
	}
	
	public static App2AppObservable getInstance() {
		if (instance == null) {
			instance = new App2AppObservable();
		}
		return instance;
	}
	
	
	public void sendUri(Uri pMessageURI) {
		// setChanged must come first, because notifyObservers sends nothing unless the changed
		// flag is set.
		setChanged();
		notifyObservers(pMessageURI);
	}
	
	

	
}
