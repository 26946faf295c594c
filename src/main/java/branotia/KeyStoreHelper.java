package branotia;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import branotia.core.data.DataException;

/**
 * The device's key store ("AndroidKeyStore") and fingerprint sensor. Since the RBI migration a fingerprint
 * payment is signed with the EC key pair "mk_biometric_key", which only a fingerprint match unlocks and a
 * newly enrolled fingerprint invalidates; before it, an AES key decrypted locally stored data.
 */
public final class KeyStoreHelper {
    private static final String TAG = "KeyStoreHelper";
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String BIOMETRIC_KEY = "mk_biometric_key";
    private static final String SIGNATURE = "SHA256withECDSA";

    private KeyStoreHelper() {
    }

    private static KeyStore keyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        return keyStore;
    }

    /** A signature on the key pair under alias; a missing or unusable key pair is made anew first. */
    public static Signature getSignature(String alias, PreferenceStore store) throws DataException {
        return isKeyInvalidated(alias) ? createSignature(alias, store) : initSignature(alias, store);
    }

    /** Replaces the key pair under alias with a new one that needs a fingerprint for each use. */
    public static Signature createSignature(String alias, PreferenceStore store) throws DataException {
        try {
            keyStore().deleteEntry(alias);
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true);
            if (Build.VERSION.SDK_INT >= 24) {
                spec.setInvalidatedByBiometricEnrollment(true);
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEY_STORE);
            generator.initialize(spec.build());
            generator.generateKeyPair();
        } catch (GeneralSecurityException | IOException e) {
            throw new DataException("cannot create key " + alias, e);
        }
        return initSignature(alias, store);
    }

    /** A signature ready to sign with the private key under alias (once a fingerprint unlocks it). */
    public static Signature initSignature(String alias, PreferenceStore store) throws DataException {
        Signature signature;
        try {
            signature = signatureFor(alias);
        } catch (GeneralSecurityException | IOException e) { // KeyPermanentlyInvalidatedException among them
            throw new DataException("key " + alias + " unusable", e);
        }
        if (signature == null) {
            throw new DataException("no key pair " + alias);
        }
        return signature;
    }

    /** null when alias holds no private key. */
    private static Signature signatureFor(String alias) throws GeneralSecurityException, IOException {
        Key key = keyStore().getKey(alias, null);
        if (!(key instanceof PrivateKey)) {
            return null;
        }
        Signature signature = Signature.getInstance(SIGNATURE);
        signature.initSign((PrivateKey) key);
        return signature;
    }

    public static boolean containsKey(String alias) throws DataException {
        try {
            return keyStore().containsAlias(alias);
        } catch (GeneralSecurityException | IOException e) {
            throw new DataException(e);
        }
    }

    /** True when alias holds no usable key pair, e.g. a fingerprint was enrolled since it was made. */
    public static boolean isKeyInvalidated(String alias) throws DataException {
        try {
            return signatureFor(alias) == null;
        } catch (KeyPermanentlyInvalidatedException e) {
            return true;
        } catch (GeneralSecurityException | IOException e) {
            throw new DataException(e);
        }
    }

    /** Older scheme: AES/GCM decryption with the key under alias; null when it cannot be used. */
    public static Cipher getBiometricCipher(String alias, String ivBase64) {
        return getCipher(alias, "AES/GCM/NoPadding", ivBase64);
    }

    /** Oldest scheme: AES/CBC decryption with the key under alias; null when it cannot be used. */
    public static Cipher getFingerprintCipher(String alias, String ivBase64) {
        return getCipher(alias, "AES/CBC/PKCS7Padding", ivBase64);
    }

    private static Cipher getCipher(String alias, String transformation, String ivBase64) {
        if (PaymentUtils.isEmpty(ivBase64)) {
            return null;
        }
        try {
            Key key = keyStore().getKey(alias, null);
            if (!(key instanceof SecretKey)) {
                return null;
            }
            byte[] iv = Base64Helper.decode(ivBase64);
            AlgorithmParameterSpec params = transformation.contains("GCM") ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key, params);
            return cipher;
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) { // invalidated key, bad IV
            Log.w(TAG, "key " + alias + " unusable: " + e);
            return null;
        }
    }

    public static boolean isBiometricKeyInvalidated(String alias, String ivBase64) {
        return getBiometricCipher(alias, ivBase64) == null;
    }

    public static boolean isFingerprintKeyInvalidated(String alias, String ivBase64) {
        return getFingerprintCipher(alias, ivBase64) == null;
    }

    public static boolean isFingerprintAvailable(Context context, boolean checkEnrolled) {
        if (context == null || !PaymentUtils.isFingerprintApiAvailable()) {
            return false;
        }
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected() && (!checkEnrolled || manager.hasEnrolledFingerprints());
    }

    /** After a fingerprint failure; clear drops the fingerprint enrollment and its key pair. */
    public static void handleAuthFailure(PreferenceStore store, int code, boolean clear) throws DataException {
        Log.w(TAG, "fingerprint failure " + code);
        if (clear) {
            PaymentUtils.clearFingerprintData(store);
            try {
                keyStore().deleteEntry(BIOMETRIC_KEY);
            } catch (GeneralSecurityException | IOException e) {
                throw new DataException(e);
            }
        }
    }

    /** The device's fingerprint details sent with a request. */
    public static PaymentItem[] getPaymentItems(Context context, PreferenceStore store) {
        List<PaymentItem> items = new ArrayList<>();
        items.add(new PaymentItem("fingerprint_available", String.valueOf(isFingerprintAvailable(context, true))));
        items.add(new PaymentItem("fingerprint_enabled", String.valueOf(store.getBoolean("branotia_use_fingerprint", false))));
        String publicKey = getBiometricPublicKey();
        if (publicKey != null) {
            items.add(new PaymentItem("biometric_public_key", publicKey));
        }
        return items.toArray(new PaymentItem[0]);
    }

    /** Base64 X.509 form of the public key of "mk_biometric_key", or null when there is none. */
    public static String getBiometricPublicKey() {
        try {
            Certificate certificate = keyStore().getCertificate(BIOMETRIC_KEY);
            return certificate == null ? null : Base64Helper.encode(certificate.getPublicKey().getEncoded());
        } catch (GeneralSecurityException | IOException e) { // also: no key store on this device
            return null;
        }
    }
}
