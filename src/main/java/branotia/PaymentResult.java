package branotia;

/**
 * Outcome of one background call. Status 0 ok (data is a Map of strings), 1 error (a server LoadResultCode
 * and/or a local errorCode), 2 network failure, 3 bad response, 4 server error (HTTP 5xx), 5 timeout.
 */
public class PaymentResult {
    private final int status;
    private final LoadResultCode resultCode;
    private final int errorCode;
    private final Object data;

    /** A result with a local error code (e.g. 22 payment in progress, 23 signing failed, 100 registration failed). */
    public PaymentResult(int status, int errorCode) {
        this.status = status;
        this.errorCode = errorCode;
        this.resultCode = null;
        this.data = null;
    }

    public PaymentResult(int status, LoadResultCode resultCode, Object data) {
        this.status = status;
        this.resultCode = resultCode;
        this.data = data;
        this.errorCode = -1;
    }

    public int getStatus() {
        return status;
    }

    public LoadResultCode getResultCode() {
        return resultCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getData() {
        return data;
    }
}
