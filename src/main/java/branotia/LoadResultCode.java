package branotia;

/** A server error code and its reason code (0 when the server gave none). */
public class LoadResultCode {
    private final int code;
    private final int reasonCode;

    public LoadResultCode(int code, int reasonCode) {
        this.code = code;
        this.reasonCode = reasonCode;
    }

    public int getCode() {
        return code;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
