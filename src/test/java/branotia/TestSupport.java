package branotia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.minkasu.android.twofa.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import branotia.stubs.AuthServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

/** Shared test helpers (no tests). */
public final class TestSupport {
    private TestSupport() {
    }

    /** Records every result the SDK hands to the merchant. */
    public static final class Results implements PaymentConfig.ResultCallback {
        public final List<PaymentError> errors = new ArrayList<>();
        public final List<Map<String, String>> results = new ArrayList<>();

        @Override
        public void onResult(PaymentError error, Map<String, String> result, String extraData) {
            errors.add(error);
            results.add(result);
        }
    }

    /** A card payment of 250 INR to merchant M1 by +919876543210 at "Test Bank". */
    public static PaymentConfig config(Results results) {
        return new PaymentConfig().setMerchantId("M1").setPaymentId("T1").setMerchantName("Shop")
                .setCustomerPhone("+919876543210").setAccountId("ACC1").setAmount(new Amount(250.0))
                .setCurrency("INR").setBankConfig(new BankConfig("Test Bank", 3)).setContactNumber("1800123")
                .setCardNumber("4111111111111111").setPaymentOption("CARD").setSignData("order-1")
                .setResultCallback(results);
    }

    public static ActivityController<PaymentActivity> start(PaymentConfig config, String sessionId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("CONFIG", config).putExtra("session_id", sessionId);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup();
    }

    /** Runs the main looper (loader results, posts) until the condition holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5); // real time: the loaders run on their own threads
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    /** The latest alert if it is showing, else null. */
    public static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String alertMessage() {
        AlertDialog dialog = alert();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** which: AlertDialog.BUTTON_POSITIVE / BUTTON_NEGATIVE. */
    public static void clickAlert(int which) {
        alert().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    // ---- the stand-in server and the first payment's steps ----

    /** Collects the OTPs the stand-in server logs ("OTP for <phone>: <otp>", its stand-in for an SMS). */
    public static final class Otps extends Handler {
        private final Map<String, String> latest = new ConcurrentHashMap<>();

        @Override
        public void publish(LogRecord record) {
            Matcher m = Pattern.compile("OTP for (\\S+): (\\d{6})").matcher(String.valueOf(record.getMessage()));
            if (m.matches()) {
                latest.put(m.group(1), m.group(2));
            }
        }

        /** Waits for the phone's OTP and takes it. */
        public String take(String phone) {
            idleUntil(() -> latest.containsKey(phone), 20000);
            return latest.remove(phone);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /** Starts the stand-in server (balances from stubs/balances.properties) and points the SDK at it. */
    public static AuthServer startServer(Otps otps) throws IOException {
        AuthServer server = new AuthServer().loadBalances("stubs/balances.properties").start(0);
        System.setProperty("branotia.base_url", "http://127.0.0.1:" + server.getPort() + "/");
        AuthServer.LOG.addHandler(otps);
        return server;
    }

    public static void stopServer(AuthServer server, Otps otps) {
        AuthServer.LOG.removeHandler(otps);
        System.clearProperty("branotia.base_url");
        server.stop();
    }

    /** On the OTP screen, once registration is stored: types the OTP and taps Verify. */
    public static void submitOtp(FragmentActivity activity, String otp) {
        idleUntil(() -> new PreferenceStore(activity).getString("branotia_customer_id", null) != null, 20000);
        View root = shown(activity).requireView();
        type(root.findViewById(R.id.txtOtp), otp);
        root.findViewById(R.id.btnVerifyOTP).performClick();
    }

    /** Waits for the PIN screen that follows a verified OTP. */
    public static CreatePinFragment pinScreen(FragmentActivity activity) {
        idleUntil(() -> shown(activity) instanceof CreatePinFragment && shown(activity).getView() != null, 20000);
        return (CreatePinFragment) shown(activity);
    }

    /** On the PIN screen in creation mode: the PIN, its repetition, Pay. */
    public static void submitPin(CreatePinFragment screen, String pin, String again) {
        type(screen.pinEditText, pin);
        type(screen.reEnterPinEditText, again);
        screen.payButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new customer's whole first payment with this PIN; returns once the activity is closing. */
    public static PaymentActivity firstPayment(PaymentConfig config, Otps otps, String pin) {
        PaymentActivity activity = start(config, "S1").get();
        submitOtp(activity, otps.take(config.getCustomerPhone()));
        submitPin(pinScreen(activity), pin, pin);
        idleUntil(activity::isFinishing, 20000);
        return activity;
    }
}
