/*
 * The generation methods draw from one shared SecureRandom and turn a GeneralSecurityException
 * into an IllegalStateException. sign and toPrivateKey wrap any failure, runtime ones included, in
 * DataException. A stored key is used by Base64-decoding it, passing it to toPrivateKey and then
 * to sign, as BaseSdkFragment.onPaymentComplete does.
 */
package branotia;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import branotia.core.data.DataException;

/** The customer's keys: an AES secret key and an RSA key pair made at registration, and signing with the private key. */
public final class KeyHelper {
    private static final SecureRandom RANDOM = new SecureRandom();

    private KeyHelper() {
    }

    public static SecretKey generateSecretKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // A 256-bit AES key.
            generator.init(256, RANDOM);
            return generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int randomInt(int bound) {
        // Uniform in 0 to bound-1; a bound of zero or less throws IllegalArgumentException.
        return RANDOM.nextInt(bound);
    }

    public static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A 2048-bit RSA modulus.
            generator.initialize(2048, RANDOM);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 SHA256withRSA signature over the UTF-8 bytes of data. */
    public static String sign(String data, PrivateKey key) throws DataException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            // The verifier must encode the same text as UTF-8; null data throws
            // NullPointerException, which the catch turns into DataException.
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64Helper.encode(signature.sign());
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new DataException("signing failed", e);
        }
    }

    /** The RSA private key from its PKCS#8 encoding. */
    public static PrivateKey toPrivateKey(byte[] pkcs8) throws DataException {
        try {
            // An empty array, which Base64Helper.decode gives for null, fails here and becomes a
            // DataException.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new DataException("bad private key", e);
        }
    }
}
