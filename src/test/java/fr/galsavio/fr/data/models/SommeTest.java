package fr.galsavio.fr.data.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SommeTest {

    @Test
    public void copyKeepsTheAmountAndOwnsItsCurrencyAndDigits() {
        Somme somme = new Gson().fromJson("{\"valeur\":-12.5,\"monnaie\":{\"code\":\"EUR\"},\"valeurEntiereEtVirgule\":[\"-12\",\"50\"]}", Somme.class);
        Somme copy = new Somme(somme);
        somme.valeurEntiereEtVirgule.set(0, "0");
        assertEquals(-12.5, copy.valeur, 0);
        assertEquals("-12", copy.valeurEntiereEtVirgule.get(0));
        assertNotSame(somme.monnaie, copy.monnaie);
    }
}
