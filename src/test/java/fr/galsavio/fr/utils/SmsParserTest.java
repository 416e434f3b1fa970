/*
 * Checks how SmsParser.parseSMS finds the one-time code in an SMS text, and what it returns when
 * no code or no text is given.
 */
package fr.galsavio.fr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmsParserTest {

    @Test
    public void findsTheCodeAmongPhoneNumbersDatesAndTheRetrieverHash() {
        // The date, the phone-number groups and the trailing hash all contain digits, but only the
        // standalone eight-digit run is returned.
        String sms = "BREDSECURE le 12/03/2024 : votre code est 48215367. Assistance au 01 23 45 67 89.\nFA+9qCX9VSu";
        assertEquals("48215367", SmsParser.parseSMS(sms));
        assertEquals("123456", SmsParser.parseSMS("Code: 123456"));
    }

    @Test
    public void ignoresLongerNumbersAndDigitsInsideWords() {
        // When nothing qualifies, the result is an empty string; only a null text gives null.
        assertEquals("", SmsParser.parseSMS("Compte 00123456789 ref AB1234567"));
        assertEquals("654321", SmsParser.parseSMS("Compte 00123456789, code 654321"));
        assertNull(SmsParser.parseSMS(null));
    }
}
