package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.minkasu.android.twofa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
