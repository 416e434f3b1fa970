package fr.galsavio.fr.ui.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;

import com.android.volley.RequestQueue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Paylib between friends, from the settings: terms, mobile number, account chosen (the bank enrols it), then
 * unsubscribing. Paying a phone number asks for the BredSecure device certificate first. The bank's Paylib link opens
 * the app on the Paylib transfer once logged in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class PaylibJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    private static void openPaylib(ScreenDriver d) {
        JobTest.open(d, "Voir mon profil", "Gérer mes accès");
        d.step("click buttonCell in Paylib entre amis");
        d.step("wait");
        assertTrue(JobTest.on(d, "PaylibActivity"));
    }

    @Test
    public void subscribeThenUnsubscribeAndPayingNeedsBredSecure() {
        ScreenDriver d = JobTest.login();
        openPaylib(d);
        d.step("click validButton");
        d.step("click acceptButton");
        d.step("click Accepter");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("06 12 34 56 78"));
        d.step("click acceptButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Compte à vue - n° 00123456789"));
        d.step("click Compte à vue - n° 00123456789");
        d.step("wait");
        d.step("click byPassButton");
        assertTrue(JobTest.on(d, "PreferenceActivity"));

        // Enrolled: the settings row now manages the service, which shows the number and the account.
        d.step("click buttonCell in Paylib entre amis");
        d.step("wait");
        String s = JobTest.screen(d);
        assertTrue(s, s.contains("06 12 34 56 78") && s.contains("001 234567 89"));
        d.step("click unsubscribeButton");
        d.step("click Oui");
        d.step("wait");
        assertTrue(JobTest.on(d, "PreferenceActivity"));
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Envoyez et recevez de l'argent grâce au service Paylib entre amis"));

        // A Paylib transfer needs the BredSecure certificate, which this device has not got.
        d.step("back");
        JobTest.open(d, "Accéder à mes virements", "Nouveau virement");
        d.step("click Virement Paylib");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Cette action nécessite la fonction BREDSecure."));
        d.step("click OK");
    }

    /** Back pressed while the service's state is still loading: its answer comes to the closed screen, the settings stay. */
    @Test
    public void leavingPaylibBeforeTheBankAnswersReturnsToTheSettings() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Voir mon profil", "Gérer mes accès");
        // A slow network: the bank's answer comes once the user has pressed back.
        RequestQueue network = BREDVolleyApiClient.getInstance().getRequestQueue();
        network.stop();
        try {
            d.step("click buttonCell in Paylib entre amis");
            assertTrue(JobTest.on(d, "PaylibActivity"));
            d.step("back");
        } finally {
            network.start();
        }
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.on(d, "PreferenceActivity") && JobTest.screen(d).contains("Paylib entre amis"));
        JobTest.logOut(d);
    }

    @Test
    public void paylibLinkOpensThePaylibTransferOnceLoggedIn() {
        ScreenDriver d = new ScreenDriver(null);
        d.launch(RuntimeEnvironment.getApplication());
        d.step("link https://www.bank.example/payment");
        JobTest.typeLogin(d, JobTest.LOGIN, JobTest.PASSWORD);
        // The Paylib transfer, which asks for the BredSecure certificate this device has not got.
        String s = JobTest.screen(d);
        assertTrue(s, JobTest.on(d, "MainActivity") && s.contains("Virement Paylib") && s.contains("Cette action nécessite la fonction BREDSecure."));
        d.step("click OK");
        JobTest.logOut(d);
    }

    /** The phone's contacts: one person with a mobile and a work number. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE});
                phones.addRow(new Object[]{"06 11 22 33 44", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
                phones.addRow(new Object[]{"01 44 55 66 77", ContactsContract.CommonDataKinds.Phone.TYPE_WORK});
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contacts.addRow(new Object[]{"1", "LUCAS BERNARD", 1});
            return contacts;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Logs in and opens the Paylib transfer's list of the phone's contacts, the contacts allowed. */
    private static ScreenDriver openPhoneContacts() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ScreenDriver d = JobTest.login();
        ((FragmentActivity) d.top()).getSupportFragmentManager().beginTransaction()
                .add(new RetrieveContactDialogFragment(), "retrieveContactDialogFragment").commitAllowingStateLoss();
        d.step("wait");
        d.step("allow");
        d.step("wait");
        return d;
    }

    /** The Paylib transfer's list of the phone's contacts labels each number with its kind: mobile, office. */
    @Test
    public void paylibContactListLabelsMobileAndWorkNumbers() {
        ScreenDriver d = openPhoneContacts();
        String s = JobTest.screen(d);
        // Each row: name, kind, number (as the phone formats it).
        assertTrue(s, s.contains("Portable\n061") && s.contains("Bureau\n014"));
    }

    /** A search that finds no contact, then cleared: the list shows all the contacts again. */
    @Test
    public void clearingASearchWithNoContactFoundListsTheContactsAgain() {
        ScreenDriver d = openPhoneContacts();
        d.step("type phoneNumberCustom 0799");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("LUCAS BERNARD"));
        d.step("type phoneNumberCustom");
        String s = JobTest.screen(d);
        assertTrue(s, s.contains("LUCAS BERNARD") && s.contains("Portable\n061"));
    }
}
