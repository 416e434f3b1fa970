package com.google.android.gms.safetynet;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

import java.security.SecureRandom;

/**
 * Stand-in for play-services-safetynet's SafetyNet (the served 17.0.0 loads, but offline its
 * reCAPTCHA call never answers): the API can be added to a GoogleApiClient, whose client connects
 * without Play services, and a reCAPTCHA check succeeds with a new one-time token for the bank to
 * check (there is no Google service here to ask the user anything).
 */
public final class SafetyNet {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("SafetyNet.API",
            new Api.AbstractClientBuilder<Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Client buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks,
                        OnConnectionFailedListener listener) {
                    return new Client(context, looper, settings, callbacks, listener);
                }
            }, new Api.ClientKey<>());

    /**
     * The site key is ignored and the result is ready at once; the library's call goes to Play
     * services, which can answer with an error status, for example for an invalid site key.
     */
    public static final SafetyNetApi SafetyNetApi = (client, siteKey) -> PendingResults.immediatePendingResult(
            new Recaptcha(new Status(CommonStatusCodes.SUCCESS), token()), client);

    private SafetyNet() {
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A token as reCAPTCHA hands them out: random, web-safe Base64. */
    static String token() {
        // These are only random bytes, unlike a token issued by reCAPTCHA, so Google's siteverify
        // endpoint would not accept it.
        byte[] bytes = new byte[48];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static final class Recaptcha implements SafetyNetApi.RecaptchaTokenResult {
        private final Status status;
        private final String token;

        Recaptcha(Status status, String token) {
            this.status = status;
            this.token = token;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public String getTokenResult() {
            return token;
        }
    }

    /** Connects at once: the reCAPTCHA check needs no service bound here. */
    static final class Client extends GmsClient<IInterface> {
        private boolean connected;

        Client(Context context, Looper looper, ClientSettings settings, ConnectionCallbacks callbacks,
                OnConnectionFailedListener listener) {
            super(context, looper, 45, settings, callbacks, listener);
        }

        @Override
        public void connect(ConnectionProgressReportCallbacks callbacks) {
            connected = true;
            new Handler(getLooper()).post(() -> callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS));
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            return null;
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.safetynet.internal.ISafetyNetService";
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.safetynet.service.START";
        }
    }
}
