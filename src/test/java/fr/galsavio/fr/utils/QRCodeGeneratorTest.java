/*
 * Checks that the bank-details QR codes built by QRCodeGenerator decode back to the exact expected
 * text. Each code is drawn by a QRCodeView onto a white 300×300 bitmap, and zxing's QRCodeReader
 * scans those pixels, so a pass covers both the encoding and the view's drawing.
 */
package fr.galsavio.fr.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fr.galsavio.fr.data.models.IBAN;
import fr.galsavio.fr.ui.views.QRCodeView;

/**
 * Native graphics mode makes Robolectric paint real pixels, which the reader needs to find a code
 * in the bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeGeneratorTest {

    /**
     * Returns the text read from the painted view. If the bitmap holds no readable code, decode
     * throws a zxing exception and the test fails.
     */
    private static String drawnText(com.onbarcode.barcode.android.QRCode code) throws Exception {
        QRCodeView view = new QRCodeView(RuntimeEnvironment.getApplication(), null);
        view.setQRCode(code);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB bitmap starts transparent, so the white fill gives the dark modules something
        // to contrast with.
        canvas.drawColor(Color.WHITE);
        view.onDraw(canvas);
        int[] pixels = new int[300 * 300];
        bitmap.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)))).getText();
    }

    @Test
    public void qrCodeViewDrawsTheRibOfAnAccountAndOfABeneficiary() throws Exception {
        // The account number is passed apart from the IBAN and appears as the "Compte" line,
        // between the counter code and the key.
        IBAN iban = new IBAN(null);
        iban.intitule = "M. Jean Dupont";
        iban.codeBanque = "10107";
        iban.codeGuichet = "00118";
        iban.cleRib = "42";
        iban.libellePointDeVente = "Agence Opéra";
        iban.iban = "FR7610107001180012345678942";
        iban.bic = "BREDFRPPXXX";
        assertEquals("Titulaire : M. Jean Dupont\nCode Banque : 10107\nCode guichet : 00118\nCompte : 00123456789\n"
                        + "Clé : 42\nDomiciliation : Agence Opéra\nIBAN : FR7610107001180012345678942\nBIC : BREDFRPPXXX\n",
                drawnText(QRCodeGenerator.generateQRCodeForIBAN(iban, "00123456789", 300, 300)));
        // This second overload builds a shorter text with only the holder, IBAN and BIC lines.
        // With null passed beside the IBAN, the BIC line is kept but left empty.
        assertEquals("Titulaire : Mme Durand\nIBAN : FR1420041010050500013M02606\nBIC : \n",
                drawnText(QRCodeGenerator.generateQRCodeForIBAN("FR1420041010050500013M02606", null, "Mme Durand", 300, 300)));
    }
}
