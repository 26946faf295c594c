/*
 * Shows the SDK's modal alerts: three public entry points choose the button labels and hand
 * everything to one private builder, which skips a missing or finishing activity. Only the
 * positive button calls the AlertListener, passing the pressed button in a ViewWrapper along with
 * the alert's code, so one listener can serve several alerts and tell them apart by code.
 */
package branotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.minkasu.android.twofa.R;

/** The SDK's alerts. The positive button hands the alert's code to the listener. */
public final class AlertHelper {

    /**
     * Receives a positive-button press; alertEvent is the code that was given when the alert was
     * shown.
     */
    public interface AlertListener {
        void onViewSelected(ViewWrapper<? extends View> view, int alertEvent);
    }

    private AlertHelper() {
    }

    /** One OK button; it calls the listener only when both listener and code are given. */
    public static void showAlert(Activity activity, String title, String message, AlertListener listener,
                                 boolean cancelable, Integer code) {
        if (activity != null) {
            // The one cancelable flag covers both the Back button and a touch outside the dialog.
            show(activity, title, message, activity.getString(R.string.branotia_ok), null, listener, cancelable,
                    cancelable, code);
        }
    }

    /** OK and Cancel; OK calls the listener. */
    public static void showConfirmation(Activity activity, String title, String message, AlertListener listener,
                                        boolean cancelable, boolean dismissOnTouchOutside, int code) {
        if (activity != null) {
            show(activity, title, message, activity.getString(R.string.branotia_ok),
                    activity.getString(R.string.branotia_cancel), listener, cancelable, dismissOnTouchOutside, code);
        }
    }

    public static void showTwoButtonDialog(Activity activity, String title, String message, String positive,
                                           String negative, AlertListener listener, boolean cancelable,
                                           boolean dismissOnTouchOutside, int code) {
        // Relies on show to skip a null or finishing activity; a null negative label gives a
        // single-button dialog.
        show(activity, title, message, positive, negative, listener, cancelable, dismissOnTouchOutside, code);
    }

    private static void show(Activity activity, String title, String message, String positive, String negative,
                             final AlertListener listener, boolean cancelable, boolean touchOutside, final Integer code) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null && code != null) {
                            // The dialog passed in is the AlertDialog built here, so the cast
                            // holds and getButton(which) is the positive button.
                            listener.onViewSelected(new ViewWrapper<>(((AlertDialog) dialog).getButton(which)), code);
                        }
                    }
                });
        if (negative != null) {
            // With a null click listener, the negative button only dismisses and never reaches the
            // listener.
            builder.setNegativeButton(negative, null);
        }
        AlertDialog dialog = builder.create();
        // Set on the created dialog because the builder's setCancelable covers only the Back
        // button.
        dialog.setCanceledOnTouchOutside(touchOutside);
        dialog.show();
    }
}
