package branotia;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Arrays;

/**
 * Hands the text of a PIN or OTP field to a callback as a char[] (wiped after the call, so no String of it
 * is kept) and moves the focus to the next field once the field is full.
 */
public class PinTextWatcher implements TextWatcher {

    public interface Callback {
        void onInput(int id, char[] text);
    }

    private final int id;
    private final EditText next;
    private final int maxLength;
    private final Callback callback;

    /** field is the watched field (the caller attaches the watcher to it). */
    public PinTextWatcher(int id, EditText field, EditText next, int maxLength, Callback callback) {
        this.id = id;
        this.next = next;
        this.maxLength = maxLength;
        this.callback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int length = Math.min(s.length(), maxLength);
        char[] text = new char[length];
        s.getChars(0, length, text, 0);
        callback.onInput(id, text);
        Arrays.fill(text, '\0');
        if (length == maxLength && next != null) {
            next.requestFocus();
        }
    }
}
