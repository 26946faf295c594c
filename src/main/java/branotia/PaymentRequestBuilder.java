/*
 * completePayment admits one call at a time, then builds the common request. It adds the amount,
 * mode, nonce and payee, and signs the pipe-joined text with the stored private key, the biometric
 * Signature, or both. Finally it posts the request through PaymentService. Any failure while
 * building or signing becomes PaymentResult(1, 23), and once a call is admitted the in-progress
 * flag is cleared in finally on every path.
 */
package branotia;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.UUID;

import branotia.core.data.DataException;

/**
 * Builds, signs and sends the payment (server operation complete_payment). The signed text is
 * paymentId|merchantId|customerId|amount|currency|accountId|mode|nonce; the server rebuilds it from the same fields.
 */
public final class PaymentRequestBuilder {
    /** True while a payment is being sent; a second one meanwhile gets PaymentResult(1, 22). */
    public static volatile boolean paymentInProgress;

    private PaymentRequestBuilder() {
    }

    public static PaymentResult completePayment(Context context, PreferenceStore store, String sessionId, String paymentId, String customerId,
                                                String merchantId, String payeeName, PaymentConfig config, String privateKey, Signature sig,
                                                String mkAccessTokenReg, String mode, boolean isCustomFlow, String pinUid) {
        // Checking and setting the flag inside one class lock stops two callers from both seeing
        // false. The early 22 return comes before the try, so it never clears the flag held by the
        // running call.
        synchronized (PaymentRequestBuilder.class) {
            if (paymentInProgress) return new PaymentResult(1, 22);
            paymentInProgress = true;
        }
        try {
            // At least one signer is needed; the payment may carry both a key signature and a
            // biometric one.
            if (PaymentUtils.isEmpty(privateKey) && sig == null) {
                return new PaymentResult(1, 23); // nothing to sign with
            }
            JSONObject json = PaymentRequestFactory.createRequest(context, store, config, paymentId, merchantId, isCustomFlow,
                    "COMPLETE_PAY", KeyStoreHelper.getPaymentItems(context, store));
            String amount = String.valueOf(config.getAmount().getValue());
            // A fresh random nonce on each call makes the signed text differ even when the same
            // payment is sent twice.
            String nonce = UUID.randomUUID().toString();
            json.put("amount", amount).put("mode", mode).put("nonce", nonce).put("payee_name", payeeName);
            if (pinUid != null) json.put("pin_uid", pinUid);
            // Example: "P1|M1|C1|100|INR|A1|PIN|<nonce>". amount is the same text sent under
            // "amount", and a null field joins as the text "null".
            byte[] signed = String.join("|", paymentId, merchantId, customerId, amount, config.getCurrency(), config.getAccountId(), mode, nonce)
                    .getBytes(StandardCharsets.UTF_8);
            if (PaymentUtils.isNotEmpty(privateKey)) {
                json.put("signature", KeyHelper.sign(new String(signed, StandardCharsets.UTF_8),
                        KeyHelper.toPrivateKey(Base64Helper.decode(privateKey))));
            }
            // The Signature must already be set up for signing; if it is not, sign() throws a
            // SignatureException, which is caught below and becomes error 23.
            if (sig != null) {
                sig.update(signed);
                json.put("biometric_signature", Base64Helper.encode(sig.sign()));
            }
            String bioKey = KeyStoreHelper.getBiometricPublicKey();
            if (bioKey != null) json.put("biometric_public_key", bioKey);
            // A server key fragment still waiting to be sent goes with the payment. It stays
            // stored after any failure, so the next payment sends it again.
            String pending = store.getString("branotia_pending_server_fragment", "");
            if (PaymentUtils.isNotEmpty(pending)) json.put("private_key_server_fragment", pending);
            PaymentResult result = new PaymentService(context).completePayment(sessionId, json, customerId, mkAccessTokenReg);
            // The local key and the pending fragment are only removed after the server has
            // accepted the payment, so a failed call loses nothing.
            if (result.getStatus() == 0 && PaymentUtils.isNotEmpty(pending)) {
                // the server holds its half now: the customer is on the current key scheme
                store.remove("branotia_pending_server_fragment");
                store.remove("branotia_private_key");
                store.putBoolean("branotia_migration_for_rbi_pin", true);
            }
            return result;
        } catch (DataException | GeneralSecurityException | JSONException | RuntimeException e) {
            PaymentUtils.logException("PaymentRequestBuilder", e);
            return new PaymentResult(1, 23);
        } finally {
            paymentInProgress = false;
        }
    }
}
