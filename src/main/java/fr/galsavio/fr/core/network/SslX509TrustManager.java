/*
 * X509 trust manager that accepts a server chain as soon as any one of several trust managers
 * accepts it. These are the platform defaults, one built from the constructor's KeyStore, and one
 * for each KeyStore later passed to addKeystore. Client checks and the accepted-issuer list come
 * only from the first trust manager of the constructor's KeyStore. Managers are only ever
 * appended, so adding a keystore can widen what servers are accepted but never narrow it.
 */
package fr.galsavio.fr.core.network;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslX509TrustManager implements X509TrustManager {


    /**
     * The first manager of the default-algorithm factory for the constructor's KeyStore; it alone
     * handles client checks and accepted issuers.
     */
    private X509TrustManager standardTrustManager = null;

    /**
     * Tried in insertion order: system defaults first, then the constructor's KeyStore, then each
     * added KeyStore.
     */
    private ArrayList<X509TrustManager> mX509TrustManagers = new ArrayList<X509TrustManager>();

    public SslX509TrustManager(KeyStore localKeyStore)
            throws GeneralSecurityException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Per JSSE, a null localKeyStore makes the factory fall back to the system trust store.
        trustManagerFactory.init(localKeyStore);

        TrustManager trustmanagers[] = trustManagerFactory.getTrustManagers();
        if (trustmanagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        // Cast without an instanceof check, so the factory's first manager must be an
        // X509TrustManager.
        this.standardTrustManager = (X509TrustManager) trustmanagers[0];

        TrustManagerFactory trustManagerFactory2 = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore selects the platform's system trust store, giving the default
        // certificate authorities.
        trustManagerFactory2.init((KeyStore) null);
        TrustManager[] trustManagers2 = trustManagerFactory2.getTrustManagers();
        for (TrustManager tm : trustManagers2) {
            if (tm instanceof X509TrustManager) {
                mX509TrustManagers.add((X509TrustManager) tm);
            }
        }

        // Built a second time through the "X509" algorithm, separately from standardTrustManager.
        X509TrustManager x509TrustManager = fetchTrustManager(localKeyStore);

        if (x509TrustManager != null) {
            mX509TrustManagers.add(x509TrustManager);
        } else {
            throw new IllegalArgumentException(
                    "Keystore is valid but cannot find TrustManagerFactory of type X509TrustManager.");
        }

    }

    public void addKeystore(KeyStore keyStore)
            throws GeneralSecurityException {
        X509TrustManager x509TrustManager = fetchTrustManager(keyStore);

        if (x509TrustManager != null) {
            mX509TrustManagers.add(x509TrustManager);
        } else {
            throw new IllegalArgumentException(
                    "Keystore is valid but cannot find TrustManagerFactory of type X509TrustManager.");
        }

    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        standardTrustManager.checkClientTrusted(chain, authType);
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {

        // the chain is trusted as soon as one of the registered trust managers accepts it
        boolean valide = false;
        // Rejections are swallowed, and only when every manager rejects is a new
        // CertificateException thrown, without the individual causes. For example, a chain issued
        // by a CA found only in an added keystore fails the system managers but then passes that
        // keystore's manager.
        for (X509TrustManager trustManager : mX509TrustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                valide = true;
                break;
            } catch (CertificateException e) {
            }
        }

        if (!valide) {
            throw new CertificateException();
        }
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return this.standardTrustManager.getAcceptedIssuers();
    }


    private X509TrustManager fetchTrustManager(final KeyStore localKeyStore)
            throws GeneralSecurityException {
        final TrustManagerFactory trustManagerFactory = prepareTrustManagerFactory(localKeyStore);
        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        X509TrustManager trustManager = null;
        // Keeps the last X509TrustManager when the array holds several, and returns null when
        // there is none.
        for (int i = 0; i < trustManagers.length; i++) {
            TrustManager tm = trustManagers[i];
            if (tm instanceof X509TrustManager) {
                trustManager = (X509TrustManager) tm;

            }
        }

        return trustManager;
    }

    private TrustManagerFactory prepareTrustManagerFactory(
            final KeyStore localKeyStore) throws GeneralSecurityException {
        // Uses the algorithm name "X509" rather than the platform default used by the constructor.
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance("X509");
        trustManagerFactory.init(localKeyStore);
        return trustManagerFactory;
    }
}
