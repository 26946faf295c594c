/*
 * A stand-in for the device's key store under Robolectric, which has none: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore, an EC KeyPairGenerator and an AES KeyGenerator that take a
 * KeyGenParameterSpec, make the keys with the JDK and keep them under spec.getKeystoreAlias().
 * invalidate(alias) plays "a fingerprint was enrolled since the key was made": the stored private key becomes
 * a marker key that only this provider's SHA256withECDSA takes, and its initSign throws
 * KeyPermanentlyInvalidatedException, as the device does. Tests call install() before and uninstall() after.
 */
package branotia.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class FakeAndroidKeyStore extends Provider {
    private static final String NAME = "AndroidKeyStore";
    private static final String INVALIDATED = "invalidated";
    /** alias -> key; and alias -> public key for key pairs. */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, PublicKey> PUBLIC_KEYS = new ConcurrentHashMap<>();

    private FakeAndroidKeyStore() {
        super(NAME, "1.0", "stand-in for the device key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", PairGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("Signature.SHA256withECDSA", InvalidatedSignature.class.getName());
        put("Signature.SHA256withECDSA SupportedKeyFormats", INVALIDATED);
    }

    public static void install() {
        uninstall();
        Security.addProvider(new FakeAndroidKeyStore());
    }

    public static void uninstall() {
        Security.removeProvider(NAME);
        KEYS.clear();
        PUBLIC_KEYS.clear();
    }

    /** A fingerprint was enrolled since the key under alias was made. */
    public static void invalidate(String alias) {
        KEYS.put(alias, new InvalidatedKey());
    }

    private static final class InvalidatedKey implements PrivateKey {
        @Override public String getAlgorithm() { return "EC"; }
        @Override public String getFormat() { return INVALIDATED; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class InvalidatedSignature extends SignatureSpi {
        @Override protected void engineInitSign(PrivateKey key) throws KeyPermanentlyInvalidatedException {
            throw new KeyPermanentlyInvalidatedException();
        }
        @Override protected void engineInitVerify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override protected void engineUpdate(byte b) { throw new UnsupportedOperationException(); }
        @Override protected void engineUpdate(byte[] b, int off, int len) { throw new UnsupportedOperationException(); }
        @Override protected byte[] engineSign() { throw new UnsupportedOperationException(); }
        @Override protected boolean engineVerify(byte[] sig) { throw new UnsupportedOperationException(); }
        @Override @Deprecated protected void engineSetParameter(String param, Object value) { throw new UnsupportedOperationException(); }
        @Override @Deprecated protected Object engineGetParameter(String param) { throw new UnsupportedOperationException(); }
    }

    private static String alias(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        if (!(spec instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec needed");
        }
        return ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }

    public static final class PairGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve;

        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = alias(spec);
            // A spec without an algorithm parameter spec makes generateKeyPair fail here, since
            // the JDK EC generator takes no null parameters, whereas the device generator makes a
            // P-256 key by default.
            curve = ((KeyGenParameterSpec) spec).getAlgorithmParameterSpec();
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(curve);
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(alias, pair.getPrivate());
                PUBLIC_KEYS.put(alias, pair.getPublic());
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = alias(spec);
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // The key is always 256 bits and the spec's key size is ignored, whereas the
                // device generator takes the size from the KeyGenParameterSpec.
                generator.init(256);
                SecretKey key = generator.generateKey();
                KEYS.put(alias, key);
                PUBLIC_KEYS.remove(alias);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Carries the public key of a key pair, all that callers read. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) {
            super("stand-in");
            this.key = key;
        }

        @Override public PublicKey getPublicKey() { return key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "certificate of " + key; }
    }

    /** Every instance shows the same keys, as on a device. */
    public static final class Store extends KeyStoreSpi {
        /**
         * The JDK key is returned as made, so a private key's getEncoded gives its encoding,
         * whereas device key store private keys return null there.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

        /**
         * The certificate is no X509Certificate, so a cast to it fails, whereas the device returns
         * a self-signed X.509 certificate for each key pair.
         */
        @Override public Certificate engineGetCertificate(String alias) {
            PublicKey key = PUBLIC_KEYS.get(alias);
            return key == null ? null : new PublicKeyCertificate(key);
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            PUBLIC_KEYS.remove(alias);
        }

        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public void engineLoad(InputStream stream, char[] password) { }
        /**
         * Creation dates and the importing of keys or certificates throw in this stub, whereas the
         * device key store supports them.
         */
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
