/*
 * A payment screen where the user either creates a four-digit PIN, typed twice, or, when a PIN
 * already exists, confirms the payment, optionally signing with a fingerprint-backed key first.
 * The pay button runs submitPin, which goes either through the fingerprint dialog and its
 * callbacks or straight to loader 3 (verify the new PIN) or loader 4 (complete the payment);
 * loader 11 fetches the balance when showBalance is set. All three loaders are built by
 * dataLoaderCallback and answered in loaderCallbacks. A successful verify stores the returned
 * server key fragment and pin uid, then chains into loader 4. pinChars, privateKeyServer, pinUid
 * and cryptoObject are shared between the UI thread and the loader code.
 */
package branotia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.minkasu.android.twofa.R;
import com.minkasu.android.twofa.model.MinkasuTextView;

import branotia.core.data.DataException;

import java.security.Signature;
import java.util.Arrays;
import java.util.Map;

public class CreatePinFragment extends BaseSdkFragment implements FingerprintDialogFragment.Callback {
    public static final String TAG = CreatePinFragment.class.getSimpleName() + "-Minkasu";
    public Button payButton;

    public CheckBox fingerprintCheckBox;

    /**
     * Set only by onFingerprintAuthenticated; loader 4 takes its Signature for the payment
     * request, and it is cleared after a successful payment.
     */
    public FingerprintManager.CryptoObject cryptoObject;

    public EditText pinEditText;
    public EditText reEnterPinEditText;
    public EditText[] pinEditTexts;
    public TextWatcher[] pinWatchers;

    /**
     * Filled from the first PIN field in submitPin and read by loader 3 when it sends the PIN, so
     * it cannot be wiped before that loader finishes; onLoadFinished wipes it once loader 3
     * returns.
     */
    public final char[] pinChars = new char[4];

    /**
     * Server half of the private key, combined in loader 4 with the locally stored half; it comes
     * from the arguments in setup mode or from the verify response, and is set to null after a
     * successful payment.
     */
    public String privateKeyServer = "";
    /**
     * True only when newInstance received a non-null key fragment; it hides the PIN entry fields
     * and sends the pay button straight to payment.
     */
    public boolean isPinSetup = false;
    public String pinUid = null;
    /**
     * Request code of the newest status-icon load: 1 for the check icon, 2 for the wrong icon, -1
     * when no icon should be shown; drawableCallback drops any result whose code differs.
     */
    public int iconRequestCode = -1;

    public CreatePinFragment() {
    }

    /**
     * Passing a null privateKeyServerFragment leaves is_pin_setup out of the bundle, so
     * onCreateView keeps isPinSetup false and shows the create-PIN fields.
     */
    public static CreatePinFragment newInstance(PaymentConfig config, String privateKeyServerFragment, String sessionId, String pinUid) {
        CreatePinFragment fragment = new CreatePinFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("CONFIG", config);
        bundle.putString("session_id", sessionId);
        bundle.putString("pin_uid", pinUid);
        if (privateKeyServerFragment != null) {
            bundle.putString("private_key_server_fragment", privateKeyServerFragment);
            bundle.putBoolean("is_pin_setup", true);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Progress is shown before the dialog and is hidden later by the fingerprint callbacks or the
     * loaders. The dialog signs with the keystore key "mk_biometric_key" and reports back through
     * onFingerprintAuthenticated or onFingerprintFailed. The fragment tag used here is the one
     * handleEvent looks up to dismiss the dialog.
     */
    public final void showFingerprintDialog() {
        try {
            if (getActivity() != null) {
                showProgress(getString(R.string.branotia_progress_message_2));
                Signature signature = KeyStoreHelper.getSignature("mk_biometric_key", preferenceStore);
                FingerprintDialogFragment fragment = new FingerprintDialogFragment();
                fragment.setCryptoObject(new FingerprintManager.CryptoObject(signature));
                fragment.setCallback(this);
                fragment.show(getActivity().getSupportFragmentManager(), "create_pin_fp_verification_fragment");

            }
        } catch (DataException ex) {
            // No dialog was shown, so the progress shown above must be hidden here before the
            // try-again alert.
            hideProgress();
            AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_try_again), alertListener, true, 1);
        }
    }

    @SuppressLint("NewApi")
    public final void submitPin() {
        if (isPinSetup) {
            if (PaymentUtils.isFingerprintApiAvailable() && fingerprintCheckBox != null && fingerprintCheckBox.isChecked()) {
                showFingerprintDialog();
            } else {
                startPayment(true);
            }
        } else {
            if (pinEditText != null && reEnterPinEditText != null) {
                // Each field must hold at most four characters here, since getChars copies the
                // whole text into four-slot arrays.
                char[] reEnterPin = new char[4];

                pinEditText.getEditableText().getChars(0, pinEditText.getEditableText().length(), pinChars, 0);
                reEnterPinEditText.getEditableText().getChars(0, reEnterPinEditText.getEditableText().length(), reEnterPin, 0);
                // For example, "1234" in both fields passes both checks; "12" in both matches but
                // fails the length check and shows Err3; "1234" against "1243" fails the match and
                // clears both fields.
                if (PaymentUtils.pinsMatch(pinChars, reEnterPin)) {
                    // Both entries match; the PIN must also be complete
                    if (PaymentUtils.getPinLength(pinChars) == 4) {
                        if (PaymentUtils.isFingerprintApiAvailable() && fingerprintCheckBox != null && fingerprintCheckBox.isChecked()) {
                            showFingerprintDialog();
                        } else {
                            // pinChars is left intact here because loader 3 reads it; it is wiped
                            // when that loader finishes.
                            startVerification();
                        }
                    } else {
                        AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_Pin_Err3), null, true, null);
                        pinEditText.requestFocus();
                    }
                } else {
                    Log.i(TAG, "CreatePinFragment.getPin() — Pins do not match");
                    AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_Pin_Err1), null, true, null);
                    pinEditText.setText("", TextView.BufferType.EDITABLE);
                    reEnterPinEditText.setText("", TextView.BufferType.EDITABLE);
                    pinEditText.requestFocus();
                }
                // Only the local copy is wiped; pinChars must survive until verification.
                Arrays.fill(reEnterPin, '\0');
            }
        }
    }

    /**
     * Both PinTextWatchers report here, id 1 for the first field and id 2 for the re-entry field,
     * after each change. The contents are re-read from both fields so the button state and status
     * icon always reflect the two current values.
     */
    public final PinTextWatcher.Callback pinTextListener = new PinTextWatcher.Callback() {

        @Override
        public void onInput(int id, char[] pin) {
            if (id == 1 || id == 2) {
                if (id == 2) {
                    // The keyboard is hidden only once the re-entry field holds a complete
                    // four-character PIN.
                    if (PaymentUtils.isPinComplete(pin) && pin.length == 4) {
                        PaymentUtils.hideKeyboard(getActivity(), reEnterPinEditText);
                    }
                }
                if (reEnterPinEditText != null && pinEditText != null) {
                    char[] reEnterPin = new char[4];
                    char[] pinEdText = new char[4];
                    pinEditText.getEditableText().getChars(0, pinEditText.getEditableText().length(), pinEdText, 0);
                    reEnterPinEditText.getEditableText().getChars(0, reEnterPinEditText.getEditableText().length(), reEnterPin, 0);
                    // The button and checkbox are enabled as soon as either field holds at least
                    // one character, not only when the PIN is complete.
                    PinFieldHelper.setButtonEnabled(((PaymentUtils.getPinLength(pinEdText) > 0) ||
                            (PaymentUtils.getPinLength(reEnterPin) > 0)), payButton, fingerprintCheckBox);
                    if (PaymentUtils.pinsMatch(pinEdText, reEnterPin)) {
                        showImage("mk_check.png", 1);
                    } else {
                        // A mismatch only shows the wrong icon when both fields are full; for
                        // example "1234" against "12" removes the icon instead, so partial input
                        // is not flagged.
                        if ((PaymentUtils.getPinLength(pinEdText) == 4) && (PaymentUtils.getPinLength(reEnterPin) == 4)) {
                            showImage("mk_wrong.png", 2);
                        } else {
                            iconRequestCode = -1; // a check icon still loading must not come back
                            PinFieldHelper.setStatusIcon(reEnterPinEditText, null);
                        }
                    }
                    // Temporary copies are wiped on every change so PIN characters do not linger
                    // in these arrays.
                    Arrays.fill(pinEdText, '\0');
                    Arrays.fill(reEnterPin, '\0');
                }
            }
        }

    };

    /**
     * Stores iconRequestCode first so the callback can tell whether this request is still the latest
     * one.
     */
    public final void loadImage(String imageName, int requestCode) {
        this.iconRequestCode = requestCode;
        // The task is keyed by the re-entry field's view id and carries requestCode back through
        // drawableCallback.
        ImageLoadTask task = new ImageLoadTask
                (String.valueOf(reEnterPinEditText.getId()), imageName, 0, 0,
                        -1, 0, false,
                        drawableCallback, requestCode);
        runImageTask(task, 1);
    }

    private void showImage(String imageName, int requestCode) {
        loadImage(imageName, requestCode);
    }

    public final ImageLoadTask.ViewHelperCallback drawableCallback = new ImageLoadTask.ViewHelperCallback() {
        @Override
        public Object onImageLoaded(int requestCode, Object imageDrawable) {
            // Icon loads can finish out of order; for example, a wrong icon requested with code 2
            // whose user then edits the field sets iconRequestCode to -1, so the late result with
            // code 2 is ignored.
            if (requestCode == getIconRequestCode()) {
                PinFieldHelper.setStatusIcon(getReEnterPinEditText(), (Drawable) imageDrawable);
            }
            return null;
        }
    };

    private int getIconRequestCode() {
        return iconRequestCode;
    }

    private EditText getReEnterPinEditText() {
        return reEnterPinEditText;
    }

    /**
     * Progress stays visible through verification and, on success, through the chained payment,
     * because onLoadFinished does not hide it for loader 3 and startPayment(false) does not show
     * it again.
     */
    public final void startVerification() {
        showProgress(getString(R.string.branotia_progress_message_2));
        // restartLoader discards any earlier loader 3 and its data, and forceLoad starts the new
        // request immediately.
        loaderManagerHelper.restartLoader(3, null, loaderCallbacks).forceLoad();
    }

    /**
     * PaymentLoader calls this with the loader id to produce the result: 11 for the balance, 3 for
     * PIN verification, 4 for payment completion. Any other id yields null, which onLoadFinished
     * treats as status -1 and answers with the try-again alert.
     */
    public final PaymentLoader.PaymentLoaderFactory<PaymentResult> dataLoaderCallback = new PaymentLoader.PaymentLoaderFactory<PaymentResult>() {

        @Override
        public PaymentResult create(Context context, int loaderId, Bundle args) {
            PaymentResult result = null;
            switch (loaderId) {

                case 11:
                    Log.i(TAG, "loadInBackground GET_BALANCE");
                    result = paymentService.getBalance(sessionId, customerId, mkAccessTokenReg, config.getAccountId(), String.valueOf(config.getAmount().getValue()), config.getCurrency(), allowChange, isCustomFlow, config.getPaymentOption(), config.getSignData());
                    break;

                case 3:
                    Log.i(TAG, "loadInBackground COMPLETE_VERIFY");
                    // pinChars is passed as the array itself, which is why submitPin must not wipe
                    // it.
                    result = paymentService.completeVerify(sessionId, paymentId, customerId, merchantId, mkAccessTokenReg, pinChars);
                    break;

                case 4:
                    Log.i(TAG, "loadInBackground COMPLETE_PAY");
                    String privateKey;
                    Signature signature = null;
                    try {
                        // The local half comes from preferences with an empty default, so a
                        // missing local fragment still reaches combineKeyFragments.
                        privateKey = PaymentUtils.combineKeyFragments(privateKeyServer, preferenceStore.getString("branotia_pk_local_fragment", ""));
                        if (PaymentUtils.isFingerprintApiAvailable()) {
                            if (cryptoObject != null) {
                                signature = cryptoObject.getSignature();
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure while building the key or reading the signature ends loader
                        // 4 with this result, and no payment request is made.
                        return new PaymentResult(1, 23);
                    }
                    // The access token is read from preferences here, while the other loaders use
                    // the mkAccessTokenReg field.
                    result = PaymentRequestBuilder
                            .completePayment(getActivity(), preferenceStore, sessionId, paymentId,
                                    customerId, merchantId, payeeName,
                                    config, privateKey, signature,
                                    preferenceStore.getString("branotia_mk_accesstoken_reg", ""),
                                    "P", isCustomFlow, pinUid);
                    break;
            }
            return result;
        }
    };

    private String setPinUid(String pinUid) {
        this.pinUid = pinUid;
        return pinUid;
    }

    private FingerprintManager.CryptoObject setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
        return cryptoObject;
    }

    private char[] getPinChars() {
        return pinChars;
    }

    private String getPrivateKeyServer() {
        return privateKeyServer;
    }

    private String setPrivateKeyServer(String keyServer) {
        this.privateKeyServer = keyServer;
        return privateKeyServer;
    }

    /**
     * Results from all three loaders arrive here. Loader 11 feeds the balance display; loaders 3
     * and 4 share one failure branch for statuses -1, 2, 3, 4 and 5, and handle statuses 0 and 1
     * separately.
     */
    public final LoaderManager.LoaderCallbacks<PaymentResult> loaderCallbacks = new LoaderManager.LoaderCallbacks<PaymentResult>() {

        @Override
        public Loader<PaymentResult> onCreateLoader(int i, Bundle bundle) {
            return new PaymentLoader<PaymentResult>(getActivity(), i, bundle, getDataLoaderCallback());
        }

        @SuppressLint("NewApi")
        @Override
        public void onLoadFinished(Loader<PaymentResult> loader, PaymentResult data) {
            // Once the screen is cancelled or detached, results are ignored and only the progress
            // is hidden.
            if (!cancelled && getActivity() != null) {
                int loadId = loader.getId();
                // The loader is destroyed first so this result is delivered once and the next
                // restart for the same id starts fresh.
                loaderManagerHelper.destroyLoader(loadId);
                // A null result keeps status -1 and errCode -1, which the failure branch below
                // catches.
                int status = -1;
                LoadResultCode resultCode = null;
                int errCode = -1;
                if (data != null) {
                    status = data.getStatus();
                    resultCode = data.getResultCode();
                    if (resultCode != null) {
                        errCode = resultCode.getCode();
                    }
                }
                if (loadId == 11) {
                    Log.i(TAG, "in onLoadFinished() " + "GET_BALANCE" + " STATUS : " + status);
                    Map<String, String> getBalanceResultMap = null;
                    // The balance map is passed only on status 0; any other status hands
                    // onBalanceLoaded a null map.
                    if (status == 0) {
                        getBalanceResultMap = (Map<String, String>) data.getData();
                    }
                    onBalanceLoaded(getBalanceResultMap);
                } else {
                    // Loader 3 keeps the progress visible because a successful verify goes
                    // straight on to payment.
                    if (loadId != 3) {
                        hideProgress();
                    }
                    if (status == -1 || status == 5 ||
                            status == 4 || status == 2 || status == 3) {
                        // A failed verify clears the verified state and a failed payment clears
                        // the payment state, so the next attempt starts from scratch.
                        PaymentRequestBuilder.paymentInProgress = false;
                        hideProgress();

                        switch (loadId) {

                            case 3:
                                PaymentUtils.clearVerifiedState(preferenceStore);
                                break;
                            case 4:
                                PaymentUtils.clearPaymentState(preferenceStore);
                                break;
                        }
                        AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_try_again), alertListener, true, 1);
                    } else {
                        switch (loadId) {

                            case 3:
                                // The PIN is wiped as soon as the verify response arrives,
                                // whatever its status.
                                Arrays.fill(getPinChars(), '\0');

                                Log.i(TAG, "in onLoadFinished() " + "COMPLETE_VERIFY" + " STATUS : " + status);
                                if (status == 0) {
                                    try {
                                        Map<String, String> verifyResultMap = (Map<String, String>) data.getData();
                                        // The verified flag is stored before the response is read;
                                        // if reading it throws, the catch below clears the
                                        // verified state again.
                                        preferenceStore.putBoolean("branotia_isVerified", true);
                                        if (verifyResultMap != null) {
                                            // If the response lacks the fragment this stores null,
                                            // which then reaches combineKeyFragments in loader 4.
                                            setPrivateKeyServer(verifyResultMap.get("private_key_server_fragment"));
                                            if (verifyResultMap.get("pin_uid") != null) {
                                                setPinUid(verifyResultMap.get("pin_uid"));
                                            }
                                        }
                                        // false because the progress from startVerification is
                                        // still shown.
                                        startPayment(false);
                                    } catch (Exception ex) {
                                        PaymentUtils.logException(TAG, ex);
                                        hideProgress();
                                        PaymentUtils.clearVerifiedState(preferenceStore);
                                        AlertHelper.showAlert(getActivity(), (getActivity()).getString(R.string.branotia_alert_title), (getActivity()).getString(R.string.branotia_try_again), alertListener, true, 1);
                                    }
                                } else if (status == 1) {
                                    hideProgress();
                                    // An errCode of -1 means the result had no code; then only the
                                    // progress is hidden and no alert appears.
                                    if (errCode != -1) {
                                        if (errCode == 2502) {
                                            AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_err_2502_01), alertListener, true, errCode);
                                        } else if (errCode == 2507) {
                                            AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_err_2507), alertListener, true, errCode);
                                        } else if (errCode == 2518) {
                                            AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_err_2518), alertListener, true, errCode);
                                        } else if (errCode == 2519) {
                                            AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), getString(R.string.branotia_err_2519_ftu), alertListener, true, errCode);
                                        } else if (errCode == 2521) {
                                            // resultCode is non-null here, since errCode was read
                                            // from it. The reason code picks the message: for
                                            // example 2500 gives err_2521_2500, 2501 gives
                                            // err_2521_2501, and any other value gives the generic
                                            // err_2521 text.
                                            int resultErrCode = resultCode.getReasonCode();
                                            String lblError = resultErrCode == 2500 ? getString(R.string.branotia_err_2521_2500) :
                                                    resultErrCode == 2501 ? getString(R.string.branotia_err_2521_2501) :
                                                            getString(R.string.branotia_err_2521);
                                            AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title), lblError, alertListener, true, errCode);
                                        } else {
                                            handleError(errCode, showBalance);
                                        }
                                    }
                                }
                                break;

                            case 4:
                                Log.i(TAG, "in onLoadFinished() " + "COMPLETE_PAY" + " STATUS : " + status);

                                // The payment attempt is over whatever the status, so the
                                // in-progress flag and the pin uid are cleared before the result
                                // is checked.
                                PaymentRequestBuilder.paymentInProgress = false;
                                setPinUid(null);
                                if (status == 0) {
                                    preferenceStore.putBoolean("branotia_isVerified", true);
                                    preferenceStore.remove("branotia_is_pin_setup");
                                    // The full key is rebuilt from both halves for
                                    // onPaymentComplete; the server half and the crypto object are
                                    // dropped only after that call.
                                    String privateKey = PaymentUtils.combineKeyFragments(getPrivateKeyServer(), preferenceStore.getString("branotia_pk_local_fragment", ""));
                                    Map<String, String> payResultMap = (Map<String, String>) data.getData();
                                    onPaymentComplete(payResultMap, TAG, privateKey);
                                    setCryptoObject(null);
                                    setPrivateKeyServer(null);
                                } else if (status == 1) {
                                    // Two codes are used here: resultErrCode comes from the result
                                    // itself, while handlePaymentError below receives errCode from
                                    // the result code.
                                    int resultErrCode = data.getErrorCode();
                                    if (resultErrCode == 23 || resultErrCode == 22) {
                                        // Only code 23 clears the verified state; 22 shows the
                                        // same try-again alert without clearing it.
                                        if (resultErrCode == 23) {
                                            PaymentUtils.clearVerifiedState(preferenceStore);
                                        }
                                        AlertHelper.showAlert(getActivity(), (getActivity()).getString(R.string.branotia_alert_title), (getActivity()).getString(R.string.branotia_try_again), alertListener, true, 1);
                                    } else {
                                        handlePaymentError(errCode);
                                    }
                                }
                                break;
                        }
                    }
                }
            } else {
                hideProgress();
            }
        }

        @Override
        public void onLoaderReset(Loader<PaymentResult> loader) {
        }

    };

    private LoaderManager.LoaderCallbacks<PaymentResult> getLoaderCallbacks() {
        return loaderCallbacks;
    }

    private PaymentLoader.PaymentLoaderFactory<PaymentResult> getDataLoaderCallback() {
        return dataLoaderCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without stored preferences, config or a merchant id the screen cannot work, so a failure
        // result is sent (when a config holds the callback) and no view is created.
        if (preferenceStore == null || config == null || PaymentUtils.isEmpty(merchantId)) {
            PaymentError error = PaymentUtils.createPaymentError(showBalance, allowChange, PaymentErrorType.UNKNOWN_ERROR, getString(R.string.branotia_failed_retry));
            if (config != null)
                PaymentUtils.sendResult(this.config.getResultCallback(), error, this.config.getTransactionInfo(), this.config.getExtraData());
            AnalyticsTracker.getInstance().trackFailure(getActivity(), paymentId, "FAILED", "SDK", 6502, getString(R.string.branotia_payment_failed));
            return null;
        }
        View view = inflater.inflate(R.layout.mk_fragment_create_pin, container, false);
        if (getArguments() != null) {
            // Bundle.getString with a default also returns "" when newInstance stored a null pin
            // uid.
            pinUid = getArguments().getString("pin_uid", "");
            if (getArguments().containsKey("is_pin_setup")) {
                // The key fragment is read only in setup mode; otherwise privateKeyServer stays
                // empty until a verify response supplies it.
                isPinSetup = getArguments().getBoolean("is_pin_setup", false);
                if (isPinSetup) {
                    setPrivateKeyServer(getArguments().getString("private_key_server_fragment", ""));
                }
            }
        }
        setupToolbar(view, getString(R.string.branotia_toolbar_title) + "\n" + getString(R.string.branotia_toolbar_title1), "PIN_SETUP_SCREEN");
        AnalyticsTracker.getInstance().trackEvent(paymentId, "FTU_AUTH_SCREEN", "ENTRY");

        if (showBalance) {
            // The balance request runs alongside the screen setup, and its result is handled in
            // onLoadFinished under id 11.
            loaderManagerHelper.restartLoader(11, null, getLoaderCallbacks()).forceLoad();
        }
        fingerprintCheckBox = view.findViewById(R.id.chkEnableFingerPrint);

        MinkasuTextView createPinHeading = view.findViewById(R.id.llcreatepinheading);
        MinkasuTextView pinAlreadySetup = view.findViewById(R.id.txtIsPinAlreadySetupMsg);
        String createPinHeadingText;
        String merchantName = config.getMerchantName();
        if (PaymentUtils.isEmpty(merchantName)) {
            merchantName = preferenceStore.getString("branotia_merchant_name", "");
        }
        // When fingerprint use is possible the checkbox is shown and checked by default. The
        // listener re-checks availability each time it is checked and unchecks it if fingerprint
        // use has become impossible. Headings and messages use the fingerprint wording only in
        // this branch.
        if (KeyStoreHelper.isFingerprintAvailable(getActivity(), true)) {
            fingerprintCheckBox.setVisibility(View.VISIBLE);
            fingerprintCheckBox.setChecked(true);
            fingerprintCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (fingerprintCheckBox != null && fingerprintCheckBox.isChecked()) {
                        if (!KeyStoreHelper.isFingerprintAvailable(getActivity(), true)) {
                            fingerprintCheckBox.setChecked(false);
                        }
                    }
                }
            });
            createPinHeadingText = getString(R.string.branotia_lblCreatePinHeading, merchantName);
            createPinHeading.setText(createPinHeadingText);
            String alreadyPinSetupMessage = getString(R.string.branotia_lblIsPinAlreadySetupMsg_fp, merchantName);
            pinAlreadySetup.setText(alreadyPinSetupMessage);
        } else {
            fingerprintCheckBox.setVisibility(View.GONE);
            createPinHeadingText = getString(R.string.branotia_lblCreatePinHeading_no_fp, merchantName);
            createPinHeading.setText(createPinHeadingText);
            String alreadyPinSetupMessage = getString(R.string.branotia_lblIsPinAlreadySetupMsg, merchantName);
            pinAlreadySetup.setText(alreadyPinSetupMessage);
        }

        payButton = view.findViewById(R.id.btnPay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPin();
            }
        });
        LinearLayout llCreatePin = view.findViewById(R.id.llcreatepin);
        // In setup mode the PIN fields are never looked up, so pinEditText, reEnterPinEditText and
        // the watcher arrays stay null; the lifecycle methods and submitPin skip them for that
        // reason.
        if (isPinSetup) {
            llCreatePin.setVisibility(View.GONE);
            pinAlreadySetup.setVisibility(View.VISIBLE);
        } else {
            llCreatePin.setVisibility(View.VISIBLE);
            pinAlreadySetup.setVisibility(View.GONE);
            TextWatcher watcher1;
            TextWatcher watcher2;

            pinEditText = view.findViewById(R.id.txtPin);
            reEnterPinEditText = view.findViewById(R.id.txtReEnterPin);
            PinFieldHelper.configureInput(pinEditText, reEnterPinEditText);

            // Both watchers report to pinTextListener with limit 4; the first also receives the
            // re-entry field, while the second receives none.
            watcher1 = new PinTextWatcher(1,
                    pinEditText, reEnterPinEditText, 4, pinTextListener);
            watcher2 = new PinTextWatcher(2,
                    reEnterPinEditText, null, 4, pinTextListener);

            // These parallel arrays let onPause and onResume detach and attach each watcher on its
            // own field.
            pinEditTexts = new EditText[]{pinEditText, reEnterPinEditText};
            pinWatchers = new TextWatcher[]{watcher1, watcher2};

            pinEditText.requestFocus();
            // The button stays disabled until pinTextListener sees at least one character.
            PinFieldHelper.setButtonEnabled(false, payButton, fingerprintCheckBox);
        }
        return view;
    }

    /**
     * Watchers are attached only while the screen is resumed; since onResume runs after
     * onCreateView, that is where they are first attached.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!isPinSetup) {
            PaymentUtils.hideKeyboard(getActivity(), pinEditText);
            PinFieldHelper.setListeners(false, pinWatchers, pinEditTexts, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isPinSetup) {
            PaymentUtils.hideKeyboard(getActivity(), pinEditText);
            PinFieldHelper.setListeners(true, pinWatchers, pinEditTexts, null);
        }
    }

    @Override
    @TargetApi(23)
    public void onFingerprintAuthenticated(boolean withFingerprint, FingerprintManager.CryptoObject fpCryptoObject) {
        if (!cancelled) {
            if (withFingerprint && (fpCryptoObject != null) && getActivity() != null) {
                setCryptoObject(fpCryptoObject);
                preferenceStore.putBoolean("branotia_use_fingerprint", true);
                if (isPinSetup) {
                    startPayment(true);
                } else {
                    startVerification();
                }
            }
        } else {
            hideProgress();
            return;
        }
    }

    /**
     * canStartPayment from the base fragment can block the request; then no loader starts and no
     * progress is shown.
     */
    public final void startPayment(boolean showProgress) {
        if (canStartPayment()) {
            if (showProgress) {
                showProgress(getString(R.string.branotia_progress_message_2));
            }
            loaderManagerHelper.restartLoader(4, null, getLoaderCallbacks()).forceLoad();
        }
    }

    @Override
    public void onFingerprintFailed(Boolean critical, String errorMessage) {
        hideProgress();
        if (cancelled) {
            return;
        }
        if (critical) {
            fingerprintCheckBox.setChecked(false);
        }
    }

    @Override
    public void onPinError(int errorCode, Object data) {
        // For these three codes both PIN fields are emptied and focus returns to the first, so the
        // user can type a new PIN; every other code is left to the base fragment.
        if (errorCode == 2518 || errorCode == 2519 || errorCode == 2521) {
            pinEditText.setText("");
            reEnterPinEditText.setText("");
            pinEditText.requestFocus();
        } else {
            super.onPinError(errorCode, data);
        }
    }

    @Override
    public Object handleEvent(int eventId, Object params) {
        // Event 1260 marks the screen cancelled, so later loader results and fingerprint callbacks
        // only hide the progress, and the fingerprint dialog is dismissed through the tag used in
        // showFingerprintDialog.
        if (eventId == 1260) {
            cancelled = true;
            if (PaymentUtils.isFingerprintApiAvailable()) {
                if (getActivity() != null) {
                    androidx.fragment.app.DialogFragment fragment = (androidx.fragment.app.DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("create_pin_fp_verification_fragment");
                    if (fragment != null) {
                        fragment.dismiss();
                    }
                }
            }
            return null;
        } else {
            return super.handleEvent(eventId, params);
        }
    }
}
