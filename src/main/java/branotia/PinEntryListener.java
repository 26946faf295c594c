package branotia;

/** A digit field of the 4-field PIN entry changed. */
public interface PinEntryListener {
    /**
     * @param index    1..4
     * @param digit    the digit, '\0' when the field was cleared
     * @param complete the last field got a digit
     */
    void onPinChanged(int index, char digit, boolean complete);
}
