package com.google.android.gms.safetynet;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Stand-in for play-services-safetynet's SafetyNet (the served 17.0.0 loads, but offline its
 * reCAPTCHA call never answers): the API can be added to a GoogleApiClient, and a reCAPTCHA check
 * reports failure (the reCAPTCHA service can't be reached here) through the result callback.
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

    public static final SafetyNetApi SafetyNetApi = (client, siteKey) -> PendingResults.immediateFailedResult(
            new FailedRecaptcha(new Status(CommonStatusCodes.NETWORK_ERROR)), client);

    private SafetyNet() {
    }

    static final class FailedRecaptcha implements SafetyNetApi.RecaptchaTokenResult {
        private final Status status;

        FailedRecaptcha(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public String getTokenResult() {
            return null;
        }
    }

    static final class Client extends GmsClient<IInterface> {
        Client(Context context, Looper looper, ClientSettings settings, ConnectionCallbacks callbacks,
                OnConnectionFailedListener listener) {
            super(context, looper, 45, settings, callbacks, listener);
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
