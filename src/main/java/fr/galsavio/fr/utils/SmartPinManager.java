/*
 * Fetches a card's PIN for an index and hands it back in clear. getSmartPin posts the index,
 * parses the JSON answer into a SmartPin and passes it to readPin. readPin decrypts the pin block
 * when a transport key comes with it, then checks the block and cuts out the PIN. Any exception on
 * that path ends in the caller's failure with a generic error, while network failures pass through
 * unchanged.
 */
package fr.galsavio.fr.utils;

import com.google.gson.Gson;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.UtilsApiClient;
import fr.galsavio.fr.data.models.SmartPin;

import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shows a card's PIN: the server sends an ISO 9564 format 2 PIN block ("2", the PIN length, the
 * digits, "F" padding; 16 hex digits), triple-DES encrypted (ECB) under the transport key ktk
 * when one is given, and the PIN is read out of it here.
 */
public class SmartPinManager {

    /**
     * Path appended to Config.getBaseURL() for the request.
     */
    public static String BRED_SMART_PIN = "/applications/cartes/smartPin";

    public static void getSmartPin(String index, final Callback<String> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("index", index);
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + BRED_SMART_PIN, null, params, new Callback<Object>() {
            @Override
            public void success(Object result) {
                try {
                    // A null or malformed answer, a bad hex string, a decryption error or a
                    // rejected block all throw here and reach the catch below.
                    callback.success(readPin(new Gson().fromJson(result.toString(), SmartPin.class)));
                } catch (Exception e) {
                    callback.failure(new BREDError("Échec de la demande", UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_RESPONSE_3));
                }
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Worked example: a clear block reading "241234FFFFFFFFFF" starts with '2' and has length 4,
     * so the PIN is "1234"; without a ktk the block is taken as already clear.
     */
    static String readPin(SmartPin smartPin) throws Exception {
        byte[] block = hex(smartPin.pinBlock);
        if (smartPin.ktk != null && !smartPin.ktk.isEmpty()) {
            byte[] key = hex(smartPin.ktk);
            // A 16-byte double-length key becomes a 24-byte triple-DES key K1 K2 K1 by repeating
            // its first 8 bytes, and a 24-byte key is used as it is.
            if (key.length == 16) {
                byte[] k3 = new byte[24];
                System.arraycopy(key, 0, k3, 0, 16);
                System.arraycopy(key, 0, k3, 16, 8);
                key = k3;
            }
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
            block = cipher.doFinal(block);
        }
        StringBuilder clear = new StringBuilder();
        for (byte b : block) clear.append(String.format("%02X", b));
        // Character.digit gives -1 for a non-hex character, which fails the range check. Lengths 4
        // to 12 keep 2+length within the 16 digits of one 8-byte block.
        int length = Character.digit(clear.charAt(1), 16);
        if (clear.charAt(0) != '2' || length < 4 || length > 12) throw new IllegalArgumentException("PIN block");
        String pin = clear.substring(2, 2 + length);
        // Rejects 'F' padding or other hex letters that fall inside the declared length.
        if (!pin.matches("[0-9]+")) throw new IllegalArgumentException("PIN block");
        return pin;
    }

    /**
     * Two hex characters per byte; an odd trailing character is dropped, and a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
