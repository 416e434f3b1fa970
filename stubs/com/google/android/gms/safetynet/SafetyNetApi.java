package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Stand-in for play-services-safetynet's SafetyNetApi: the reCAPTCHA check.
 */
public interface SafetyNetApi {

    /**
     * The library's interface also declares attest here.
     */
    PendingResult<RecaptchaTokenResult> verifyWithRecaptcha(GoogleApiClient client, String siteKey);

    interface RecaptchaTokenResult extends Result {
        String getTokenResult();
    }
}
