package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.minkasu.android.twofa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import branotia.stubs.AuthServer;

/** Issue 4: a returning customer pays on the PIN screen (PaymentAuthFragment), no fingerprint. */
@RunWith(RobolectricTestRunner.class)
public class RepeatPaymentTest {
    private final TestSupport.Otps otps = new TestSupport.Otps();
    private final TestSupport.Results results = new TestSupport.Results();
    private final PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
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
    public void returningCustomerPaysByPin() {
        PaymentActivity activity = returningCustomer(TestSupport.config(results));
        EditText[] fields = screen(activity).pinFields;
        TestSupport.type(fields[0], "9");
        assertTrue(fields[1].hasFocus()); // a digit moves on
        fields[1].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(fields[0].hasFocus()); // Del on an empty field goes back and clears it
        assertEquals(0, fields[0].length());
        enterPin(activity, "1357");
        assertTrue(TestSupport.idleUntil(() -> results.errors.size() == 2, 20000));
        assertPaid(activity, 1);
    }

    @Test
    public void wrongPinIsRefusedAndTheFieldsCleared() {
        PaymentActivity activity = returningCustomer(TestSupport.config(results));
        enterPin(activity, "1358");
        String text = activity.getString(R.string.branotia_err_2508_cards);
        assertTrue(TestSupport.idleUntil(() -> text.equals(TestSupport.alertMessage()), 20000));
        for (EditText field : screen(activity).pinFields) {
            assertEquals(0, field.length());
        }
        TestSupport.clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        assertEquals(1, server.getPayments().size());

        enterPin(activity, "1357");
        assertTrue(TestSupport.idleUntil(() -> results.errors.size() == 2, 20000));
        assertPaid(activity, 1);
    }

    @Test
    public void repeatedWrongPinsLockThePinAndFailWith2509() {
        PaymentActivity activity = returningCustomer(TestSupport.config(results));
        String wrong = activity.getString(R.string.branotia_err_2508_cards);
        for (int i = 1; i < server.maxPinTries; i++) {
            enterPin(activity, "1358");
            assertTrue(TestSupport.idleUntil(() -> wrong.equals(TestSupport.alertMessage()), 20000));
            TestSupport.clickAlert(AlertDialog.BUTTON_POSITIVE);
        }
        enterPin(activity, "1358");
        String locked = activity.getString(R.string.branotia_err_2509_cards);
        assertTrue(TestSupport.idleUntil(() -> locked.equals(TestSupport.alertMessage()), 20000));
        assertEquals(1, results.errors.size());
        TestSupport.clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, results.errors.size());
        assertEquals(2509, results.errors.get(1).getCode());
        assertEquals(PaymentErrorType.SERVER_ERROR, results.errors.get(1).getType());
        assertTrue(activity.isFinishing());
        assertEquals(1, server.getPayments().size());
    }

    @Test
    public void forgotPinCancelsWith5501() {
        PaymentActivity activity = returningCustomer(TestSupport.config(results));
        activity.findViewById(R.id.btnForgotPin).performClick();
        TestSupport.clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestSupport.idleUntil(() -> results.errors.size() == 2, 20000));
        assertEquals(PaymentErrorType.FORGOT_PIN, results.errors.get(1).getType());
        assertEquals(5501, results.errors.get(1).getCode());
        assertTrue(activity.isFinishing());
        assertFalse(store.getBoolean("branotia_isVerified", false));
    }

    @Test
    public void newPhoneIsVerifiedAndPaysFromSetupMode() {
        PaymentConfig config = TestSupport.config(results);
        TestSupport.firstPayment(config, otps, "1357");
        PaymentActivity activity = TestSupport.start(config.setPaymentId("T2").setCustomerPhone("+919800011122"), "S2").get();
        TextView label = activity.findViewById(R.id.lblOTP);
        assertEquals(activity.getString(R.string.branotia_lblOTP, "+91 9800011122"), label.getText().toString());
        TestSupport.submitOtp(activity, otps.take("+919800011122")); // the stand-in sent it to the customer's new phone
        CreatePinFragment setup = TestSupport.pinScreen(activity);
        assertTrue(setup.isPinSetup);
        assertFalse(store.getBoolean("branotia_changePhone", false));
        setup.payButton.performClick();
        assertTrue(TestSupport.idleUntil(() -> results.errors.size() == 2, 20000));
        assertPaid(activity, 1);
        assertTrue(TestSupport.shown(TestSupport.start(config.setPaymentId("T3"), "S3").get()) instanceof PaymentAuthFragment);
    }

    @Test
    public void olderKeySchemePaysAndMovesToKeyHalves() throws Exception {
        String privateKey = legacyCustomer();
        store.putBoolean("branotia_use_fingerprint", true); // turned on once; no sensor now, so the PIN screen
        PaymentActivity activity = TestSupport.start(TestSupport.config(results).setPaymentId("T2"), "S2").get();
        enterPin(activity, "2468");
        assertTrue(TestSupport.idleUntil(() -> !results.errors.isEmpty(), 20000));
        assertPaid(activity, 0);
        // the server half went with the payment; with the local half it makes the same key again
        String serverHalf = server.getServerFragment("CLEGACY");
        assertEquals(privateKey, PaymentUtils.combineKeyFragments(serverHalf, store.getString("branotia_pk_local_fragment", "")));
        assertNull(store.getString("branotia_private_key", null));
        assertNull(store.getString("branotia_pending_server_fragment", null));
        assertTrue(store.getBoolean("branotia_migration_for_rbi_pin", false));
    }

    @Test
    public void olderKeyThatWillNotOpenEndsInRetry() throws Exception {
        legacyCustomer();
        store.putString("branotia_private_key", Base64Helper.encode(new byte[64])); // not sealed with the server's key
        PaymentActivity activity = TestSupport.start(TestSupport.config(results).setPaymentId("T2"), "S2").get();
        PaymentAuthFragment first = screen(activity);
        enterPin(activity, "2468");
        String text = activity.getString(R.string.branotia_try_again);
        assertTrue(TestSupport.idleUntil(() -> text.equals(TestSupport.alertMessage()), 20000));
        TestSupport.clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.shown(activity) != first, 5000));
        assertTrue(server.getPayments().isEmpty());
    }

    @Test
    public void migratedPinWithoutServerHalfFails6505() throws Exception {
        legacyCustomer();
        store.putBoolean("branotia_migration_for_rbi_pin", true);
        PaymentActivity activity = TestSupport.start(TestSupport.config(results).setPaymentId("T2"), "S2").get();
        enterPin(activity, "2468");
        assertTrue(TestSupport.idleUntil(() -> !results.errors.isEmpty(), 20000));
        TestSupport.idleUntil(() -> false, 1000);
        assertEquals(1, results.errors.size());
        assertEquals(6505, results.errors.get(0).getCode());
        assertEquals(PaymentErrorType.CUSTOMER_DEACTIVATED, results.errors.get(0).getType());
        assertTrue(activity.isFinishing());
        assertTrue(server.getPayments().isEmpty());
    }

    @Test
    public void showsBalanceAndChangesAccount() {
        PaymentConfig first = TestSupport.config(results).setPaymentOption("NB").setAccountId("ACC1001");
        PaymentActivity activity = returningCustomer(first);
        TextView balance = activity.findViewById(R.id.lblBalance);
        assertTrue(TestSupport.idleUntil(() -> balance.getVisibility() == View.VISIBLE, 20000));
        assertEquals("Balance: 49750.00 INR", balance.getText().toString());

        View change = activity.findViewById(R.id.btnChange);
        assertEquals(View.VISIBLE, change.getVisibility());
        change.performClick();
        TestSupport.clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals(5502, results.errors.get(1).getCode());
        assertTrue(activity.isFinishing());
    }

    /** Pays once as a new customer (PIN 1357), then opens the next payment (T2, allowChange) on the PIN screen. */
    private PaymentActivity returningCustomer(PaymentConfig first) {
        TestSupport.firstPayment(first, otps, "1357");
        assertNull(results.errors.get(0));
        PaymentActivity activity = TestSupport.start(first.setPaymentId("T2").setAllowChange(true), "S2").get();
        assertTrue(TestSupport.shown(activity) instanceof PaymentAuthFragment);
        return activity;
    }

    /** The older key scheme: the private key kept AES/GCM-encrypted on the device, its key on the server. */
    private String legacyCustomer() throws Exception {
        KeyPair pair = KeyHelper.generateKeyPair();
        String privateKey = Base64Helper.encode(pair.getPrivate().getEncoded());
        byte[] key = new byte[32];
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(privateKey.getBytes(StandardCharsets.UTF_8));
        byte[] stored = new byte[12 + sealed.length];
        System.arraycopy(iv, 0, stored, 0, 12);
        System.arraycopy(sealed, 0, stored, 12, sealed.length);
        store.putString("branotia_private_key", Base64Helper.encode(stored));
        store.putBoolean("branotia_hasCustomerID", true);
        store.putBoolean("branotia_isVerified", true);
        store.putString("branotia_customer_id", "CLEGACY");
        store.putString("branotia_mk_accesstoken_reg", "TOKEN1");
        server.addLegacyCustomer("CLEGACY", "TOKEN1", "+919876543210", Base64Helper.encode(pair.getPublic().getEncoded()),
                "2468", Base64Helper.encode(key));
        return privateKey;
    }

    private static PaymentAuthFragment screen(PaymentActivity activity) {
        return (PaymentAuthFragment) TestSupport.shown(activity);
    }

    private static void enterPin(PaymentActivity activity, String pin) {
        for (int i = 0; i < 4; i++) {
            TestSupport.type(screen(activity).pinFields[i], pin.substring(i, i + 1));
        }
    }

    /** The merchant got the stand-in's answer for payment T2, whose signature (mode P) it checked. */
    private void assertPaid(PaymentActivity activity, int index) {
        assertNull(results.errors.get(index));
        assertEquals("SUCCESS", results.results.get(index).get("status"));
        assertEquals("T2", results.results.get(index).get("payment_id"));
        assertEquals(index + 1, server.getPayments().size());
        assertEquals("P", server.getPayments().get(index).get("signed_by"));
        assertTrue(activity.isFinishing());
    }
}
