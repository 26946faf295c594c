package branotia;

import android.util.Base64;

/** Base64 without line breaks, the form every key and signature travels in. */
public final class Base64Helper {
    private Base64Helper() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** A null string gives an empty array. */
    public static byte[] decode(String text) {
        return text == null ? new byte[0] : Base64.decode(text, Base64.NO_WRAP);
    }
}
