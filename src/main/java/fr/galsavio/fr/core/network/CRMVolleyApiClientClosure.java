package fr.galsavio.fr.core.network;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Delegates every check to the platform's default X509 trust manager; if none can be obtained,
 * every check fails.
 */
class CRMVolleyApiClientClosure implements X509TrustManager {

    // system trust manager the checks are delegated to
    private X509TrustManager defaultTrustManager;

    public CRMVolleyApiClientClosure() {
        super();
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (GeneralSecurityException e) {
            // With no delegate, server and client checks throw and no issuers are accepted.
            defaultTrustManager = null;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        if (defaultTrustManager == null) {
            return new X509Certificate[0];
        }
        return defaultTrustManager.getAcceptedIssuers();
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (defaultTrustManager == null) {
            // Rejecting here keeps the connection closed when the delegate could not be built.
            throw new CertificateException();
        }
        defaultTrustManager.checkServerTrusted(chain, authType);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (defaultTrustManager == null) {
            throw new CertificateException();
        }
        defaultTrustManager.checkClientTrusted(chain, authType);
    }
}
