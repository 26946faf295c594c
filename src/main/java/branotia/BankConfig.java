package branotia;

import java.io.Serializable;

/** The partner bank: its name (shown in the screens) and the version of its key scheme. */
public class BankConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String bankName;
    private final int version;

    public BankConfig(String bankName, int version) {
        this.bankName = bankName;
        this.version = version;
    }

    public String getBankName() {
        return bankName;
    }

    public int getVersion() {
        return version;
    }
}
