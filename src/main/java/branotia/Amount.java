package branotia;

import java.io.Serializable;

/** The amount of a payment, in the config's currency. */
public class Amount implements Serializable {
    private static final long serialVersionUID = 1L;
    private final double value;

    public Amount(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
