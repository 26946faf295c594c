/*
 * Logs payment events and failures as single info lines through Android's Log, using one shared
 * instance.
 */
package branotia;

import android.content.Context;
import android.util.Log;

/** Screen events and failures, one log line each under "BranotiaAnalytics". */
public final class AnalyticsTracker {
    public static final String TAG = "BranotiaAnalytics";
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String paymentId, String screen, String event) {
        Log.i(TAG, "event paymentId=" + paymentId + " screen=" + screen + " event=" + event);
    }

    public void trackFailure(Context context, String paymentId, String status, String source, int code, String message) {
        Log.i(TAG, "failure paymentId=" + paymentId + " status=" + status + " source=" + source + " code=" + code
                + " message=" + message);
    }
}
