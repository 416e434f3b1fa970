package keystore;

import android.security.keystore.KeyGenParameterSpec;

import com.android.internal.org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's "AndroidKeyStore" provider, which Robolectric lacks: RSA key pairs made from a
 * KeyGenParameterSpec under its alias, kept in memory for the JVM (the phone's life) with the self-signed certificate
 * the keystore makes for them, and a KeyStore that gives an entry back without a password. The keys are software
 * keys: no AES KeyGenerator nor KeyInfo is served, as for a phone without secure hardware.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The key pairs by alias, with their certificate. */
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the phone's Android keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /** Makes an RSA key pair for the spec's alias (its key size, 2048 bits by default) and keeps it under that alias. */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("the Android keystore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("the Android keystore needs a KeyGenParameterSpec, not " + params);
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("not initialised with a KeyGenParameterSpec");
            }
            try {
                // The pair is a plain software key that ignores the spec's purposes, digests,
                // paddings and user authentication, and its private key gives its encoding; the
                // phone's keystore enforces those rules at use and gives no encoding for its
                // private keys.
                KeyPairGenerator software = KeyPairGenerator.getInstance("RSA");
                software.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048, random);
                KeyPair pair = software.generateKeyPair();
                X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
                certificate.setSerialNumber(spec.getCertificateSerialNumber());
                certificate.setSubjectDN(spec.getCertificateSubject());
                certificate.setIssuerDN(spec.getCertificateSubject());
                certificate.setNotBefore(spec.getCertificateNotBefore());
                certificate.setNotAfter(spec.getCertificateNotAfter());
                certificate.setPublicKey(pair.getPublic());
                certificate.setSignatureAlgorithm("SHA256withRSA");
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{certificate.generate(pair.getPrivate())}));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    /** The keystore over the kept key pairs: load(null) opens it, an entry comes back without a password. */
    public static final class Store extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the keystore's KeyPairGenerator here");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the keystore's KeyPairGenerator here");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the keystore's KeyPairGenerator here");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> e : ENTRIES.entrySet()) {
                if (e.getValue().getCertificate().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Android keystore is not written to a stream");
        }
    }
}
