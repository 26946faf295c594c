/*
 * Runs the payment activity under Robolectric through the fingerprint paths of the first-payment
 * PIN screen (CreatePinFragment) and the repeat-payment screen (PaymentAuthFragment), then checks
 * server records, merchant results, stored flags and which dialogs show. setUp gives each test a
 * fresh AuthServer and FakeAndroidKeyStore, and a ShadowFingerprintManager that reports hardware
 * and an enrolled print. Customer state is built in layers: registered() makes one PIN-only
 * payment, migrated() adds the fingerprint flags and a signature key, and single tests add
 * older-scheme data on top. Touches and sensor errors go to the callback the screen left pending
 * with the shadow, and listening() tells whether one is waiting.
 */
package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.minkasu.android.twofa.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import branotia.stubs.AuthServer;
import branotia.stubs.FakeAndroidKeyStore;

/** Issue 5: paying by fingerprint on both screens, against the stand-in server and key store. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    /**
     * enterPin types one digit per field, and submitPin gets this value as both entry and
     * confirmation, so every customer in this class has the same PIN.
     */
    private static final String PIN = "2580";
    /**
     * Tags under which dialog() looks up the fingerprint dialog fragments: CP_DIALOG on the
     * first-payment PIN screen, PA_DIALOG on the repeat-payment screen.
     */
    private static final String CP_DIALOG = "create_pin_fp_verification_fragment";
    private static final String PA_DIALOG = "authentication_fp_verification_fragment";
    /**
     * Handed to the server in setUp and to stopServer; submitOtp takes codes out of it by phone
     * number.
     */
    private final TestSupport.Otps otps = new TestSupport.Otps();
    /**
     * Gathers what the merchant callback of TestSupport.config receives; a success puts null into
     * errors, which assertPaid checks.
     */
    private final TestSupport.Results results = new TestSupport.Results();
    /**
     * Reads and seeds the same preferences as the activity, since every PreferenceStore opens one
     * file through the application context.
     */
    private final PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
    private ShadowFingerprintManager sensor;
    private AuthServer server;

    @Before
    public void setUp() throws Exception {
        // The key store is installed before anything else runs and removed last;
        // keyStoreFailureLeavesOnlyTheRetryAlert removes it mid-payment.
        FakeAndroidKeyStore.install();
        server = TestSupport.startServer(otps);
        // The shadow of the application's FingerprintManager; every test starts with hardware and
        // an enrolled print, and registered() hides the hardware only for its first payment.
        sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server, otps);
        FakeAndroidKeyStore.uninstall();
    }

    // ---- first payment (CreatePinFragment) ----

    @Test
    public void createPinPaysWithTheFingerprintSignature() {
        PaymentActivity activity = createPinDialog();
        // A single touch is enough on this screen; the payment then completes and the activity
        // finishes on its own.
        sensor.authenticationSucceeds();
        assertTrue(TestSupport.idleUntil(activity::isFinishing, 20000));
        // The first payment counts as signed "P" even when fingerprint was chosen, the same mode
        // that a PIN-only payment gets below.
        assertPaid(1, "P");
        assertTrue(store.getBoolean("branotia_use_fingerprint", false));
        assertNotNull(KeyStoreHelper.getBiometricPublicKey()); // sent with the payment; a bad signature gets 2520
    }

    @Test
    public void criticalErrorUnchecksTheBox() {
        PaymentActivity activity = createPinDialog();
        // A lockout must close the dialog and clear the screen's fingerprintCheckBox.
        sensorError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        assertNull(dialog(activity, CP_DIALOG));
        assertFalse(((CreatePinFragment) TestSupport.shown(activity)).fingerprintCheckBox.isChecked());
    }

    @Test
    public void cancelClosesTheDialogAndTheProgress() {
        PaymentActivity activity = createPinDialog();
        ((AlertDialog) dialog(activity, CP_DIALOG).getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The dismissal only takes effect after the looper runs; after that no dialog, the
        // progress one included, may still show, and the activity must stay open.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keyStoreFailureLeavesOnlyTheRetryAlert() {
        PaymentActivity activity = TestSupport.start(TestSupport.config(results), "S1").get();
        TestSupport.submitOtp(activity, otps.take("+919876543210"));
        CreatePinFragment screen = TestSupport.pinScreen(activity);
        // Dropping the key store after the OTP but before the PIN makes the key-store step at PIN
        // submit fail.
        FakeAndroidKeyStore.uninstall();
        TestSupport.submitPin(screen, PIN, PIN);
        assertEquals(activity.getString(R.string.branotia_try_again), TestSupport.alertMessage());
        // Exactly one dialog is showing: the retry alert, with no progress dialog left under it.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    // ---- repeat payments (PaymentAuthFragment) ----

    @Test
    public void enrollThenPayByFingerprint() {
        registered();
        store.putBoolean("branotia_AES_GCM_cipher_bm_update", true); // left over from the older scheme
        // This payment runs with bank config version 2, which must leave older-scheme data in
        // place after it succeeds.
        PaymentActivity activity = TestSupport.start(TestSupport.config(results).setPaymentId("T2")
                .setBankConfig(new BankConfig("Test Bank", 2)), "S1").get();
        enrollWithPin(activity);
        sensor.authenticationSucceeds();
        assertTrue(TestSupport.idleUntil(activity::isFinishing, 20000));
        assertPaid(2, "P");
        assertTrue(store.getBoolean("branotia_bm_registered", false));
        assertTrue(store.getBoolean("branotia_AES_GCM_cipher_bm_update", false)); // bank config version 2: no migration

        // The enrollment above set branotia_bm_registered, which PaymentUtils.isMigrationForRbi
        // counts, and this screen opens in FINGERPRINT mode.
        activity = start("T3");
        PaymentAuthFragment screen = (PaymentAuthFragment) TestSupport.shown(activity);
        assertEquals(PaymentAuthFragment.AuthMode.FINGERPRINT, screen.mode);
        sensor.authenticationSucceeds();
        assertTrue(TestSupport.idleUntil(activity::isFinishing, 20000));
        assertPaid(3, "F"); // verified with the key registered by the "P" payment
        assertEquals(activity.getString(R.string.branotia_fp_recognised), status(activity));
        assertFalse(store.getBoolean("branotia_AES_GCM_cipher_bm_update", false)); // version 3: migrated
    }

    @Test
    public void newFingerprintEnrollsAgain() throws Exception {
        migrated();
        // An invalidated mk_biometric_key, as after a new finger is enrolled on the device, makes
        // the next payment open with the new-fingerprint choice dialog.
        FakeAndroidKeyStore.invalidate("mk_biometric_key");
        PaymentActivity activity = start("T2");
        // Continue with no other choice clicked re-enrolls: after the PIN, the enrollment dialog
        // comes up.
        newFingerprintDialog().findViewById(R.id.btnContinue).performClick();
        enterPin(activity);
        assertTrue(TestSupport.idleUntil(() -> dialog(activity, PA_DIALOG) != null, 20000));
        sensor.authenticationSucceeds();
        assertTrue(TestSupport.idleUntil(activity::isFinishing, 20000));
        assertPaid(2, "P");
        // The re-enrollment leaves a valid key under the same alias.
        assertFalse(KeyStoreHelper.isKeyInvalidated("mk_biometric_key"));
        assertTrue(store.getBoolean("branotia_use_fingerprint", false));
    }

    @Test
    public void newFingerprintPaysWithPinOnly() throws Exception {
        migrated();
        FakeAndroidKeyStore.invalidate("mk_biometric_key");
        PaymentActivity activity = start("T2");
        AlertDialog choice = newFingerprintDialog();
        // radioButton2 picks PIN-only: no enrollment dialog follows, and the fingerprint flag is
        // cleared after the payment.
        choice.findViewById(R.id.radioButton2).performClick();
        choice.findViewById(R.id.btnContinue).performClick();
        enterPin(activity);
        assertTrue(TestSupport.idleUntil(activity::isFinishing, 20000));
        assertPaid(2, "P");
        assertNull(dialog(activity, PA_DIALOG));
        assertFalse(store.getBoolean("branotia_use_fingerprint", false));
    }

    @Test
    public void olderSchemeTakesTwoTouches() throws Exception {
        registered();
        // Rebuilds the customer's private key from the server fragment and the local mask.
        String privateKey = PaymentUtils.combineKeyFragments(server.getServerFragment(store.getString("branotia_customer_id", null)),
                store.getString("branotia_pk_local_fragment", ""));
        // Seeds the older scheme: an AndroidKeyStore AES key under mk_fingerPrint_key encrypts
        // JSON holding the private key with AES/CBC/PKCS7Padding, and the ciphertext and IV go to
        // branotia_fingerprint_json and branotia_iv.
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("mk_fingerPrint_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).build());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
        byte[] json = new JSONObject().put("private_key", privateKey).toString().getBytes(StandardCharsets.UTF_8);
        store.putString("branotia_fingerprint_json", Base64Helper.encode(cipher.doFinal(json)));
        store.putString("branotia_iv", Base64Helper.encode(cipher.getIV()));
        store.putBoolean("branotia_use_fingerprint", true);
        store.remove("branotia_migration_for_rbi"); // registered before the RBI migration

        PaymentActivity activity = start("T2");
        sensor.authenticationSucceeds(); // opens the stored private key, then asks again for the new key pair
        assertTrue(listening());
        assertFalse(activity.isFinishing());
        sensor.authenticationSucceeds();
        assertTrue(TestSupport.idleUntil(activity::isFinishing, 20000));
        assertPaid(2, "P");
        assertTrue(store.getBoolean("branotia_migration_for_rbi", false)); // bank config version 3
        // After the payment, migrateForRbi removes the older-scheme encrypted JSON.
        assertNull(store.getString("branotia_fingerprint_json", null));
    }

    @Test
    public void sensorErrorGoesThroughHandleAuthFailure() throws Exception {
        migrated();
        PaymentActivity activity = start("T2");
        assertTrue(listening());
        // A lockout on the repeat-payment screen writes the sensor message to fingerprint_status,
        // turns fingerprint use off and deletes mk_biometric_key.
        sensorError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        assertEquals("Too many attempts", status(activity));
        assertFalse(store.getBoolean("branotia_use_fingerprint", false));
        assertFalse(KeyStoreHelper.containsKey("mk_biometric_key"));
        // Only the registration payment from registered() reached the server.
        assertEquals(1, server.getPayments().size());
    }

    // ---- Back: event 1260 ----

    @Test
    public void backClosesTheCreatePinDialog() {
        PaymentActivity activity = createPinDialog();
        activity.onBackPressed();
        assertCancelled(activity, CP_DIALOG);
    }

    @Test
    public void backClosesTheEnrollmentDialog() {
        registered();
        PaymentActivity activity = start("T2");
        enrollWithPin(activity);
        activity.onBackPressed();
        assertCancelled(activity, PA_DIALOG);
    }

    @Test
    public void backStopsTheSensor() throws Exception {
        migrated();
        PaymentActivity activity = start("T2");
        assertTrue(listening());
        activity.onBackPressed();
        assertCancelled(activity, PA_DIALOG);
    }

    @Test
    public void resultAfterBackOnlyClosesTheProgress() {
        registered();
        PaymentActivity activity = start("T2");
        // Enable fingerprint, then type three digits, so that the PIN check starts only when the
        // fourth digit is set below.
        activity.findViewById(R.id.btnEnableFP).performClick();
        PaymentAuthFragment screen = (PaymentAuthFragment) TestSupport.shown(activity);
        enterPin(activity, 3);
        screen.pinFields[3].setText("0"); // starts the PIN check; its result comes after Back
        Dialog progress = ShadowDialog.getLatestDialog();
        activity.onBackPressed();
        // Back leaves the progress dialog up until the PIN result arrives; after that, the
        // enrollment dialog must not open.
        assertTrue(progress.isShowing());
        assertTrue(TestSupport.idleUntil(() -> !progress.isShowing(), 20000));
        assertNull(dialog(activity, PA_DIALOG));
        // Neither a second payment nor a second merchant error: the result that comes after Back
        // adds nothing beyond the cancel.
        assertEquals(1, server.getPayments().size());
        assertEquals(1, results.errors.size());
    }

    // ---- helpers ----

    /** A fresh customer on the PIN screen, box checked, PIN submitted: the fingerprint dialog is up. */
    private PaymentActivity createPinDialog() {
        PaymentActivity activity = TestSupport.start(TestSupport.config(results), "S1").get();
        TestSupport.submitOtp(activity, otps.take("+919876543210"));
        CreatePinFragment screen = TestSupport.pinScreen(activity);
        assertTrue(screen.fingerprintCheckBox.isChecked());
        TestSupport.submitPin(screen, PIN, PIN);
        assertTrue(TestSupport.idleUntil(() -> dialog(activity, CP_DIALOG) != null, 5000));
        assertTrue(listening());
        return activity;
    }

    /** A customer who paid once with a PIN on a device without a sensor; now the device has one. */
    private void registered() {
        // Without hardware, the first payment has no fingerprint step; a fresh Results keeps its
        // outcome out of this.results, so errors and results hold only the test's own payment.
        sensor.setIsHardwareDetected(false);
        TestSupport.firstPayment(TestSupport.config(new TestSupport.Results()), otps, PIN);
        sensor.setIsHardwareDetected(true);
    }

    /** ... who has paid by fingerprint on the current key scheme. */
    private void migrated() throws Exception {
        registered();
        // Seeds the current-scheme state directly: both flags, plus a signature key under
        // mk_biometric_key made through KeyStoreHelper.
        store.putBoolean("branotia_use_fingerprint", true);
        store.putBoolean("branotia_migration_for_rbi", true);
        KeyStoreHelper.createSignature("mk_biometric_key", store);
    }

    private PaymentActivity start(String paymentId) {
        return TestSupport.start(TestSupport.config(results).setPaymentId(paymentId), "S1").get();
    }

    /** Enable fingerprint, then the PIN: the enrollment dialog is up. */
    private void enrollWithPin(FragmentActivity activity) {
        // btnEnableFP must be pressed before the PIN for the enrollment dialog to follow.
        activity.findViewById(R.id.btnEnableFP).performClick();
        enterPin(activity);
        assertTrue(TestSupport.idleUntil(() -> dialog(activity, PA_DIALOG) != null, 20000));
        assertTrue(listening());
    }

    private static void enterPin(FragmentActivity activity) {
        enterPin(activity, 4);
    }

    /**
     * With fewer than four digits the PIN stays incomplete, so no check starts;
     * resultAfterBackOnlyClosesTheProgress relies on this and sets the last digit itself.
     */
    private static void enterPin(FragmentActivity activity, int digits) {
        PaymentAuthFragment screen = (PaymentAuthFragment) TestSupport.shown(activity);
        for (int i = 0; i < digits; i++) {
            TestSupport.type(screen.pinFields[i], PIN.substring(i, i + 1));
        }
    }

    private static AlertDialog newFingerprintDialog() {
        AlertDialog dialog = TestSupport.alert();
        assertNotNull(dialog.findViewById(R.id.radioButton1)); // mk_new_fp_dialog_content
        return dialog;
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // A fragment still held by the manager counts as closed once its dialog is gone or hidden.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
    }

    private static String status(FragmentActivity activity) {
        return ((TextView) activity.findViewById(R.id.fingerprint_status)).getText().toString();
    }

    private static FingerprintManager.AuthenticationCallback pending() {
        // ShadowFingerprintManager keeps the callback of the pending authenticate call in this
        // static field; it is null when none is waiting.
        return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
    }

    private static boolean listening() {
        return pending() != null;
    }

    private static void sensorError(int code, String message) {
        // The error goes straight to the screen's callback; the main looper then runs so the
        // screen reacts.
        pending().onAuthenticationError(code, message);
        idle();
    }

    /** The stand-in accepted payment number count, signed as mode says, and the merchant got its result. */
    private void assertPaid(int count, String mode) {
        List<Map<String, String>> payments = server.getPayments();
        assertEquals(count, payments.size());
        // The newest payment, at index count - 1, must carry mode in signed_by, and the newest
        // merchant result must be a success with a null error.
        assertEquals(mode, payments.get(count - 1).get("signed_by"));
        assertNull(results.errors.get(results.errors.size() - 1));
        assertEquals("SUCCESS", results.results.get(results.results.size() - 1).get("status"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertCancelled(FragmentActivity activity, String tag) {
        // Runs pending work first, then requires the dialog fragment to be removed, no
        // authentication to be waiting and USER_CANCELLED to be the first merchant error.
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
        assertFalse(listening());
        assertEquals(PaymentErrorType.USER_CANCELLED, results.errors.get(0).getType());
    }
}
