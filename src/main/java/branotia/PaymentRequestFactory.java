/*
 * Builds the fields that every server request starts with. createCustomerRequest writes the
 * payment, merchant, key detail and device fields; createRequest adds the stored global customer
 * id on top and swallows JSON errors. Callers such as PaymentRequestBuilder then add the fields of
 * their own operation.
 */
package branotia;

import android.content.Context;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The common part of every request: the payment, the merchant, the device's key details and the customer's device info. */
public final class PaymentRequestFactory {
    private PaymentRequestFactory() {
    }

    /** For registration, before the customer has an id. */
    public static JSONObject createCustomerRequest(Context context, PaymentConfig config, String paymentId, String merchantId,
                                                   boolean isCustomFlow, String event, PaymentItem[] items) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("payment_id", paymentId);
        json.put("merchant_id", merchantId);
        json.put("custom_flow", isCustomFlow);
        // A null event leaves the key out instead of sending a JSON null.
        if (event != null) json.put("event", event);
        json.put("account_id", config.getAccountId());
        // Throws NullPointerException when the config has no amount; that exception is not a
        // JSONException, so createRequest's catch does not stop it.
        json.put("amount", String.valueOf(config.getAmount().getValue()));
        json.put("currency", config.getCurrency());
        json.put("payment_option", config.getPaymentOption());
        if (config.getBankConfig() != null) json.put("bank_name", config.getBankConfig().getBankName());
        JSONArray details = new JSONArray();
        // A null items array still sends "key_details" as an empty array; each item becomes
        // {"name": .., "value": ..}.
        if (items != null) {
            for (PaymentItem item : items) {
                details.put(new JSONObject().put("name", item.getName()).put("value", item.getValue()));
            }
        }
        json.put("key_details", details);
        // device_model is the manufacturer and model joined by a space, for example "Maker X1".
        json.put("customer_user_info", new JSONObject().put("phone", config.getCustomerPhone())
                .put("device_model", Build.MANUFACTURER + " " + Build.MODEL).put("os_version", Build.VERSION.RELEASE));
        return json;
    }

    /** For a registered customer: adds the stored global customer id; JSON failures are only logged. */
    public static JSONObject createRequest(Context context, PreferenceStore store, PaymentConfig config, String paymentId, String merchantId,
                                           boolean isCustomFlow, String event, PaymentItem[] items) {
        try {
            JSONObject json = createCustomerRequest(context, config, paymentId, merchantId, isCustomFlow, event, items);
            // An empty string is sent when no global customer id has been stored yet.
            json.put("global_customer_id", store.getString("branotia_global_customer_id", ""));
            return json;
        } catch (JSONException e) {
            PaymentUtils.logException("PaymentRequestFactory", e);
            // On a JSON failure the caller gets an empty object without the common fields, and
            // adds its own fields to that.
            return new JSONObject();
        }
    }
}
