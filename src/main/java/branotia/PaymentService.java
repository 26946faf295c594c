/*
 * Each public method builds or adjusts a JSON body and hands it to post. post adds the session,
 * the customer id and the access token, sends the body, and turns the answer into a PaymentResult
 * through toResult. I/O errors, timeouts, HTTP 5xx answers and unreadable answers become status
 * codes instead of exceptions. completeVerify and verifyPin send the PIN only as pinHash's digest.
 * An instance holds nothing but its base URL, so calls share no state.
 */
package branotia;

import android.content.Context;
import android.util.Log;

import com.minkasu.android.twofa.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Client of the payment-authentication server: each call POSTs one JSON object to {@code <base>/<operation>}
 * and maps the answer into a {@link PaymentResult}. The base URL is the string resource branotia_base_url,
 * overridden by the system property "branotia.base_url" when set.
 */
public class PaymentService {
    private static final String TAG = "PaymentService";
    private final String baseUrl;

    public PaymentService(Context context) {
        // A non-empty system property takes precedence over the string resource.
        String url = System.getProperty("branotia.base_url");
        if (PaymentUtils.isEmpty(url)) {
            url = context.getString(R.string.branotia_base_url);
        }
        // A trailing slash is added when missing, so a base ending in "api" becomes "api/" and
        // operations append as "api/register".
        baseUrl = url.endsWith("/") ? url : url + "/";
    }

    public PaymentResult registerCustomer(String sessionId, JSONObject payload, String customerId) {
        // Registration passes no access token, so post leaves mk_access_token_reg out.
        return post("register", sessionId, payload, customerId, null);
    }

    public PaymentResult verifyOtp(String sessionId, JSONObject payload, String customerId, String mkAccessTokenReg) {
        return post("verify_otp", sessionId, payload, customerId, mkAccessTokenReg);
    }

    public PaymentResult resendOtp(String sessionId, JSONObject payload, String customerId, String mkAccessTokenReg) {
        return post("send_otp", sessionId, payload, customerId, mkAccessTokenReg);
    }

    public PaymentResult changePrimaryPhone(String sessionId, JSONObject payload, String customerId, String mkAccessTokenReg) {
        return post("change_phone", sessionId, payload, customerId, mkAccessTokenReg);
    }

    public PaymentResult getBalance(String sessionId, String customerId, String mkAccessTokenReg, String accountId, String amount,
                                    String currency, boolean allowChange, boolean isCustomFlow, String paymentOption, String signData) {
        // Boolean values are put as booleans, not strings, so allow_change and custom_flow reach
        // the server as JSON true/false.
        Map<String, Object> body = new HashMap<>();
        body.put("account_id", accountId);
        body.put("amount", amount);
        body.put("currency", currency);
        body.put("allow_change", allowChange);
        body.put("custom_flow", isCustomFlow);
        body.put("payment_option", paymentOption);
        body.put("sign_data", signData);
        return post("balance", sessionId, new JSONObject(body), customerId, mkAccessTokenReg);
    }

    /** Sets the customer's PIN (sent as a hash, see {@link #pinHash}). */
    public PaymentResult completeVerify(String sessionId, String paymentId, String customerId, String merchantId, String mkAccessTokenReg, char[] pin) {
        Map<String, Object> body = new HashMap<>();
        body.put("payment_id", paymentId);
        body.put("merchant_id", merchantId);
        body.put("pin_hash", pinHash(customerId, pin));
        return post("complete_verify", sessionId, new JSONObject(body), customerId, mkAccessTokenReg);
    }

    public PaymentResult verifyPin(String sessionId, JSONObject payload, char[] pin, String pinUid, String customerId, String mkAccessTokenReg) {
        try {
            // The caller's payload is changed in place: any plain "customer_pin" is removed before
            // the hash is added, so the PIN digits never go out as text.
            payload.remove("customer_pin");
            payload.put("pin_hash", pinHash(customerId, pin));
            if (pinUid != null) {
                payload.put("pin_uid", pinUid);
            }
        } catch (JSONException e) {
            return new PaymentResult(3, -1);
        }
        return post("verify_pin", sessionId, payload, customerId, mkAccessTokenReg);
    }

    public PaymentResult forgotPin(String sessionId, String paymentId, String customerId, String merchantId, String mkAccessTokenReg) {
        Map<String, Object> body = new HashMap<>();
        body.put("payment_id", paymentId);
        body.put("merchant_id", merchantId);
        return post("forgot_pin", sessionId, new JSONObject(body), customerId, mkAccessTokenReg);
    }

    /** The signed payment built by {@link PaymentRequestBuilder}. */
    public PaymentResult completePayment(String sessionId, JSONObject payload, String customerId, String mkAccessTokenReg) {
        return post("complete_payment", sessionId, payload, customerId, mkAccessTokenReg);
    }

    /** Base64 SHA-256 over customerId + ":" + the PIN digits (up to the first '\0'); no String of the PIN is made. */
    static String pinHash(String customerId, char[] pin) {
        // A null customer id hashes as an empty id, giving ":" followed by the PIN.
        byte[] id = (customerId == null ? "" : customerId).getBytes(StandardCharsets.UTF_8);
        int len = PaymentUtils.getPinLength(pin);
        // Example: id "C1" and PIN chars 1234 then '\0' give len 4, so data has 2 + 1 + 4 = 7
        // bytes, "C1:1234"; copyOf copies the id and leaves room for the rest.
        byte[] data = Arrays.copyOf(id, id.length + 1 + len);
        data[id.length] = ':';
        for (int i = 0; i < len; i++) {
            // Each char is cut to its low byte, which is the ASCII byte for a digit.
            data[id.length + 1 + i] = (byte) pin[i];
        }
        try {
            return Base64Helper.encode(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm of the Java platform, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        } finally {
            // The buffer holding the PIN is zeroed even when digest fails.
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Status 0 with the "data" strings for {"status":"OK"}, 1 with error_code/reason_code for {"status":"ERROR"},
     * 2 I/O failure, 3 unreadable answer, 4 HTTP 5xx, 5 timeout.
     */
    private PaymentResult post(String operation, String sessionId, JSONObject body, String customerId, String token) {
        HttpURLConnection conn = null;
        try {
            // These fields are written into the caller's JSONObject, so the object passed in comes
            // back changed.
            body.put("session_id", sessionId);
            if (customerId != null) body.put("customer_id", customerId);
            if (token != null) body.put("mk_access_token_reg", token);
            conn = (HttpURLConnection) new URL(baseUrl + operation).openConnection();
            // The connect timeout is 15 s and the read timeout 30 s; either one ends in
            // SocketTimeoutException, which gives status 5.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int http = conn.getResponseCode();
            // A 5xx answer is not read; its HTTP code is kept as the error code, e.g.
            // PaymentResult(4, 503).
            if (http >= 500) {
                return new PaymentResult(4, http);
            }
            // 4xx answers are still parsed, so an {"status":"ERROR"} body sent with a 400 still
            // gives status 1 with its codes. A missing error body makes read throw, which gives
            // status 2.
            String text = read(http >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return toResult(new JSONObject(text));
        } catch (SocketTimeoutException e) {
            return new PaymentResult(5, -1);
        } catch (IOException e) {
            Log.w(TAG, operation + ": " + e);
            return new PaymentResult(2, -1);
        } catch (JSONException e) {
            Log.w(TAG, operation + ": " + e);
            return new PaymentResult(3, -1);
        } finally {
            // Runs on every path, including the early 5xx return.
            if (conn != null) conn.disconnect();
        }
    }

    private static PaymentResult toResult(JSONObject answer) throws JSONException {
        // A missing "status" key makes getString throw JSONException, which post maps to status 3.
        String status = answer.getString("status");
        if ("OK".equals(status)) {
            Map<String, String> data = new HashMap<>();
            JSONObject json = answer.optJSONObject("data");
            if (json != null) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Each value is stored as its string form and JSON nulls are skipped, so
                    // {"a":1,"b":null} gives {"a":"1"}.
                    if (!json.isNull(key)) data.put(key, String.valueOf(json.get(key)));
                }
            }
            return new PaymentResult(0, null, data);
        }
        if ("ERROR".equals(status)) {
            // error_code is required (without it the result is status 3); reason_code becomes -1
            // when it is absent.
            return new PaymentResult(1, new LoadResultCode(answer.getInt("error_code"), answer.optInt("reason_code", -1)), null);
        }
        // Any status other than OK or ERROR counts as an unreadable answer.
        throw new JSONException("unknown status " + status);
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null for a 4xx with no body; post then reports an I/O failure.
        if (in == null) throw new IOException("no body");
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream; because buf is never empty it cannot
            // return 0, so "> 0" stops exactly at the end.
            for (int n; (n = stream.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
