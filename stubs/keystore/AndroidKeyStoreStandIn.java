/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider that keeps RSA
 * key pairs in memory for this process. Only the members that InstallKey calls work.
 */
package keystore;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {
    /**
     * Entries live only in this static map and vanish when the process ends, unlike the device
     * keystore, which keeps them across runs.
     */
    static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    static <T> T no() {
        throw new UnsupportedOperationException("not used by InstallKey");
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override public void initialize(int keySize, SecureRandom random) { no(); }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(spec.getKeySize());
                KeyPair pair = rsa.generateKeyPair();
                PAIRS.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return PAIRS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { PAIRS.remove(alias); }

        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = PAIRS.get(alias);
            // This is an ordinary exportable RSA private key, whereas the device keystore returns
            // a key whose material cannot be exported.
            return pair == null ? null : pair.getPrivate();
        }

        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = PAIRS.get(alias);
            return pair == null ? null : new Certificate("X.509") {
                @Override public PublicKey getPublicKey() { return pair.getPublic(); }
                // Only the public key works here; encoding and verifying throw, where the device
                // keystore gives a real self-signed certificate.
                @Override public byte[] getEncoded() { return no(); }
                @Override public void verify(PublicKey key) { no(); }
                @Override public void verify(PublicKey key, String provider) { no(); }
                @Override public String toString() { return "X.509 stand-in for " + alias; }
            };
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) { return no(); }
        @Override public Date engineGetCreationDate(String alias) { return no(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { no(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { no(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { no(); }
        @Override public Enumeration<String> engineAliases() { return no(); }
        @Override public int engineSize() { return no(); }
        @Override public boolean engineIsKeyEntry(String alias) { return no(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return no(); }
        @Override public String engineGetCertificateAlias(Certificate c) { return no(); }
        @Override public void engineStore(OutputStream out, char[] password) { no(); }
    }
}
