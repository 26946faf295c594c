package branotia;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.minkasu.android.twofa.R;

/**
 * Runs one fingerprint authentication of a crypto object at a time and shows its state in an icon (tinted
 * green on a match, red on a miss or an error) and a status line. Used by the payment screen and by
 * FingerprintDialogFragment.
 */
@TargetApi(23)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    private static final int COLOR_OK = 0xFF2E7D32;
    private static final int COLOR_ERROR = 0xFFC62828;

    private final FingerprintManager manager;
    private final ImageView icon;
    private final TextView status;
    private final Listener listener;
    private CancellationSignal cancellation;
    /** The crypto object of the last match (read by FingerprintDialogFragment). */
    FingerprintManager.CryptoObject matched;

    public interface Listener {
        /** The sensor matched: the crypto object handed to startListening is unlocked for one use. */
        void retryFingerprint();

        /** The sensor gave up; critical: a hard error such as a lockout, not worth another touch. */
        void onFingerprintFailed(Boolean critical, String message);
    }

    public FingerprintHandler(FingerprintManager manager, ImageView icon, TextView status, Object unused, Listener listener) {
        this.manager = manager;
        this.icon = icon;
        this.status = status;
        this.listener = listener;
    }

    /** newFingerprint is not needed here: each pass prompts and reports the same way. */
    public void startListening(FingerprintManager.CryptoObject crypto, String prompt, boolean newFingerprint) {
        stopListening();
        if (manager == null || crypto == null) {
            return;
        }
        cancellation = new CancellationSignal();
        show(prompt, 0);
        manager.authenticate(crypto, cancellation, 0, this, null);
    }

    public void stopListening() {
        if (cancellation != null) {
            CancellationSignal signal = cancellation;
            cancellation = null;
            signal.cancel();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (cancellation == null) {
            return; // stopped meanwhile
        }
        cancellation = null;
        matched = result.getCryptoObject();
        show(text(R.string.branotia_fp_recognised), COLOR_OK);
        listener.retryFingerprint();
    }

    @Override
    public void onAuthenticationFailed() {
        show(text(R.string.branotia_fp_not_recognised), COLOR_ERROR);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        show(helpString, COLOR_ERROR);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        if (cancellation == null) {
            return; // the error that follows our own cancel
        }
        cancellation = null;
        show(errString, COLOR_ERROR);
        listener.onFingerprintFailed(errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT
                || errorCode == FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, String.valueOf(errString));
    }

    private String text(int id) {
        return status == null ? null : status.getContext().getString(id);
    }

    private void show(CharSequence text, int color) {
        if (status != null) {
            status.setText(text);
        }
        if (icon != null) {
            if (color == 0) {
                icon.clearColorFilter();
            } else {
                icon.setColorFilter(color);
            }
        }
    }
}
