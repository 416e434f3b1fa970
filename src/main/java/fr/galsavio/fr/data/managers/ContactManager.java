/*
 * Requests a call-back to a phone number through an external HTTP form service and reports only
 * whether the POST succeeded.
 */
package fr.galsavio.fr.data.managers;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;

import java.util.HashMap;

public class ContactManager {

    /**
     * Sends the number and button code as form parameters with the fixed action "httpCall"; the
     * response text is ignored and success is always Boolean.TRUE.
     */
    public void beRecall(String number, String buttonCode, final Callback<Boolean> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("t", "httpCall");
        params.put("callee", number);
        params.put("codeBouton", buttonCode);

        BREDVolleyApiClient.getInstance().postStringRequest("https://wcb.linkeo.com/wcbFrontal/services.do",
                params,
                new Callback<String>() {
                    @Override
                    public void success(String result) {
                        callback.success(Boolean.TRUE);
                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.failure(error);
                    }
                });
    }
}
