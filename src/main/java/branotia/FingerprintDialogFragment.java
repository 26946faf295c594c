/*
 * The caller sets the crypto object and the callback before showing the dialog. onCreateDialog
 * builds an icon, a status line and the FingerprintHandler that updates them. onResume starts
 * listening and onPause stops it, so the sensor runs only while the dialog is in front. Each
 * result from the handler marks the dialog answered, dismisses it and forwards to the Callback;
 * onDismiss reports a dismissal only when no answer came first.
 */
package branotia;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.minkasu.android.twofa.R;

/**
 * Asks for a fingerprint to unlock a crypto object (enrollment of the biometric key, or a first payment with
 * it) and reports to its Callback. While resumed it listens on the sensor through a FingerprintHandler.
 */
@TargetApi(23)
public class FingerprintDialogFragment extends DialogFragment implements FingerprintHandler.Listener {
    private FingerprintManager.CryptoObject cryptoObject;
    private Callback callback;
    /**
     * Created in onCreateDialog, which runs before onResume and onPause use it; onDismiss checks
     * it for null.
     */
    private FingerprintHandler handler;
    /** The sensor answered, so a following dismiss is not the customer's cancel. */
    private boolean answered;

    public interface Callback {
        void onFingerprintAuthenticated(boolean withFingerprint, FingerprintManager.CryptoObject crypto);

        /** Closed without an answer from the sensor (Cancel, Back, or by the screen). */
        void onDialogDismissed();

        void onFingerprintFailed(Boolean critical, String message);
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // 16dp in pixels, e.g. 32 px at density 2.0; the bottom padding stays 0.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, 0);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.branotia_fingerprint);
        TextView status = new TextView(context);
        content.addView(icon);
        content.addView(status);
        // The handler updates the icon and status views directly; its fourth argument is null.
        handler = new FingerprintHandler(context.getSystemService(FingerprintManager.class), icon, status, null, this);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.branotia_lblUseFingerPrint)
                .setView(content)
                .setNegativeButton(R.string.branotia_cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarted on each resume; startListening first cancels any earlier pass and does nothing
        // without a crypto object.
        handler.startListening(cryptoObject, getString(R.string.branotia_fp_touch_sensor), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.stopListening();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (handler != null) {
            handler.stopListening();
        }
        if (!answered && callback != null) {
            callback.onDialogDismissed();
        }
    }

    @Override
    public void retryFingerprint() {
        // Set before dismissing, so that onDismiss does not also report a cancel.
        answered = true;
        dismissAllowingStateLoss();
        if (callback != null) {
            // handler.matched is the crypto object from the match, now unlocked for one use.
            callback.onFingerprintAuthenticated(true, handler.matched);
        }
    }

    @Override
    public void onFingerprintFailed(Boolean critical, String message) {
        answered = true;
        dismissAllowingStateLoss();
        if (callback != null) {
            callback.onFingerprintFailed(critical, message);
        }
    }
}
