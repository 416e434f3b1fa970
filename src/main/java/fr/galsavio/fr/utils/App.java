/*
 * Application subclass that sets up Firebase, Crashlytics, StethoDebug and Firebase Analytics in
 * onCreate, then shares them and other process-wide state through static fields and lazy getters.
 * It records the current BREDActivity and Fragment and copies their class names into Crashlytics
 * custom keys, so crash reports show the current screen. It also holds flags for fingerprint setup
 * and authentication type, a per-name cache of Google Analytics trackers, and helpers that log
 * signup and login results to Firebase Analytics. The static getters rely on onCreate having set
 * mApp first.
 */
package fr.galsavio.fr.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.ErrorManager;
import fr.galsavio.fr.ui.activities.BREDActivity;

import java.util.HashMap;

public class App extends MultiDexApplication {
	public static String BROADCAST_ERROR 				= "ERROR";
	public static String BROADCAST_RESULT 				= "RESULT";
	
	private static ErrorManager errorManager;
    private static LocalBroadcastManager mBroadcast;
    
	private static App mApp;
	public static FirebaseCrashlytics crashlytics;
	public static String notificationToken;
	/**
	 * Read once, at class load, from the device model string.
	 */
	public static  String deviceName 							= ""+android.os.Build.MODEL;
	public static int  bottomSizeIcon                           = 30;


	public static boolean  isVendor                             = false;
	/**
	 * Reads the bottom menu icon size from an integer resource. A null context keeps the default
	 * of 30.
	 */
	public static void size_bottom_menu_icon(Context context){
		if(context != null){
			bottomSizeIcon = context.getResources().getInteger(R.integer.size_bottom_menu_icon);
		}
	}

 /**
  * getErrorManager reads this field, so whichever activity is current at its first call is the one
  * passed into the ErrorManager.
  */
 private static BREDActivity mCurrentActivity = null;
 private static Fragment     mCurrentFragment = null;

	private static boolean isFingerprintInstalled 		= false;
	/**
	 * isBiometricUsed is true only for 1 and isBiometricSecureUsed only for 2. Any other value,
	 * including the starting 0, makes both false.
	 */
	private static int AUTHENT_TYPE						= 0;

	public static boolean isIsFingerprintInstalled() {
		return isFingerprintInstalled;
	}

	public static void setIsFingerprintInstalled(boolean isFingerprintInstalled) {
		App.isFingerprintInstalled = isFingerprintInstalled;
	}

	public static FirebaseAnalytics firebaseAnalytics;

	@Override
	public void onCreate() {
		super.onCreate();

		// Firebase is initialised before the Crashlytics and Analytics instances are fetched,
		// because both come from the default FirebaseApp.
		FirebaseApp.initializeApp(this);

		crashlytics = FirebaseCrashlytics.getInstance();

		StethoDebug.initializeWithDefaults(this);
		// Once this runs, context(), getBroadcastManager and getSharedInstance work with the real
		// application object.
		mApp = this;
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Read once at startup into the static field that BREDIcon reads.
		size_bottom_menu_icon(this);

	}

	public static Context context() {
		if (mApp == null) {
			mApp = new App();
		}
		return mApp.getApplicationContext();
	}

	public static LocalBroadcastManager getBroadcastManager() {
		if (null == mBroadcast) {
			// Needs onCreate to have run, because mApp is read here without the fallback that
			// context() has.
			mBroadcast = LocalBroadcastManager.getInstance(mApp.getApplicationContext());
		}
		return mBroadcast;
	}

	public static ErrorManager getErrorManager() {
		if(null == errorManager) {
			// Built once with the activity that is current at the first call. Later calls return
			// the same instance whatever activity is current then.
			errorManager = new ErrorManager(mCurrentActivity);
		}
		
		return errorManager;
	}
	
	public static App getSharedInstance() {
		if (mApp == null) {
			mApp = new App();
		}
		return mApp;
	}
	public static Activity getCurrentActivity() {
		return mCurrentActivity;
	}
	public void setCurrentActivity(BREDActivity pActivity) {
		if (null != mCurrentActivity) {
			// previous_activity is written only when an activity was already recorded. A null
			// pActivity sets current_activity to an empty string.
			crashlytics.setCustomKey("previous_activity", mCurrentActivity.getLocalClassName());
		}
		crashlytics.setCustomKey("current_activity", ""+(pActivity == null ? "" : pActivity.getLocalClassName()));
		mCurrentActivity = pActivity;
	}
	
	public void setCurrentFragment(Fragment pFragment) {
		String lNewFragment = pFragment != null ? pFragment.getClass().getSimpleName() : "";
		String lPreviousFragment = mCurrentFragment != null ? mCurrentFragment.getClass().getSimpleName() : "";
		// Keys change only when the simple class name differs, ignoring case. Re-entering the same
		// fragment type leaves the keys alone but still updates the stored reference.
		if (!lPreviousFragment.equalsIgnoreCase(lNewFragment)) {
			if (mCurrentFragment != null) {
				crashlytics.setCustomKey("previous_fragment", lPreviousFragment);
			}
			if(pFragment != null)
				crashlytics.setCustomKey("current_fragment",  ""+lNewFragment);
			else
				crashlytics.setCustomKey("current_fragment",  "");
		}
		mCurrentFragment = pFragment;
	}

	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * synchronized so concurrent callers get a single tracker for each TrackerName. Every name
	 * gets a tracker built with the same property ID.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker tracker = analytics
					.newTracker("UA-XXXXXXXX-X");

			mTrackers.put(trackerId, tracker);

		}
		return mTrackers.get(trackerId);
	}

	public void sendScreenName(String name) {
		Tracker mTracker = getTracker(TrackerName.APP_TRACKER);
		mTracker.setScreenName(name);
		// The screen name stays set on the shared tracker, so later hits from it also carry this
		// name.
		mTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
		// loaded by the time startup code needs them.
		MultiDex.install(this);
	}

		/**
		 * Only the bundle loggedParams is logged. The value bundle is built and then discarded.
		 * success is 1 or 0.
		 */
		public static void statSignup(String method,boolean status){
			Bundle value = new Bundle();
			value.putString("method", "SignUpEvent");
			value.putString("content", method);
			value.putLong("content_type",(status) ? 1 : 0);

			Bundle loggedParams = new Bundle();
			loggedParams.putString("method", method);
			loggedParams.putString("value", method);
			// Example: statSignup("email", true) logs signup_bred with method "email", value
			// "email" and success 1.
			loggedParams.putLong("success",(status) ? 1 : 0);
			firebaseAnalytics.logEvent("signup_bred",loggedParams);
		}

		public static void statLogin(String method,boolean status){
			Bundle value = new Bundle();
			value.putString("method", method);
			value.putString("content", method);
			value.putLong("content_type",(status) ? 1 : 0);

			Bundle loggedParams = new Bundle();
			loggedParams.putString("method", method);
			loggedParams.putString("value", method);
			loggedParams.putLong("success",(status) ? 1 : 0);
			// Logs login_bred with the same three keys as signup_bred. A false status gives
			// success 0.
			firebaseAnalytics.logEvent("login_bred",loggedParams);

		}

	public static void setAuthentType(int authentType)
	{
		App.AUTHENT_TYPE = authentType;
	}

	public static boolean isBiometricSecureUsed()
	{
		return (App.AUTHENT_TYPE == 2);
	}

	public static boolean isBiometricUsed()
	{
		return (App.AUTHENT_TYPE == 1);
	}

}
