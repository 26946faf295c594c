/*
 * Runs the payment confirmation screen, which checks the user by fingerprint or by a
 * four-character PIN and then completes the payment through background loaders. newInstance picks
 * the starting AuthMode from stored preferences and keystore state. onCreateView binds the views
 * and calls updateViewForMode, which switches between the fingerprint prompt, the new-fingerprint
 * dialog and PIN entry. A full PIN starts loader 6; its result either starts loader 4 (complete
 * payment) directly or first enrolls a biometric signature key, whose fingerprint callbacks then
 * start loader 4. Fields such as privateKey, serverPrivateKey, cryptoObject, pinVerified and
 * paymentMode carry state between these steps and are cleared after a successful payment.
 */
package branotia;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.util.Pair;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.minkasu.android.twofa.R;
import com.minkasu.android.twofa.model.MinkasuButton;
import com.minkasu.android.twofa.model.MinkasuTextView;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import branotia.core.data.DataException;

/**
 * Loader ids route all network work: 11 fetches the balance, 6 verifies the PIN, 7 reports a
 * forgotten PIN and 4 completes the payment. paymentLoaderFactory builds each request by id, and
 * loaderCallbacks.onLoadFinished handles each result by the same id.
 */
public class PaymentAuthFragment extends BaseSdkFragment
        implements FingerprintHandler.Listener, FingerprintDialogFragment.Callback, View.OnKeyListener {


    public static final String TAG = PaymentAuthFragment.class.getSimpleName() + "-Minkasu";
    public MinkasuTextView enterPinLabel;
    public MinkasuTextView newFpMessage;
    public MinkasuTextView payMessage;
    public CheckBox enrollCheckBox;
    public View backupContainer;
    public MinkasuButton enterPinButton;
    public MinkasuButton useFingerprintButton;
    public LinearLayout dividerOr;
    public LinearLayout newFpDisabledLayout;
    public View divider;
    public MinkasuButton enableFpButton;
    public View fingerprintContainer;
    /**
     * Holds either a Cipher (legacy fingerprint key) or a Signature (biometric key). It is handed
     * to the fingerprint handler for the prompt, and loader 4 reads its Signature when paying by
     * fingerprint.
     */
    public FingerprintManager.CryptoObject cryptoObject;
    /**
     * Private key text from one of three sources: rebuilt from the server and local fragments,
     * decrypted after a PIN check, or read from the fingerprint-protected JSON. retryFingerprint
     * Base64-decodes it. It is passed to completePayment and onPaymentComplete and nulled after
     * success.
     */
    public String privateKey;
    public AuthMode mode;
    /**
     * FINGERPRINT prompts for a finger, NEW_FINGERPRINT_ENROLLED is used when the stored key can
     * no longer be used and shows the re-enroll dialog, and PASSWORD shows PIN entry.
     */
    public enum AuthMode {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD;

        AuthMode() {
        }
    }
    /**
     * Starts empty, so loader 4 takes the fragment-combining path only after a PIN check has
     * returned a non-empty server fragment.
     */
    public String serverPrivateKey = "";
    public String secAccessToken;
    /**
     * Both arrays come from PinFieldHelper.setup in onCreateView and stay null until then; onPause
     * and onResume return early in that case.
     */
    public EditText[] pinFields;
    public TextWatcher[] pinWatchers;
    /**
     * Set only by a successful PIN check. Together with a non-empty serverPrivateKey it selects
     * how loader 4 builds the signing key.
     */
    public boolean pinVerified = false;
    /**
     * Set when retryFingerprint starts the payment. onResume then calls retryPayment instead of
     * prompting again, and the use-fingerprint button skips its new-fingerprint check.
     */
    public boolean authInProgress = false;
    /**
     * Sent with the completion request; set to P on the PIN and enrollment paths and to F when an
     * already registered key signs by fingerprint.
     */
    public String paymentMode = "P";
    /**
     * Set in onPause so that onResume re-prompts for a fingerprint only after a real pause, not on
     * the first resume.
     */
    public boolean paused = false;
    /**
     * True when the user, in the new-fingerprint dialog, chose to pay by PIN only; a later
     * successful PIN check then removes the use-fingerprint preference.
     */
    public boolean fingerprintEnabled = false;
    public FingerprintHandler fingerprintHandler;
    /**
     * Returned by the PIN check, sent with the completion request, and reset to null whenever
     * loader 4 finishes.
     */
    public String pinUid = null;
    /**
     * One slot per PIN field, filled by pinCallback, read by loader 6 and wiped with '\0' once its
     * result arrives.
     */
    public final char[] pinChars = new char[4];
    /**
     * Read from the preference in onCreateView and refreshed after a successful payment. When
     * true, the biometric Signature key is used instead of the legacy cipher key.
     */
    public boolean migrationForRbi = false;
    /**
     * Set by retryFingerprint after it creates a new signature key; on the next call the keys are
     * stored and the payment starts.
     */
    public boolean biometricKeyRegistered = false;

    /**
     * Builds the fragment with PASSWORD as the default mode and switches to a fingerprint mode
     * only when the use-fingerprint preference is on and hardware is available. Without the
     * migration flag, a cipher is taken from the biometric key if the update flag is set,
     * otherwise from the legacy key; a null cipher means the key is unusable, giving
     * NEW_FINGERPRINT_ENROLLED. With the flag, the signature key must exist and not be
     * invalidated. Keystore errors surface as DataException.
     */
    @TargetApi(23)
    public static PaymentAuthFragment newInstance(final Context context, final PreferenceStore store, final PaymentConfig config, final String sessionId) throws DataException {
        final PaymentAuthFragment fragment = new PaymentAuthFragment();
        fragment.setAuthMode(AuthMode.PASSWORD);
        final Bundle bundle = new Bundle();
        bundle.putSerializable("CONFIG", config);
        bundle.putString("session_id", sessionId);
        final boolean fpEnabled = store.getBoolean("branotia_use_fingerprint", false);
        if (!store.getBoolean("branotia_migration_for_rbi", false)) {
            if (fpEnabled && KeyStoreHelper.isFingerprintAvailable(context, true)) {
                Cipher cipher;
                if (store.getBoolean("branotia_AES_GCM_cipher_bm_update", false))
                    cipher = KeyStoreHelper.getBiometricCipher("mk_biometric_key", store.getString("branotia_bm_iv", ""));
                else {
                    cipher = KeyStoreHelper.getFingerprintCipher("mk_fingerPrint_key", store.getString("branotia_iv", ""));
                    // A null legacy cipher sets the update flag, so later calls go through the
                    // biometric key branch.
                    updateMigrationFlag(store, cipher == null);
                }
                if (cipher != null) {
                    fragment.setAuthMode(AuthMode.FINGERPRINT);
                    fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                } else
                    fragment.setAuthMode(AuthMode.NEW_FINGERPRINT_ENROLLED);
            }
        } else if (fpEnabled && KeyStoreHelper.isFingerprintAvailable(context, true)) {
            if (KeyStoreHelper.containsKey("mk_biometric_key") && !KeyStoreHelper.isKeyInvalidated("mk_biometric_key")) {
                final Signature signature = KeyStoreHelper.initSignature("mk_biometric_key", store);
                fragment.setAuthMode(AuthMode.FINGERPRINT);
                fragment.setCryptoObject(new FingerprintManager.CryptoObject(signature));
            } else {
                fragment.setAuthMode(AuthMode.NEW_FINGERPRINT_ENROLLED);
            }
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only ever sets the flag; passing false leaves whatever value is already stored.
     */
    public static void updateMigrationFlag(final PreferenceStore store, final boolean oldFp) {
        if (oldFp) {
            store.putBoolean("branotia_AES_GCM_cipher_bm_update", true);
        }
    }

    /**
     * Binds the handler to the fingerprint icon and status views; it must run before
     * showFingerprintPrompt or stopListening, and onCreateView calls it only when the fingerprint
     * API is available.
     */
    @TargetApi(23)
    public final void initFingerprintHandler(View parent) {
        fingerprintHandler = new FingerprintHandler(requireActivity().getSystemService(FingerprintManager.class), (ImageView) parent.findViewById(R.id.fingerprint_icon), (TextView) parent.findViewById(R.id.fingerprint_status), null, this);
    }

    // True when the stored key can no longer be used, e.g. after a new fingerprint was enrolled.
    public final boolean isNewFingerprintEnrolled() throws DataException {
        boolean newFingerprint;
        // After migration only the signature key's invalidation matters; otherwise the same key
        // choice as newInstance is made.
        if (migrationForRbi) {
            newFingerprint = KeyStoreHelper.isKeyInvalidated("mk_biometric_key");
        } else {
            if (preferenceStore.getBoolean("branotia_AES_GCM_cipher_bm_update", false)) {
                newFingerprint = KeyStoreHelper.isBiometricKeyInvalidated("mk_biometric_key", preferenceStore.getString("branotia_bm_iv", ""));
            } else {
                newFingerprint = KeyStoreHelper.isFingerprintKeyInvalidated("mk_fingerPrint_key", preferenceStore.getString("branotia_iv", ""));
                // Finding the legacy key invalidated switches later checks to the biometric key.
                updateMigrationFlag(preferenceStore, newFingerprint);
            }
        }

        return newFingerprint;
    }

    /**
     * Starts loader 4 only when canStartPayment() returns true; otherwise the call does
     * nothing.
     */
    public final void startCompletePay() {
        if (canStartPayment())
            loaderManagerHelper.restartLoader(4, null, loaderCallbacks).forceLoad();
    }

    /**
     * Offers two choices after the stored key became unusable; Continue always switches to PIN
     * entry. The first choice re-enrolls: the hidden checkbox is checked, so a verified PIN
     * creates a new signature key. The second pays by PIN only and sets fingerprintEnabled, so the
     * fingerprint preference is removed after verification.
     */
    public final void showNewFingerprintDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = requireActivity().getLayoutInflater().inflate(R.layout.mk_new_fp_dialog_content, null);
        builder.setView(view);
        final MinkasuButton butCont = view.findViewById(R.id.btnContinue);
        final AppCompatRadioButton radio1 = view.findViewById(R.id.radioButton1);
        final AppCompatRadioButton radio2 = view.findViewById(R.id.radioButton2);
        radio2.setText(getString(R.string.branotia_new_fp_lbl4, payeeName));
        final AlertDialog dialog = builder.create();
        // The dialog can only be left through Continue, which is where the screen state is set.
        dialog.setCanceledOnTouchOutside(false);
        butCont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                hideProgress();
                PaymentUtils.setVisibility(View.GONE, useFingerprintButton, dividerOr, fingerprintContainer, enterPinLabel, enrollCheckBox);
                PaymentUtils.setVisibility(View.VISIBLE, backupContainer, newFpMessage);
                pinFields[0].requestFocus();
                PaymentUtils.showKeyboard(getActivity());
                if (radio1.isChecked()) {
                    PaymentUtils.setVisibility(View.GONE, newFpDisabledLayout, divider);
                    enrollCheckBox.setChecked(true);
                    payMessage.setText(getString(R.string.branotia_msg_lbl, payeeName));
                    payMessage.setVisibility(View.VISIBLE);
                    fingerprintEnabled = false;
                } else {
                    PaymentUtils.setVisibility(View.VISIBLE, newFpDisabledLayout, divider);
                    enrollCheckBox.setChecked(false);
                    payMessage.setText(getString(R.string.branotia_lbl_pay_use_pay_pin, payeeName));
                    fingerprintEnabled = true;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    @Override
    public void onPinError(final int requestCode, final Object customData) {
        // Code 100 comes from the forgot-PIN dialog and 101 from the change-account confirmation,
        // both set up in onCreateView.
        switch (requestCode) {
            case 100: {
                showProgress(getString(R.string.branotia_progress_message_1));
                loaderManagerHelper.restartLoader(7, null, loaderCallbacks).forceLoad();
                trackEvent("FORGOT_PIN_EVENT");
                break;
            }
            case 101: {
                trackEvent("CHANGE_NETBANKING_ACCOUNT");
                PaymentUtils.changeAccount(getActivity(), preferenceStore, config, null);
                break;
            }
            default: {
                super.onPinError(requestCode, customData);
                break;
            }
        }
    }

    /**
     * index is 1-based, so field 1 writes pinChars[0]. A '\0' digit means a field was cleared and
     * starts nothing. When all four slots are filled, for example the fourth digit at index 4
     * completes "1234", loader 6 starts. If the helper reports complete but a slot is still empty,
     * the fields are reset.
     */
    public final PinEntryListener pinCallback = new PinEntryListener() {
        @Override
        public void onPinChanged(final int index, final char digit, final boolean complete) {
            pinChars[index - 1] = digit;

            if (digit != '\0') {
                if ((PaymentUtils.isPinComplete(pinChars))) {
                    showProgress(getString(R.string.branotia_progress_message_2));
                    PaymentUtils.hideKeyboard(getActivity(), pinFields[3]);
                    loaderManagerHelper.restartLoader(6, null, loaderCallbacks).forceLoad();
                } else if (complete) {
                    AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), "Please enter Password", null, true, null);
                    PinFieldHelper.clearFrom(pinFields, 0);
                    pinFields[0].requestFocus();
                }
            }
        }
    };

    /**
     * Every branch touches views bound in onCreateView, so this must not run before they are set.
     */
    public final void updateViewForMode() {
        switch (mode) {
            case FINGERPRINT:
                fingerprintContainer.setVisibility(View.VISIBLE);
                backupContainer.setVisibility(View.GONE);
                newFpDisabledLayout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                PaymentUtils.hideKeyboard(getActivity(), pinFields[0]);

                if (PaymentUtils.isFingerprintApiAvailable() && mode == AuthMode.FINGERPRINT) {
                    // Outside migration the prompt is flagged as new-fingerprint, so the handler
                    // reports success through onFingerprintAuthenticated with the crypto object.
                    showFingerprintPrompt(!migrationForRbi);
                }
                break;

            case NEW_FINGERPRINT_ENROLLED:
                // The dialog's Continue button later replaces this fingerprint view with PIN
                // entry.
                showNewFingerprintDialog();
                fingerprintContainer.setVisibility(View.VISIBLE);
                backupContainer.setVisibility(View.GONE);
                PaymentUtils.hideKeyboard(getActivity(), pinFields[0]);
                break;

            case PASSWORD: {
                if (PaymentUtils.isFingerprintApiAvailable()) {
                    // Stops any fingerprint prompt in progress before PIN entry is shown.
                    fingerprintHandler.stopListening();
                }
                newFpDisabledLayout.setVisibility(View.GONE);
                fingerprintContainer.setVisibility(View.GONE);
                backupContainer.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
                enterPinLabel.setVisibility(View.VISIBLE);
                newFpMessage.setVisibility(View.GONE);
                enrollCheckBox.setVisibility(View.GONE);
                final boolean fpEnabled = preferenceStore.getBoolean("branotia_use_fingerprint", false);
                // With hardware present, the use-fingerprint button is offered when the preference
                // is on and the enable button when it is off; without hardware, neither is
                // offered.
                if (KeyStoreHelper.isFingerprintAvailable(getActivity(), true)) {
                    if (fpEnabled) {
                        useFingerprintButton.setVisibility(View.VISIBLE);
                        dividerOr.setVisibility(View.VISIBLE);
                        enableFpButton.setVisibility(View.GONE);
                        enterPinButton.setVisibility(View.VISIBLE);
                    } else {
                        enableFpButton.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.GONE);
                        dividerOr.setVisibility(View.VISIBLE);
                        useFingerprintButton.setVisibility(View.GONE);
                    }
                } else {
                    enableFpButton.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    dividerOr.setVisibility(View.GONE);
                    useFingerprintButton.setVisibility(View.GONE);
                }
                pinFields[0].requestFocus();
                PaymentUtils.showKeyboard(getActivity());
                break;
            }
        }
    }

    public final PaymentLoader.PaymentLoaderFactory<PaymentResult> paymentLoaderFactory = new PaymentLoader.PaymentLoaderFactory<PaymentResult>() {
        @Override
        public PaymentResult create(Context context, int loaderId, Bundle bundle) {
            // Returns the service result for the loader id; an unknown id yields null, which
            // onLoadFinished treats as status -1.
            switch (loaderId) {
                case 11: {
                    Log.i(TAG, "loadInBackground GET_BALANCE");
                    return paymentService.getBalance(sessionId, customerId, mkAccessTokenReg, config.getAccountId(), String.valueOf(config.getAmount().getValue()), config.getCurrency(), allowChange, isCustomFlow, config.getPaymentOption(), config.getSignData());
                }
                case 6: {
                    Log.i(TAG, "loadInBackground VERIFY_PIN");
                    final org.json.JSONObject configJson = PaymentRequestFactory.createRequest(getActivity(), preferenceStore, config, paymentId, merchantId, isCustomFlow, null, KeyStoreHelper.getPaymentItems(getActivity(), preferenceStore));
                    try {
                        // The request body carries an empty customer_pin; the digits reach
                        // verifyPin as the separate pinChars array.
                        configJson.put("customer_pin", "");
                    } catch (final org.json.JSONException e) {
                        PaymentUtils.logException(TAG, e);
                    }
                    return paymentService.verifyPin(sessionId, configJson, pinChars, null, customerId, mkAccessTokenReg);
                }
                case 7: {
                    Log.i(TAG, "loadInBackground FORGOT_PIN");
                    return paymentService.forgotPin(sessionId, paymentId, customerId, merchantId, mkAccessTokenReg);
                }
                case 4: {
                    Log.i(TAG, "loadInBackground COMPLETE_PAY");
                    // The preference is read again here, so turning it off after the fragment was
                    // built disables the Signature path.
                    final boolean fpEnabled = preferenceStore.getBoolean("branotia_use_fingerprint", false);
                    Signature sig = null;
                    // After a PIN check that returned a server fragment, the signing key is
                    // rebuilt from that fragment and the locally stored one. Otherwise, with
                    // fingerprint on API 23+ and a crypto object, the authenticated Signature is
                    // used. If neither applies, privateKey keeps any earlier value and sig stays
                    // null.
                    if (pinVerified && (serverPrivateKey != null && serverPrivateKey.length() > 0)) {
                        privateKey = PaymentUtils.combineKeyFragments(serverPrivateKey, preferenceStore.getString("branotia_pk_local_fragment", ""));
                    } else if (fpEnabled && cryptoObject != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        sig = cryptoObject.getSignature();
                    }
                    return PaymentRequestBuilder.completePayment(getActivity(), preferenceStore, sessionId, paymentId, customerId, merchantId, payeeName, config, privateKey, sig, preferenceStore.getString("branotia_mk_accesstoken_reg", ""), paymentMode, isCustomFlow, pinUid);
                }
                default: {
                    return null;
                }
            }
        }
    };

    public final LoaderManager.LoaderCallbacks<PaymentResult> loaderCallbacks = new LoaderManager.LoaderCallbacks<PaymentResult>() {

        @Override
        public Loader<PaymentResult> onCreateLoader(int id, Bundle args) {
            // Each loader gets the shared factory, which decides by id what to load.
            return new PaymentLoader<>(getActivity(), id, args, paymentLoaderFactory);
        }

        @Override
        public void onLoadFinished(final Loader<PaymentResult> loader, final PaymentResult result) {
            // Results that arrive after cancellation or after the fragment lost its activity only
            // hide the progress indicator.
            if (!cancelled && getActivity() != null) {
                final int loaderId = loader.getId();
                // The finished loader is destroyed, so a later restartLoader with the same id
                // starts fresh.
                loaderManagerHelper.destroyLoader(loaderId);
                // Both codes stay -1 when there is no result, which routes a null result into the
                // failure branch below.
                int statusCode = -1;
                int errorCode = -1;
                if (result != null) {
                    statusCode = result.getStatus();
                    final LoadResultCode loadResultCode = result.getResultCode();
                    if (loadResultCode != null) {
                        errorCode = loadResultCode.getCode();
                    }
                }
                if (loaderId == 11) {
                    Log.i(TAG, "in onLoadFinished() " + "GET_BALANCE STATUS : " + statusCode);
                    // Balance data is passed only on status 0; any other status passes null.
                    onBalanceLoaded(statusCode == 0 ? (Map<String, String>) result.getData() : null);
                } else {
                    // PIN verification keeps the progress indicator up because it may go straight
                    // on to enrollment or payment.
                    if (loaderId != 6) {
                        hideProgress();
                    }
                    // These statuses all end the attempt the same way: the in-progress flag is
                    // reset, fingerprint data is cleared unless migrated, and a retry alert with
                    // request code 1 is shown.
                    if (statusCode == -1 || statusCode == 5 || statusCode == 4 || statusCode == 2 || statusCode == 3) {
                        PaymentRequestBuilder.paymentInProgress = false;
                        if (!preferenceStore.getBoolean("branotia_migration_for_rbi", false)) {
                            PaymentUtils.clearFingerprintData(preferenceStore);
                        }
                        hideProgress();
                        AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_try_again), alertListener, true, 1);
                        return;
                    }
                    switch (loaderId) {
                        case 6:
                            // The PIN is wiped from the fields and from pinChars whatever the
                            // outcome, so a retry starts from empty fields.
                            PaymentUtils.hideKeyboard(getActivity(), pinFields[3]);
                            PinFieldHelper.clearFrom(pinFields, 0);
                            pinFields[0].requestFocus();
                            Arrays.fill(pinChars, '\0');
                            Log.i(TAG, "in onLoadFinished() " + "STATUS : " + statusCode);
                            if (statusCode == 0) {
                                pinVerified = true;
                                final Map<String, String> rpd = (Map<String, String>) result.getData();
                                if (rpd != null) {
                                    serverPrivateKey = rpd.get("private_key_server_fragment");
                                    // No server fragment means the older scheme: the local private
                                    // key is decrypted with the returned encryption_key and stored
                                    // again. If the PIN migration flag is already set, that scheme
                                    // is unavailable and the payment fails with 6505.
                                    if (serverPrivateKey == null || serverPrivateKey.length() == 0) {
                                        if (!preferenceStore.getBoolean("branotia_migration_for_rbi_pin", false)) {
                                            final String encryptionKey = rpd.get("encryption_key");
                                            try {
                                                privateKey = PaymentUtils.decryptPrivateKey(preferenceStore, "branotia_private_key", encryptionKey);
                                            } catch (final DataException e) {
                                                e.printStackTrace();
                                                hideProgress();
                                                AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_try_again), alertListener, true, 1);
                                                return;
                                            }
                                            PaymentUtils.updatePrivateKey(preferenceStore, privateKey, config);
                                        } else {
                                            final PaymentError paymentError = PaymentUtils.createPaymentError(showBalance, allowChange, PaymentErrorType.CUSTOMER_DEACTIVATED, getString(R.string.branotia_err_2511_01));
                                            PaymentUtils.finishWithFailure(getActivity(), preferenceStore, paymentId, config, paymentError, showBalance, allowChange, false, "FAILED", "SERVER", 6505, getString(R.string.branotia_payment_failed));
                                            return;
                                        }
                                    }
                                    if (rpd.get("pin_uid") != null)
                                        pinUid = rpd.get("pin_uid");
                                }
                                secAccessToken = preferenceStore.getString("branotia_mk_accesstoken_sec", "");
                                // A checked enrollment box means a new signature key is created
                                // and confirmed by fingerprint before paying; otherwise the
                                // payment completes right away in PIN mode.
                                if (PaymentUtils.isFingerprintApiAvailable() && enrollCheckBox != null && enrollCheckBox.isChecked()) {
                                    try {
                                        Signature signature = KeyStoreHelper.createSignature("mk_biometric_key", preferenceStore);
                                        cryptoObject = new FingerprintManager.CryptoObject(signature);
                                        // The Handler is bound to the current thread's looper, so
                                        // the dialog is shown in a later message, after
                                        // onLoadFinished has returned.
                                        Handler h = new Handler(new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message msg) {
                                                if (msg.what == 1) {
                                                    hideProgress();
                                                    if (getActivity() != null) {
                                                        FingerprintDialogFragment f = new FingerprintDialogFragment();
                                                        f.setCryptoObject(cryptoObject);
                                                        f.setCallback(PaymentAuthFragment.this);
                                                        // This tag is the one looked up in handleEvent
                                                        // to dismiss the dialog on cancel.
                                                        f.show(getActivity().getSupportFragmentManager(), "authentication_fp_verification_fragment");
                                                    }
                                                }
                                                return true;
                                            }
                                        });

                                        h.sendEmptyMessage(1);

                                    } catch (Exception e) {
                                        hideProgress();
                                        AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_try_again), alertListener, true, 1);
                                        return;
                                    }
                                } else {
                                    paymentMode = "P";
                                    // Paying by PIN after declining re-enrollment turns the
                                    // fingerprint option off.
                                    if (fingerprintEnabled) {
                                        preferenceStore.remove("branotia_use_fingerprint");
                                    }
                                    startCompletePay();
                                }
                            } else if (statusCode == 1) {
                                hideProgress();
                                if (errorCode != -1 && getActivity() != null)
                                    handleError(errorCode, showBalance);
                            }
                            break;
                        case 7:
                            Log.i(TAG, "in onLoadFinished() " + "FORGOT_PIN STATUS : " + statusCode);
                            if (statusCode == 0) {
                                final PaymentError paymentError = PaymentUtils.createPaymentError(showBalance, allowChange, PaymentErrorType.FORGOT_PIN, getString(R.string.branotia_forgot_pin_reason));
                                PaymentUtils.finishWithCancel(getActivity(), preferenceStore, paymentId, config, paymentError, true, isRetry, "CANCELLED", "SDK", 5501, paymentError.getMessage());
                            } else if (statusCode == 1) {
                                // A failed forgot-PIN request is reported like any other error
                                // code.
                                handleError(errorCode, showBalance);
                            }
                            break;
                        case 4:
                            Log.i(TAG, "in onLoadFinished() " + "COMPLETE_PAY STATUS : " + statusCode);
                            // The in-progress flag and pinUid are reset whatever the outcome, so
                            // the next attempt starts clean.
                            PaymentRequestBuilder.paymentInProgress = false;
                            pinUid = null;
                            if (statusCode == 0) {
                                final Map<String, String> rpd = (Map<String, String>) result.getData();
                                migrationForRbi = PaymentUtils.isMigrationForRbi(getActivity());
                                // The RBI migration runs only when the helper reports it is needed
                                // and the bank config version is at least 3.
                                if (migrationForRbi && config.getBankConfig().getVersion() >= 3) {
                                    PaymentUtils.migrateForRbi(config, preferenceStore);
                                }
                                onPaymentComplete(rpd, TAG, privateKey);
                                // Key material is dropped only after privateKey has been handed to
                                // onPaymentComplete.
                                cryptoObject = null;
                                secAccessToken = null;
                                serverPrivateKey = null;
                                privateKey = null;
                                pinVerified = false;
                            } else if (statusCode == 1) {
                                // errorType comes from result.getErrorCode(), separate from
                                // errorCode, which comes from the result code. Type 23 also clears
                                // fingerprint data before the retry alert; type 22 only alerts;
                                // every other type goes to handlePaymentError.
                                final int errorType = result.getErrorCode();
                                if (errorType == 23 || errorType == 22) {
                                    if (errorType == 23) {
                                        PaymentUtils.clearFingerprintData(preferenceStore);
                                    }
                                    AlertHelper.showAlert(getActivity(), getActivity().getString(R.string.branotia_alert_title), getActivity().getString(R.string.branotia_try_again), null, true, 1);
                                } else {
                                    handlePaymentError(errorCode);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                hideProgress();
            }
        }

        @Override
        public void onLoaderReset(final Loader<PaymentResult> loader) {
        }
    };

    /**
     * Two-phase flow. With migration, or once a key has been registered and privateKey is known,
     * the payment starts: mode P with the keys stored if the key was just registered, otherwise
     * mode F. In the legacy case the authenticated cipher decrypts the stored JSON, the config is
     * signed if required, a new signature key is created and a second prompt is shown. Example:
     * first call with both flags false decrypts and sets biometricKeyRegistered; the next call
     * then stores the keys and pays.
     */
    @TargetApi(23)
    @Override
    public void retryFingerprint() {
        try {
            // A cancelled screen only clears its progress indicator and starts nothing.
            if (cancelled) {
                hideProgress();
                return;
            }
            if (migrationForRbi || (biometricKeyRegistered && PaymentUtils.isNotEmpty(privateKey))) {
                showProgress(getString(R.string.branotia_progress_message_2));
                authInProgress = true;
                if (biometricKeyRegistered) {
                    paymentMode = "P";
                    biometricKeyRegistered = false;
                    PaymentUtils.storeBiometricKeys(preferenceStore, privateKey, config);
                } else
                    paymentMode = "F";
                startCompletePay();
            } else {
                final String json = decryptStoredValue("branotia_fingerprint_json", cryptoObject.getCipher());
                if (PaymentUtils.isNotEmpty(json)) {
                    try {
                        final org.json.JSONObject fpjson = new org.json.JSONObject(json);
                        privateKey = PaymentUtils.optString(fpjson, "private_key", "");
                        PaymentUtils.optString(fpjson, "mk_accesstoken_sec", "");
                        final byte[] keyBytes = Base64Helper.decode(privateKey);
                        final PrivateKey key = KeyHelper.toPrivateKey(keyBytes);
                        // The decoded key bytes are zeroed once the PrivateKey object exists, so
                        // this array no longer holds them.
                        Arrays.fill(keyBytes, (byte) 0);
                        if (config.isSignatureRequired()) {
                            config.setSignature(KeyHelper.sign(config.getSignData(), key));
                        }
                    } catch (final org.json.JSONException e) {
                        PaymentUtils.logException(TAG, e);
                    }
                }

                // The current prompt is stopped before a new one is started with the new signature
                // key.
                fingerprintHandler.stopListening();
                biometricKeyRegistered = true;
                Signature signature = KeyStoreHelper.createSignature("mk_biometric_key", preferenceStore);
                cryptoObject = new FingerprintManager.CryptoObject(signature);
                showFingerprintPrompt(false);
            }
        } catch (IllegalBlockSizeException | BadPaddingException | DataException e) {
            PaymentUtils.finishWithFailure(getActivity(), preferenceStore, paymentId, config, null, showBalance, allowChange, true, "FAILED", "SDK", 6504, getString(R.string.branotia_payment_failed));
        }
    }


    @Override
    public Object handleEvent(final int eventId, final Object params) {
        if (eventId == 1260) {
            cancelled = true;
            if (fingerprintHandler != null && PaymentUtils.isFingerprintApiAvailable()) {
                fingerprintHandler.stopListening();
                final androidx.fragment.app.DialogFragment fragment = (androidx.fragment.app.DialogFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("authentication_fp_verification_fragment");
                if (fragment != null) {
                    fragment.dismiss();
                }
            }
            return null;
        } else {
            return super.handleEvent(eventId, params);
        }
    }


    @Override
    public void onViewSelected(final ViewWrapper<? extends View> view, final int alertEvent) {
        handleViewSelection(view, alertEvent);
    }

    @Override
    @TargetApi(23)
    public void onFingerprintAuthenticated(final boolean newFingerPrint, final FingerprintManager.CryptoObject crypto) {
        if (cancelled) {
            hideProgress();
            return;
        }
        if (newFingerPrint && crypto != null) {
            cryptoObject = crypto;
            showProgress(getString(R.string.branotia_progress_message_2));
            paymentMode = "P";
            preferenceStore.putBoolean("branotia_use_fingerprint", true);
            PaymentUtils.storeBiometricKeys(preferenceStore, privateKey, config);
            startCompletePay();
        }
    }

    @Override
    public void onDialogDismissed() {
    }


    @Override
    public void onFingerprintFailed(final Boolean critical, final String errorMessage) {
        // Key material is dropped before the cancellation check, so loader 4 cannot reuse it after
        // any failed attempt.
        cryptoObject = null;
        serverPrivateKey = null;
        if (cancelled) {
            hideProgress();
            return;
        }
        try {
            // The failure is recorded through the keystore helper; if that throws, a retry alert
            // is shown instead.
            KeyStoreHelper.handleAuthFailure(preferenceStore, 6, true);
        } catch (Exception e) {
            AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_try_again), alertListener, true, 1);
        }
    }

    // Decrypts a Base64 value stored under the given preference key.
    public final String decryptStoredValue(final String key, final Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        final String encrypted = preferenceStore.getString(key, "");
        if (PaymentUtils.isNotEmpty(encrypted)) {
            return new String(cipher.doFinal(Base64Helper.decode(encrypted)));
        }
        return null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Without store, config or merchant id the screen reports failure 6502 (to the merchant
        // when a config holds the callback) and returns no view.
        if (preferenceStore == null || config == null || PaymentUtils.isEmpty(merchantId)) {
            final PaymentError paymentError = PaymentUtils.createPaymentError(showBalance, allowChange, PaymentErrorType.UNKNOWN_ERROR, getString(R.string.branotia_failed_retry));
            if (config != null)
                PaymentUtils.sendResult(config.getResultCallback(), paymentError, config.getTransactionInfo(), config.getExtraData());
            AnalyticsTracker.getInstance().trackFailure(getActivity(), paymentId, "FAILED", "SDK", 6502, getString(R.string.branotia_payment_failed));
            return null;
        }

        final View parent = inflater.inflate(R.layout.mk_fragment_authentication_container, container, false);
        setupToolbar(parent, getString(R.string.branotia_confirm_pay), "AUTH_SCREEN");
        // The migration flag is read before updateViewForMode, which uses it to decide the prompt
        // type.
        migrationForRbi = preferenceStore.getBoolean("branotia_migration_for_rbi", false);
        AnalyticsTracker.getInstance().trackEvent(paymentId, "REPEAT_AUTH_SCREEN", "ENTRY");

        // Loader 11 runs only when the balance is shown; its result goes to onBalanceLoaded.
        if (showBalance) {
            loaderManagerHelper.restartLoader(11, null, loaderCallbacks).forceLoad();
        }

        final MinkasuButton button1 = parent.findViewById(R.id.btnChange);
        // Changing the account is offered only when both changing and the balance are allowed;
        // confirmation uses request code 101, handled in onPinError.
        if (allowChange && showBalance) {
            button1.setVisibility(View.VISIBLE);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    AlertHelper.showConfirmation(getActivity(), getString(R.string.branotia_lbl_change_account), getString(R.string.branotia_lbl_change_account_desc), alertListener, true, false, 101);

                }
            });
        } else {
            button1.setVisibility(View.GONE);
        }
        fingerprintContainer = parent.findViewById(R.id.fingerprintContainer);
        backupContainer = parent.findViewById(R.id.backup_container);
        newFpDisabledLayout = parent.findViewById(R.id.lblNewfpDisabled);
        final MinkasuButton button = parent.findViewById(R.id.btnSeeWhy);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateViewForMode();
            }
        });
        enterPinButton = parent.findViewById(R.id.btnEnterPin);
        enterPinButton.setText(getString(R.string.branotia_lblEnterPin, payeeName));

        useFingerprintButton = parent.findViewById(R.id.btnUseFingerprint);
        dividerOr = parent.findViewById(R.id.lblDividerOR);
        divider = parent.findViewById(R.id.lblDivider);
        final MinkasuButton forgotPin = parent.findViewById(R.id.btnForgotPin);
        enableFpButton = parent.findViewById(R.id.btnEnableFP);
        payMessage = parent.findViewById(R.id.lblauthpaymsg);
        final boolean fpEnabled = preferenceStore.getBoolean("branotia_use_fingerprint", false);
        // The fingerprint wording is used only when all three conditions hold; otherwise the PIN
        // wording is used.
        if (KeyStoreHelper.isFingerprintAvailable(getActivity(), true) && fpEnabled && mode == AuthMode.FINGERPRINT) {
            payMessage.setText(getString(R.string.branotia_lbl_pay_use_fp, payeeName));

        } else payMessage.setText(getString(R.string.branotia_lbl_pay_use_pay_pin, payeeName));
        final Pair<EditText[], TextWatcher[]> pinViews = PinFieldHelper.setup(parent, pinCallback);
        pinFields = pinViews.first;
        pinWatchers = pinViews.second;
        enterPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mode = AuthMode.PASSWORD;
                updateViewForMode();
            }
        });

        enableFpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Picks the mode that retryFingerprint or the dialog will later need; a keystore
                // error stops here with an alert.
                if (PaymentUtils.isFingerprintApiAvailable()) {
                    try {
                        if (isNewFingerprintEnrolled()) {
                            setAuthMode(AuthMode.NEW_FINGERPRINT_ENROLLED);
                        } else {
                            setAuthMode(AuthMode.FINGERPRINT);
                        }
                    } catch (DataException e) {
                        AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_try_again), alertListener, true, 1);
                        return;
                    }
                }
                // Shows PIN entry with the enrollment box checked but hidden, so the next verified
                // PIN goes through the signature-key enrollment in loader 6.
                enableFpButton.setVisibility(View.GONE);
                newFpDisabledLayout.setVisibility(View.GONE);
                fingerprintContainer.setVisibility(View.GONE);
                backupContainer.setVisibility(View.VISIBLE);
                useFingerprintButton.setVisibility(View.GONE);
                dividerOr.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                enterPinLabel.setVisibility(View.GONE);
                newFpMessage.setVisibility(View.VISIBLE);
                enrollCheckBox.setVisibility(View.GONE);
                enrollCheckBox.setChecked(true);
                payMessage.setText(getString(R.string.branotia_msg_lbl, payeeName));
                payMessage.setVisibility(View.VISIBLE);
                pinFields[0].requestFocus();
                PaymentUtils.showKeyboard(getActivity());
                fingerprintEnabled = false;
            }
        });

        useFingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    setAuthMode(AuthMode.FINGERPRINT);
                    // The new-fingerprint check is skipped while a payment is already in progress,
                    // so a running payment keeps the FINGERPRINT mode.
                    if (!authInProgress && PaymentUtils.isFingerprintApiAvailable() && isNewFingerprintEnrolled()) {
                        setAuthMode(AuthMode.NEW_FINGERPRINT_ENROLLED);
                    }
                    updateViewForMode();
                } catch (Exception e) {
                    AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_try_again), alertListener, true, 1);
                }
            }
        });
        forgotPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (getActivity() != null) {
                    // The forgot-PIN text depends on the flow: with a balance it varies by whether
                    // the account can change, and without one it names the masked card. Confirming
                    // sends request code 100.
                    final String alertMsg = showBalance ? (allowChange ? getString(R.string.branotia_forgot_message, config.getContactNumber()) : getString(R.string.branotia_forgot_message_confirm, config.getContactNumber())) : getString(R.string.branotia_forgot_message_credit_debit, PaymentUtils.maskCardNumber(config.getCardNumber()), config.getContactNumber());
                    AlertHelper.showTwoButtonDialog(getActivity(), getString(R.string.branotia_forgot_pin_title), alertMsg, getString(R.string.branotia_confirm), getString(R.string.branotia_cancel), alertListener, true, false, 100);
                }
            }
        });
        if (PaymentUtils.isFingerprintApiAvailable()) {
            initFingerprintHandler(parent);
        }

        // These views are bound after the listeners above, which is safe because the listeners
        // only run later; updateViewForMode below needs them.
        enterPinLabel = parent.findViewById(R.id.lblEnterPin);
        enterPinLabel.setText(getString(R.string.branotia_lblEnterPin, payeeName));

        newFpMessage = parent.findViewById(R.id.lblNewFingerprintMsg);
        newFpMessage.setText(getString(R.string.branotia_lblEnterPin, payeeName));
        enrollCheckBox = parent.findViewById(R.id.chkEnrollFingerPrint);

        final MinkasuTextView title = parent.findViewById(R.id.lblQuest);
        title.setText(getString(R.string.branotia_lbl_ptr_bank, config.getBankConfig().getBankName()));
        // Runs once every view is bound, setting the first visible state from the mode chosen in
        // newInstance.
        updateViewForMode();
        trackEvent("ENTRY");
        return parent;
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // Only a delete key-down is passed to the helper to move between PIN fields; every other
        // key is left unconsumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                return PinFieldHelper.handleDelete(pinFields, v);
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A screen that made no view (its failure already reported) has no PIN fields.
        if (pinFields == null) return;
        // The prompt is stopped and the PIN listeners are detached while the screen is not
        // visible.
        if (PaymentUtils.isFingerprintApiAvailable()) {
            fingerprintHandler.stopListening();
        }
        PaymentUtils.hideKeyboard(getActivity(), pinFields[0]);
        PinFieldHelper.setListeners(false, pinWatchers, pinFields, this);
        paused = true;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (pinFields == null) return;
        // A payment started from retryFingerprint is resumed through retryPayment rather than
        // prompting again.
        if (authInProgress) {
            retryPayment();
        }
        PinFieldHelper.setListeners(true, pinWatchers, pinFields, this);
        // A fingerprint prompt is re-shown only after a real pause with nothing in progress. An
        // invalidated key first switches to the new-fingerprint dialog.
        if (!cancelled && paused && !authInProgress && PaymentUtils.isFingerprintApiAvailable()) {
            try {
                if (mode == AuthMode.FINGERPRINT) {
                    if (isNewFingerprintEnrolled()) {
                        setAuthMode(AuthMode.NEW_FINGERPRINT_ENROLLED);
                        updateViewForMode();
                    } else {
                        showFingerprintPrompt(!migrationForRbi);
                    }
                }
            } catch (Exception e) {
                AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_try_again), alertListener, true, 1);
            }
        }
        PaymentUtils.hideKeyboard(getActivity(), pinFields[0]);
        paused = false;
    }

    public final void setCryptoObject(final FingerprintManager.CryptoObject crypto) {
        cryptoObject = crypto;
    }

    public final void setAuthMode(final AuthMode authMode) {
        mode = authMode;
    }

    /**
     * Uses whatever cryptoObject is current, so callers set it first; fingerprintHandler must
     * already exist.
     */
    public final void showFingerprintPrompt(boolean newFingerprint) {
        fingerprintHandler.startListening(cryptoObject, getString(R.string.branotia_lblUseFingerPrint), newFingerprint);
    }
}
