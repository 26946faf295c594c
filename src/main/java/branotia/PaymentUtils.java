package branotia;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentManager;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import branotia.core.data.DataException;

/** Small rules shared by the screens: PIN checks, stored state, results to the merchant, and the key scheme. */
public final class PaymentUtils {
    private static final String TAG = "PaymentUtils";

    private PaymentUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** The number of characters before the first '\0'. */
    public static int getPinLength(char[] pin) {
        int n = 0;
        while (pin != null && n < pin.length && pin[n] != '\0') {
            n++;
        }
        return n;
    }

    /** Exactly 4 digits. */
    public static boolean isPinComplete(char[] pin) {
        if (getPinLength(pin) != 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (pin[i] < '0' || pin[i] > '9') {
                return false;
            }
        }
        return true;
    }

    /** Both non-empty and equal up to their first '\0'. */
    public static boolean pinsMatch(char[] a, char[] b) {
        int n = getPinLength(a);
        if (n == 0 || n != getPinLength(b)) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        View target = view != null ? view : activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (target != null && imm != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity) {
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public static void setVisibility(int visibility, View... views) {
        for (View v : views) {
            if (v != null) {
                v.setVisibility(visibility);
            }
        }
    }

    public static void clearBackStack(FragmentManager fm) {
        if (fm != null && !fm.isStateSaved()) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** "+919876543210" -> "+91 9876543210": a space after the country code (all before the last 10 digits). */
    public static String formatPhoneNumber(String phone) {
        if (phone == null) {
            return "";
        }
        String p = phone.trim();
        if (p.startsWith("+") && p.indexOf(' ') < 0 && p.length() > 11) {
            return p.substring(0, p.length() - 10) + " " + p.substring(p.length() - 10);
        }
        return p;
    }

    /** All digits but the last 4 become 'X'; separators stay. */
    public static String maskCardNumber(String card) {
        if (card == null) {
            return "";
        }
        char[] c = card.toCharArray();
        int keep = 4;
        for (int i = c.length - 1; i >= 0; i--) {
            if (Character.isDigit(c[i])) {
                if (keep > 0) {
                    keep--;
                } else {
                    c[i] = 'X';
                }
            }
        }
        return new String(c);
    }

    public static boolean isFingerprintApiAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void logException(String tag, Exception e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    public static String optString(JSONObject json, String key, String def) {
        return json == null || json.isNull(key) ? def : json.optString(key, def);
    }

    /** Forgets the registration: the next start registers the customer again. */
    public static void resetRegistration(PreferenceStore store) {
        for (String key : new String[]{"branotia_hasCustomerID", "branotia_customer_id", "branotia_global_customer_id",
                "branotia_mk_accesstoken_reg", "branotia_isVerified", "branotia_is_pin_setup",
                "branotia_pk_local_fragment", "branotia_base64StrLocal", "branotia_changePhone",
                "branotia_use_fingerprint"}) {
            store.remove(key);
        }
    }

    public static void clearVerifiedState(PreferenceStore store) {
        store.remove("branotia_isVerified");
        store.remove("branotia_is_pin_setup");
    }

    public static void clearPaymentState(PreferenceStore store) {
        store.remove("branotia_is_pin_setup");
    }

    public static PaymentError createPaymentError(boolean showBalance, boolean allowChange, PaymentErrorType type,
                                                  String message) {
        return new PaymentError(type, message, showBalance, allowChange);
    }

    public static void sendResult(PaymentConfig.ResultCallback callback, PaymentError error,
                                  Map<String, String> transactionInfo, String extraData) {
        if (callback == null) {
            Log.w(TAG, "no result callback, result dropped: " + (error == null ? "success" : error.getType()));
            return;
        }
        callback.onResult(error, transactionInfo, extraData);
    }

    /** Ends the payment with a failure: tracked, sent to the merchant, activity closed. */
    public static void finishWithFailure(Activity activity, PreferenceStore store, String paymentId, PaymentConfig config,
                                         PaymentError error, boolean showBalance, boolean allowChange, boolean resetData,
                                         String status, String source, int code, String message) {
        if (resetData && store != null) {
            resetRegistration(store);
        }
        finish(activity, paymentId, config,
                error != null ? error : createPaymentError(showBalance, allowChange, PaymentErrorType.UNKNOWN_ERROR, message),
                status, source, code, message);
    }

    /** Ends the payment as cancelled (forgot PIN, change of account). isRetry is not used. */
    public static void finishWithCancel(Activity activity, PreferenceStore store, String paymentId, PaymentConfig config,
                                        PaymentError error, boolean clearVerified, boolean isRetry, String status,
                                        String source, int code, String message) {
        if (clearVerified && store != null) {
            clearVerifiedState(store);
        }
        finish(activity, paymentId, config,
                error != null ? error : createPaymentError(false, false, PaymentErrorType.USER_CANCELLED, message),
                status, source, code, message);
    }

    private static void finish(Activity activity, String paymentId, PaymentConfig config, PaymentError error,
                               String status, String source, int code, String message) {
        error.setCode(code);
        AnalyticsTracker.getInstance().trackFailure(activity, paymentId, status, source, code, message);
        sendResult(config.getResultCallback(), error, config.getTransactionInfo(), config.getExtraData());
        if (activity != null) {
            activity.finish();
        }
    }

    /** The customer pays from another net-banking account: the verified state goes and the payment ends (5502). */
    public static void changeAccount(Activity activity, PreferenceStore store, PaymentConfig config, Object unused) {
        store.remove("branotia_use_fingerprint");
        String message = "change account";
        finishWithCancel(activity, store, config.getPaymentId(), config,
                createPaymentError(true, true, PaymentErrorType.USER_CANCELLED, message), true, config.isRetry(),
                "CANCELLED", "SDK", 5502, message);
    }

    // ---- key scheme ----

    /** Undoes the XOR split of a key: Base64(server[i] ^ local[i]); null when either is empty or the lengths differ. */
    public static String combineKeyFragments(String server, String local) {
        if (isEmpty(server) || isEmpty(local)) {
            return null;
        }
        byte[] s = Base64Helper.decode(server);
        byte[] l = Base64Helper.decode(local);
        if (s.length != l.length) {
            return null;
        }
        byte[] key = new byte[s.length];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (s[i] ^ l[i]);
        }
        String result = Base64Helper.encode(key);
        Arrays.fill(key, (byte) 0);
        Arrays.fill(s, (byte) 0);
        Arrays.fill(l, (byte) 0);
        return result;
    }

    /**
     * Older scheme: the stored value is Base64(12-byte IV || AES/GCM ciphertext with a 128-bit tag) of the
     * private key's Base64 string; encryptionKey is the Base64 AES key. Returns the private key's Base64 string.
     */
    public static String decryptPrivateKey(PreferenceStore store, String prefKey, String encryptionKey)
            throws DataException {
        String stored = store.getString(prefKey, null);
        if (isEmpty(stored) || isEmpty(encryptionKey)) {
            throw new DataException("no stored private key or no key to open it");
        }
        try {
            byte[] data = Base64Helper.decode(stored);
            if (data.length <= 12) {
                throw new DataException("stored private key too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64Helper.decode(encryptionKey), "AES"),
                    new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new DataException("cannot decrypt the stored private key", e);
        }
    }

    /**
     * Moves an older-scheme key to the current one: a random local mask and the masked server half, which the
     * next payment sends to the server (the older key goes once the server has taken it).
     */
    public static void updatePrivateKey(PreferenceStore store, String privateKey, PaymentConfig config) {
        if (isEmpty(privateKey)) {
            return;
        }
        byte[] key = Base64Helper.decode(privateKey);
        byte[] mask = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            mask[i] = (byte) KeyHelper.randomInt(256);
            key[i] = (byte) (key[i] ^ mask[i]);
        }
        store.putString("branotia_pk_local_fragment", Base64Helper.encode(mask));
        store.putString("branotia_pending_server_fragment", Base64Helper.encode(key));
        Arrays.fill(key, (byte) 0);
        Arrays.fill(mask, (byte) 0);
    }

    /** Records a fingerprint enrollment and, when the merchant asks for it, signs its data with the private key. */
    public static void storeBiometricKeys(PreferenceStore store, String privateKey, PaymentConfig config) {
        store.putBoolean("branotia_use_fingerprint", true);
        store.putBoolean("branotia_bm_registered", true);
        if (config.isSignatureRequired() && isNotEmpty(privateKey)) {
            try {
                config.setSignature(KeyHelper.sign(config.getSignData(),
                        KeyHelper.toPrivateKey(Base64Helper.decode(privateKey))));
            } catch (Exception e) {
                logException(TAG, e);
            }
        }
    }

    public static void clearFingerprintData(PreferenceStore store) {
        for (String key : new String[]{"branotia_use_fingerprint", "branotia_fingerprint_json", "branotia_iv",
                "branotia_bm_iv", "branotia_AES_GCM_cipher_bm_update", "branotia_bm_registered"}) {
            store.remove(key);
        }
    }

    /** True when the customer is on the current key scheme or has just enrolled its biometric key. */
    public static boolean isMigrationForRbi(Context context) {
        PreferenceStore store = new PreferenceStore(context);
        return store.getBoolean("branotia_migration_for_rbi", false) || store.getBoolean("branotia_bm_registered", false);
    }

    /** After a successful payment with bank config version 3 or more: the older fingerprint key data goes. */
    public static void migrateForRbi(PaymentConfig config, PreferenceStore store) {
        store.putBoolean("branotia_migration_for_rbi", true);
        store.remove("branotia_fingerprint_json");
        store.remove("branotia_iv");
        store.remove("branotia_AES_GCM_cipher_bm_update");
    }
}
