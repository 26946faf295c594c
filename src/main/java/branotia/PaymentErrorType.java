package branotia;

/** Why a payment ended without success. */
public enum PaymentErrorType {
    UNKNOWN_ERROR,
    CUSTOMER_DEACTIVATED,
    FORGOT_PIN,
    USER_CANCELLED,
    SERVER_ERROR,
    PAYMENT_FAILED
}
