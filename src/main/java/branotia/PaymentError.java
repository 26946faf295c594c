/*
 * Carries a failure's type and message, a code that can be set after it is built, and two flags
 * that only toString reads.
 */
package branotia;

/** The failure handed to the merchant's callback; code is the 6502/6503/5501... code, 0 when not set. */
public class PaymentError {
    private final PaymentErrorType type;
    private final String message;
    private final boolean showBalance;
    private final boolean allowChange;
    private int code;

    public PaymentError(PaymentErrorType type, String message, boolean showBalance, boolean allowChange) {
        this.type = type;
        this.message = message;
        this.showBalance = showBalance;
        this.allowChange = allowChange;
    }

    public PaymentErrorType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Example: PAYMENT_FAILED, code 6504, message "failed", showBalance true, allowChange
        // false gives "PAYMENT_FAILED 6504 failed (net banking)". With allowChange true the ending
        // is "(net banking, account may change)", and with showBalance false there is no ending at
        // all.
        return type + " " + code + " " + message + (showBalance ? " (net banking" + (allowChange ? ", account may change)" : ")") : "");
    }
}
