package branotia;

import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.core.util.Pair;

import com.minkasu.android.twofa.R;

/** PIN and OTP fields: input type, watchers, key listeners, clearing and the 4-field PIN entry. */
public final class PinFieldHelper {
    private PinFieldHelper() {
    }

    /** A disabled button is also dimmed. */
    public static void setButtonEnabled(boolean enabled, View... views) {
        for (View v : views) {
            if (v != null) {
                v.setEnabled(enabled);
                v.setAlpha(enabled ? 1f : 0.5f);
            }
        }
    }

    /** Attaches (add) or detaches watcher i on field i, and sets or clears the key listener. Attaching twice is harmless. */
    public static void setListeners(boolean add, TextWatcher[] watchers, EditText[] fields, View.OnKeyListener keys) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.length; i++) {
            EditText field = fields[i];
            if (field == null) {
                continue;
            }
            if (watchers != null && i < watchers.length && watchers[i] != null) {
                field.removeTextChangedListener(watchers[i]);
                if (add) {
                    field.addTextChangedListener(watchers[i]);
                }
            }
            field.setOnKeyListener(add ? keys : null);
        }
    }

    /** Digits only (a password field stays masked), no suggestions, no copy and paste. */
    public static void configureInput(EditText... fields) {
        for (EditText field : fields) {
            if (field != null) {
                int variation = field.getInputType() & InputType.TYPE_MASK_VARIATION;
                field.setInputType(InputType.TYPE_CLASS_NUMBER | variation);
                field.setLongClickable(false);
            }
        }
    }

    public static void setStatusIcon(EditText field, Drawable icon) {
        if (field != null) {
            field.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        }
    }

    /** Empties the fields from index from on; their watchers report '\0'. */
    public static void clearFrom(EditText[] fields, int from) {
        for (int i = from; fields != null && i < fields.length; i++) {
            if (fields[i] != null) {
                fields[i].setText("");
            }
        }
    }

    /** Delete on an empty field other than the first clears the previous field and moves there. */
    public static boolean handleDelete(EditText[] fields, View v) {
        if (fields == null || !(v instanceof EditText) || ((EditText) v).length() > 0) {
            return false;
        }
        for (int i = 1; i < fields.length; i++) {
            if (fields[i] == v && fields[i - 1] != null) {
                fields[i - 1].setText("");
                fields[i - 1].requestFocus();
                return true;
            }
        }
        return false;
    }

    /** The fields txtPin1..txtPin4 with one watcher each (not yet attached: see setListeners). */
    public static Pair<EditText[], TextWatcher[]> setup(View parent, final PinEntryListener listener) {
        int[] ids = {R.id.txtPin1, R.id.txtPin2, R.id.txtPin3, R.id.txtPin4};
        EditText[] fields = new EditText[ids.length];
        for (int i = 0; i < ids.length; i++) {
            fields[i] = parent.findViewById(ids[i]);
        }
        configureInput(fields);
        PinTextWatcher.Callback callback = new PinTextWatcher.Callback() {
            @Override
            public void onInput(int id, char[] text) {
                listener.onPinChanged(id, text.length > 0 ? text[0] : '\0', id == ids.length && text.length > 0);
            }
        };
        TextWatcher[] watchers = new TextWatcher[ids.length];
        for (int i = 0; i < ids.length; i++) {
            watchers[i] = new PinTextWatcher(i + 1, fields[i], i + 1 < ids.length ? fields[i + 1] : null, 1, callback);
        }
        return new Pair<>(fields, watchers);
    }
}
