/*
 * Supplies SSL socket factories for the network layer. getSSLFactory either returns a plain TLS
 * factory built from platform defaults, or loads a keystore from the app assets and wraps it in
 * this class. The constructor turns the list of keystores into one trust manager and initialises a
 * TLS context with it. Every createSocket overload then hands the call to that context's socket
 * factory, so all sockets share the same trust setup. The keystore path reads the application
 * context through AuthentificationActivity.thisRef, so that reference must already be set when
 * getSSLFactory(true) is called.
 */
package fr.galsavio.fr.core.network;

import fr.galsavio.fr.ui.activities.AuthentificationActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class VolleyEasySSLSocketFactory extends SSLSocketFactory {
    /**
     * Created when the field is initialised, before the constructor body runs; it cannot produce
     * sockets until init is called at the end of the constructor.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public VolleyEasySSLSocketFactory(List<KeyStore> keyStoreList) throws GeneralSecurityException {
        super();
        SslX509TrustManager x509TrustManager = null;
        // With keystores present, the first one builds the trust manager and each later one is
        // added to it in list order; a null or empty list falls back to a manager built from null.
        if (keyStoreList != null && keyStoreList.size() > 0) {
            x509TrustManager = new SslX509TrustManager(keyStoreList.get(0));
            for (int i = 1; i < keyStoreList.size(); i++) {
                x509TrustManager.addKeystore(keyStoreList.get(i));
            }
        } else {
            x509TrustManager = new SslX509TrustManager(null);
        }
        // Passing null as the random source lets the platform choose its default source of
        // randomness.
        sslContext.init(null, new TrustManager[]{x509TrustManager}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        // Each overload fetches the context's factory on every call and returns its socket
        // unchanged; this one layers TLS over an already connected socket.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return new String[0];
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[0];
    }


    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port)
            throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        return sslContext.getSocketFactory().createSocket(address, port,
                localAddress, localPort);
    }

    private static SSLSocketFactory createEasySslSocketFactory() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key and trust managers make the context use the platform's default ones, so no
        // bundled keystore takes part.
        sslContext.init(null, null, new SecureRandom());
        return sslContext.getSocketFactory();
    }



    public static SSLSocketFactory getSSLFactory(boolean fromCertificate) throws Exception {
        // With false, the asset keystore is never opened.
        if (!fromCertificate) {
            return createEasySslSocketFactory();
        }
        List<KeyStore> keyStoreList = new ArrayList<KeyStore>();
        InputStream keyStoreSource = null;
        try {
            keyStoreSource = AuthentificationActivity.thisRef.getApplicationContext().getAssets().open("mcp.bks");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(keyStoreSource, "12345678".toCharArray());
            keyStoreSource.close();
            keyStoreList.add(keyStore);
        }
        catch (Exception e1)
        {
        }
        // If opening or loading the asset throws, the list is still empty here, and the
        // constructor falls back to a trust manager built from null.
        return new VolleyEasySSLSocketFactory(keyStoreList);
    }

}
