package branotia;

/** One key detail of the device, sent in requests as {"name": .., "value": ..} under "key_details". */
public class PaymentItem {
    private final String name;
    private final String value;

    public PaymentItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
