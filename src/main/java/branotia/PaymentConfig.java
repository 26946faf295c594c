/*
 * Holds one payment's data as a serializable bean whose fluent setters return this, so a merchant
 * can chain them. PaymentActivity puts it in its Intent, so every field except the transient
 * callback survives the trip, and onCreate refills the callback from the static pendingCallback.
 * PaymentRequestFactory and PaymentRequestBuilder read the account, amount, currency and payment
 * option from it, and every result hands transactionInfo and extraData back to the merchant.
 */
package branotia;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What the merchant hands to the SDK for one payment. Built with the no-arg constructor and the fluent
 * setters. The result callback is transient: it is not part of the payment data.
 */
public class PaymentConfig implements Serializable {
    /**
     * Fixed serialization id: if it changes, an instance serialized under the old id fails to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /** error == null: success, result is the server's payment result; otherwise result is getTransactionInfo(). */
    public interface ResultCallback {
        /**
         * transactionInfo and extraData come from this config, so the merchant gets its own data
         * back with both success and failure.
         */
        void onResult(PaymentError error, Map<String, String> result, String extraData);
    }

    private String merchantId;
    private String paymentId;
    private String merchantName;
    private String customerPhone;
    private String accountId;
    private Amount amount;
    private String currency;
    private BankConfig bankConfig;
    private String contactNumber;
    private String cardNumber;
    private String paymentOption;
    private String signData;
    private boolean signatureRequired;
    private String signature;
    private boolean allowChange;
    private boolean customFlow;
    private boolean retry;
    /**
     * Null after deserialization, since transient fields are skipped; PaymentActivity.onCreate
     * sets it again from its static pendingCallback.
     */
    private transient ResultCallback resultCallback;
    /**
     * Starts as an empty map and the setter never stores null, so callers can read it without a
     * null check; it is a HashMap, which keeps the config serializable.
     */
    private HashMap<String, String> transactionInfo = new HashMap<>();
    private String extraData;

    public String getMerchantId() { return merchantId; }
    public PaymentConfig setMerchantId(String merchantId) { this.merchantId = merchantId; return this; }

    /** The transaction id. */
    public String getPaymentId() { return paymentId; }
    /**
     * PaymentActivity passes this id to PaymentUtils.finishWithFailure when it cannot build a
     * screen.
     */
    public PaymentConfig setPaymentId(String paymentId) { this.paymentId = paymentId; return this; }

    public String getMerchantName() { return merchantName; }
    public PaymentConfig setMerchantName(String merchantName) { this.merchantName = merchantName; return this; }

    /**
     * PaymentActivity compares this with the phone stored on the device: for a registered customer
     * a different number sets branotia_changePhone and clears branotia_isVerified, so the OTP
     * screen comes back.
     */
    public String getCustomerPhone() { return customerPhone; }
    public PaymentConfig setCustomerPhone(String customerPhone) { this.customerPhone = customerPhone; return this; }

    public String getAccountId() { return accountId; }
    public PaymentConfig setAccountId(String accountId) { this.accountId = accountId; return this; }

    /**
     * Must be non-null before any request is built, because PaymentRequestFactory and
     * PaymentRequestBuilder call getValue() on it.
     */
    public Amount getAmount() { return amount; }
    public PaymentConfig setAmount(Amount amount) { this.amount = amount; return this; }

    public String getCurrency() { return currency; }
    public PaymentConfig setCurrency(String currency) { this.currency = currency; return this; }

    public BankConfig getBankConfig() { return bankConfig; }
    public PaymentConfig setBankConfig(BankConfig bankConfig) { this.bankConfig = bankConfig; return this; }

    /** The bank's phone number for help (forgot PIN). */
    public String getContactNumber() { return contactNumber; }
    public PaymentConfig setContactNumber(String contactNumber) { this.contactNumber = contactNumber; return this; }

    public String getCardNumber() { return cardNumber; }
    public PaymentConfig setCardNumber(String cardNumber) { this.cardNumber = cardNumber; return this; }

    /** "NB" for net banking, "CARD" for card. */
    public String getPaymentOption() { return paymentOption; }
    /** Net banking ("NB"): the balance is shown; otherwise a card payment. */
    public boolean isNetBanking() { return "NB".equals(paymentOption); }
    /**
     * The match is exact and case-sensitive: "nb" or null make isNetBanking false, so the payment
     * is treated as a card.
     */
    public PaymentConfig setPaymentOption(String paymentOption) { this.paymentOption = paymentOption; return this; }

    /** The data the merchant wants signed with the customer's key. */
    public String getSignData() { return signData; }
    public PaymentConfig setSignData(String signData) { this.signData = signData; return this; }

    public boolean isSignatureRequired() { return signatureRequired; }
    public PaymentConfig setSignatureRequired(boolean signatureRequired) { this.signatureRequired = signatureRequired; return this; }

    public String getSignature() { return signature; }
    public PaymentConfig setSignature(String signature) { this.signature = signature; return this; }

    /**
     * Passed on as the allowChange flag of every PaymentError that PaymentActivity builds.
     */
    public boolean isAllowChange() { return allowChange; }
    public PaymentConfig setAllowChange(boolean allowChange) { this.allowChange = allowChange; return this; }

    public boolean isCustomFlow() { return customFlow; }
    public PaymentConfig setCustomFlow(boolean customFlow) { this.customFlow = customFlow; return this; }

    public boolean isRetry() { return retry; }
    public PaymentConfig setRetry(boolean retry) { this.retry = retry; return this; }

    /**
     * May return null for a config that was never given a callback and has been through
     * serialization.
     */
    public ResultCallback getResultCallback() { return resultCallback; }
    public PaymentConfig setResultCallback(ResultCallback resultCallback) { this.resultCallback = resultCallback; return this; }

    /** The merchant's own transaction info, handed back with every result. */
    public Map<String, String> getTransactionInfo() { return transactionInfo; }
    public PaymentConfig setTransactionInfo(Map<String, String> transactionInfo) {
        // Copies into a new HashMap, so later changes to the caller's map do not reach the config;
        // null becomes an empty map.
        this.transactionInfo = transactionInfo == null ? new HashMap<>() : new HashMap<>(transactionInfo);
        return this;
    }

    /**
     * Handed back unchanged as the third argument of ResultCallback.onResult.
     */
    public String getExtraData() { return extraData; }
    public PaymentConfig setExtraData(String extraData) { this.extraData = extraData; return this; }
}
