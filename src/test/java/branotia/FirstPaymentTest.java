package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.minkasu.android.twofa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import branotia.stubs.AuthServer;

/** Issue 3: a new customer's first payment, through the activity, the OTP screen and the PIN screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstPaymentTest {
    private final TestSupport.Otps otps = new TestSupport.Otps();
    private final TestSupport.Results results = new TestSupport.Results();
    private AuthServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer(otps);
    }

    @After
    public void stopServer() {
        TestSupport.stopServer(server, otps);
    }

    @Test
    public void registersAndVerifiesOtpAfterAWrongOne() {
        PaymentConfig config = TestSupport.config(results);
        PaymentActivity activity = TestSupport.start(config, "S1").get();
        String otp = otps.take(config.getCustomerPhone());
        assertNotNull("the stand-in logs the OTP", otp);

        TestSupport.submitOtp(activity, wrong(otp));
        String text = activity.getString(R.string.branotia_err_2506_cards, "+91 9876543210");
        assertTrue(TestSupport.idleUntil(() -> text.equals(TestSupport.alertMessage()), 20000));
        TestSupport.clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, ((EditText) activity.findViewById(R.id.txtOtp)).length());
        assertTrue(results.errors.isEmpty());

        TestSupport.submitOtp(activity, otp);
        CreatePinFragment screen = TestSupport.pinScreen(activity);
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.llcreatepin).getVisibility());
        assertTrue(new PreferenceStore(activity).getBoolean("branotia_hasCustomerID", false));
    }

    @Test
    public void createsPinAfterAMismatchAndPays() {
        PaymentConfig config = TestSupport.config(results);
        PaymentActivity activity = TestSupport.start(config, "S1").get();
        TestSupport.submitOtp(activity, otps.take(config.getCustomerPhone()));
        CreatePinFragment screen = TestSupport.pinScreen(activity);

        TestSupport.submitPin(screen, "1357", "1375");
        assertEquals(activity.getString(R.string.branotia_Pin_Err1), TestSupport.alertMessage());
        assertEquals(0, screen.pinEditText.length());
        assertEquals(0, screen.reEnterPinEditText.length());
        TestSupport.clickAlert(AlertDialog.BUTTON_POSITIVE);

        TestSupport.submitPin(screen, "1357", "1357");
        assertTrue(TestSupport.idleUntil(() -> !results.errors.isEmpty(), 20000));
        assertPaid(activity, "P");
        assertTrue(new PreferenceStore(activity).getBoolean("branotia_isVerified", false));
    }

    @Test
    public void customerWithPinPaysFromSetupMode() {
        PaymentConfig config = TestSupport.config(results).setCustomerPhone("+919811112222");
        server.addCustomer(config.getCustomerPhone(), "4826");
        PaymentActivity activity = TestSupport.start(config, "S1").get();
        TestSupport.submitOtp(activity, otps.take(config.getCustomerPhone()));
        CreatePinFragment screen = TestSupport.pinScreen(activity);
        assertTrue(screen.isPinSetup);
        assertEquals(View.GONE, screen.requireView().findViewById(R.id.llcreatepin).getVisibility());
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.txtIsPinAlreadySetupMsg).getVisibility());

        screen.payButton.performClick();
        assertTrue(TestSupport.idleUntil(() -> !results.errors.isEmpty(), 20000));
        assertPaid(activity, "P");
    }

    @Test
    public void pin2521ShowsItsReason() {
        CreatePinFragment screen = pinScreen(TestSupport.config(results));
        refused(screen, "7777", R.string.branotia_err_2521_2500);
        refused(screen, "6543", R.string.branotia_err_2521_2501);
    }

    @Test
    public void weakPinsClearTheFields() {
        // 2519: the last four digits of the phone
        CreatePinFragment screen = pinScreen(TestSupport.config(results).setCustomerPhone("+919800004826"));
        refused(screen, "3636", R.string.branotia_err_2518);
        refused(screen, "4826", R.string.branotia_err_2519_ftu);
        refused(screen, "2222", R.string.branotia_err_2521_2500);
        assertTrue(results.errors.isEmpty());
        assertTrue(server.getPayments().isEmpty());
    }

    @Test
    public void localFailureWhileRegisteringEndsIn6503() {
        // no amount: building the registration request fails on the device (code 100)
        PaymentActivity activity = TestSupport.start(TestSupport.config(results).setAmount(null), "S1").get();
        String text = activity.getString(R.string.branotia_try_again);
        assertTrue(TestSupport.idleUntil(() -> text.equals(TestSupport.alertMessage()), 20000));
        TestSupport.clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, results.errors.size());
        assertEquals(6503, results.errors.get(0).getCode());
        assertEquals(PaymentErrorType.UNKNOWN_ERROR, results.errors.get(0).getType());
        assertTrue(activity.isFinishing());
        assertNull(new PreferenceStore(activity).getString("branotia_customer_id", null));
    }

    @Test
    public void unverifiedCustomerGetsANewOtpAndBalanceAndCanResend() {
        PaymentConfig config = TestSupport.config(results);
        registered(config);
        PaymentActivity activity = TestSupport.start(config.setPaymentOption("NB").setAccountId("ACC1001"), "S2").get();
        assertNotNull(otps.take(config.getCustomerPhone()));
        TextView balance = activity.findViewById(R.id.lblBalance);
        assertTrue(TestSupport.idleUntil(() -> balance.getVisibility() == View.VISIBLE, 20000));
        assertEquals("Balance: 50000.00 INR", balance.getText().toString());

        activity.findViewById(R.id.btnResendOTP).performClick();
        assertNotNull(otps.take(config.getCustomerPhone()));
        String text = activity.getString(R.string.branotia_resend_msg, "+91 9876543210");
        assertTrue(TestSupport.idleUntil(() -> text.equals(TestSupport.alertMessage()), 20000));
    }

    @Test
    public void pinStatusIconAndShortPin() {
        CreatePinFragment screen = pinScreen(TestSupport.config(results));
        TestSupport.type(screen.pinEditText, "1357");
        TestSupport.type(screen.reEnterPinEditText, "1357");
        assertTrue(TestSupport.idleUntil(() -> icon(screen) == Color.GREEN, 20000));
        TestSupport.type(screen.reEnterPinEditText, "1375");
        assertTrue(TestSupport.idleUntil(() -> icon(screen) == Color.RED, 20000));
        screen.reEnterPinEditText.setText("1357");
        screen.reEnterPinEditText.setText("135"); // the check still loading must not come back
        TestSupport.idleUntil(() -> false, 300);
        assertEquals(0, icon(screen));

        TestSupport.submitPin(screen, "12", "12");
        assertEquals(screen.getString(R.string.branotia_Pin_Err3), TestSupport.alertMessage());
        TestSupport.idleUntil(() -> false, 500);
        assertFalse(TestSupport.logged(CreatePinFragment.TAG, "COMPLETE_VERIFY"));
    }

    @Test
    public void expiredOtpThenTooManyResendsEndIn2516() {
        server.otpTtlMillis = -1; // expired when issued
        server.maxResends = 0;
        PaymentConfig config = TestSupport.config(results);
        PaymentActivity activity = TestSupport.start(config, "S1").get();
        TestSupport.submitOtp(activity, otps.take(config.getCustomerPhone()));
        String expired = activity.getString(R.string.branotia_err_2513);
        assertTrue(TestSupport.idleUntil(() -> expired.equals(TestSupport.alertMessage()), 20000));
        assertEquals(0, ((EditText) activity.findViewById(R.id.txtOtp)).length());
        TestSupport.clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(results.errors.isEmpty());

        activity.findViewById(R.id.btnResendOTP).performClick();
        String text = activity.getString(R.string.branotia_err_2516);
        assertTrue(TestSupport.idleUntil(() -> text.equals(TestSupport.alertMessage()), 20000));
        TestSupport.alert().cancel(); // the customer may ask again
        activity.findViewById(R.id.btnResendOTP).performClick();
        assertTrue(TestSupport.idleUntil(() -> text.equals(TestSupport.alertMessage()), 20000));
        TestSupport.clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2516, results.errors.get(0).getCode());
        assertTrue(activity.isFinishing());
    }

    /** Registers the config's customer (OTP not verified yet) and closes the activity. */
    private void registered(PaymentConfig config) {
        ActivityController<PaymentActivity> first = TestSupport.start(config, "S1");
        assertNotNull(otps.take(config.getCustomerPhone()));
        PreferenceStore store = new PreferenceStore(first.get());
        assertTrue(TestSupport.idleUntil(() -> store.getBoolean("branotia_hasCustomerID", false), 20000));
        first.get().finish();
        first.pause().stop().destroy();
    }

    /** The status icon's colour: Color.GREEN (mk_check), Color.RED (mk_wrong), else 0. */
    private static int icon(CreatePinFragment screen) {
        Drawable d = screen.reEnterPinEditText.getCompoundDrawables()[2];
        if (!(d instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.green(p) > 2 * Color.red(p) ? Color.GREEN : Color.red(p) > 2 * Color.green(p) ? Color.RED : 0;
    }

    private CreatePinFragment pinScreen(PaymentConfig config) {
        PaymentActivity activity = TestSupport.start(config, "S1").get();
        TestSupport.submitOtp(activity, otps.take(config.getCustomerPhone()));
        return TestSupport.pinScreen(activity);
    }

    /** The stand-in refuses the PIN: its alert, then OK clears both fields (onPinError). */
    private void refused(CreatePinFragment screen, String pin, int message) {
        TestSupport.submitPin(screen, pin, pin);
        String text = screen.getString(message);
        assertTrue(pin, TestSupport.idleUntil(() -> text.equals(TestSupport.alertMessage()), 20000));
        assertEquals(4, screen.pinEditText.length());
        TestSupport.clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, screen.pinEditText.length());
        assertEquals(0, screen.reEnterPinEditText.length());
    }

    /** The merchant got the stand-in's result for a payment whose signature it checked. */
    private void assertPaid(PaymentActivity activity, String signedBy) {
        assertNull(results.errors.get(0));
        Map<String, String> result = results.results.get(0);
        assertEquals("SUCCESS", result.get("status"));
        assertEquals("T1", result.get("payment_id"));
        assertEquals(1, server.getPayments().size());
        assertEquals(signedBy, server.getPayments().get(0).get("signed_by"));
        assertEquals(result.get("auth_ref"), server.getPayments().get(0).get("auth_ref"));
        assertTrue(activity.isFinishing());
    }

    private static String wrong(String otp) {
        return (char) ('0' + (otp.charAt(0) - '0' + 1) % 10) + otp.substring(1);
    }
}
