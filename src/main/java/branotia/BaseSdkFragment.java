/*
 * Subclasses inherit the payment's state, which onCreate fills from the "CONFIG" and "session_id"
 * arguments and from stored preferences. Error codes become alerts whose text is looked up by name
 * in the string resources. Pressing an alert's OK goes through onViewSelected and
 * handleViewSelection to onPinError, which either reopens the flow's screen or ends the payment.
 * onPaymentComplete signs the result when the config asks for it, sends it to the merchant and
 * closes the activity.
 */
package branotia;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.minkasu.android.twofa.R;

import java.util.HashMap;
import java.util.Map;

import branotia.core.data.DataException;

/** What the three screens share: the payment's state, progress, alerts, error handling and the end of the flow. */
public class BaseSdkFragment extends Fragment implements AlertHelper.AlertListener {
    protected PreferenceStore preferenceStore;
    protected PaymentConfig config;
    protected PaymentService paymentService;
    protected LoaderManager loaderManagerHelper;
    /**
     * Set by handleEvent; once true, canStartPayment returns false for the rest of this fragment's
     * life.
     */
    protected boolean cancelled;
    /**
     * Alerts from handleError and handlePaymentError report here, so their OK press reaches
     * onPinError with the error code, unless a subclass replaces this listener.
     */
    protected AlertHelper.AlertListener alertListener = this;
    protected String sessionId;
    protected String merchantId;
    protected String paymentId;
    protected String customerId;
    protected String mkAccessTokenReg;
    protected boolean allowChange;
    protected boolean isCustomFlow;
    protected String payeeName;
    /** Net-banking payment (the balance is shown); false: card. */
    protected boolean showBalance;
    protected boolean isRetry;

    private ProgressDialog progress;
    private String screenName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Config must arrive under "CONFIG": errorText, onBalanceLoaded and onPaymentComplete
            // read it without a null check.
            config = (PaymentConfig) args.getSerializable("CONFIG");
            sessionId = args.getString("session_id");
        }
        preferenceStore = new PreferenceStore(requireContext());
        paymentService = new PaymentService(requireContext());
        loaderManagerHelper = LoaderManager.getInstance(this);
        customerId = preferenceStore.getString("branotia_customer_id", null);
        mkAccessTokenReg = preferenceStore.getString("branotia_mk_accesstoken_reg", null);
        if (config != null) {
            merchantId = config.getMerchantId();
            paymentId = config.getPaymentId();
            allowChange = config.isAllowChange();
            isCustomFlow = config.isCustomFlow();
            showBalance = config.isNetBanking();
            isRetry = config.isRetry();
            payeeName = config.getMerchantName();
        }
        // A non-empty merchant name in the config wins; otherwise the stored name is used, or ""
        // when nothing is stored.
        if (PaymentUtils.isEmpty(payeeName)) {
            payeeName = preferenceStore.getString("branotia_merchant_name", "");
        }
    }

    @Override
    public void onDestroyView() {
        // The progress dialog is attached to the activity window, so it is dismissed before the
        // view goes.
        hideProgress();
        super.onDestroyView();
    }

    protected void showProgress(String message) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // One dialog is reused for the fragment's whole life; later calls only change its message.
        if (progress == null) {
            progress = new ProgressDialog(getActivity());
            progress.setCancelable(false);
        }
        progress.setMessage(message);
        if (!progress.isShowing()) {
            progress.show();
        }
    }

    protected void hideProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    protected void setupToolbar(View root, String title, String screenName) {
        this.screenName = screenName;
        TextView titleView = root.findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected void trackEvent(String event) {
        AnalyticsTracker.getInstance().trackEvent(paymentId, screenName, event);
    }

    /** Shows the account balance in lblBalance; null (no balance) hides it. */
    protected void onBalanceLoaded(Map<String, String> result) {
        TextView label = getView() == null ? null : (TextView) getView().findViewById(R.id.lblBalance);
        if (label == null) {
            return;
        }
        String balance = result == null ? null : result.get("balance");
        if (PaymentUtils.isEmpty(balance)) {
            label.setVisibility(View.GONE);
        } else {
            // For example, a balance of "1200.50" with currency INR fills the branotia_balance
            // string with those two values.
            label.setText(getString(R.string.branotia_balance, balance, config.getCurrency()));
            label.setVisibility(View.VISIBLE);
        }
    }

    /** The text for a server error code: branotia_err_CODE (its _cards form for card payments), else "try again". */
    private String errorText(int code, boolean showBalance, int fallback) {
        // The showBalance parameter shadows the field. For code 2503 on a card payment, this tries
        // branotia_err_2503_cards, then branotia_err_2503, then the fallback; getIdentifier
        // returns 0 for a missing name.
        int id = 0;
        if (!showBalance) {
            id = getResources().getIdentifier("branotia_err_" + code + "_cards", "string", requireContext().getPackageName());
        }
        if (id == 0) {
            id = getResources().getIdentifier("branotia_err_" + code, "string", requireContext().getPackageName());
        }
        // Each string receives the formatted customer phone as its format argument; a string with
        // no placeholder ignores it.
        return getString(id == 0 ? fallback : id, PaymentUtils.formatPhoneNumber(config.getCustomerPhone()));
    }

    protected void handleError(int code, boolean showBalance) {
        if (getActivity() != null) {
            // Cancelable and given a code, so OK calls alertListener with this code.
            AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title),
                    errorText(code, showBalance, R.string.branotia_try_again), alertListener, true, code);
        }
    }

    protected void handlePaymentError(int code) {
        if (getActivity() != null) {
            // Passing true skips the _cards variant; the fallback is "payment failed" instead of
            // "try again".
            AlertHelper.showAlert(getActivity(), getString(R.string.branotia_alert_title),
                    errorText(code, true, R.string.branotia_payment_failed), alertListener, true, code);
        }
    }

    /** The payment went through: the result (signed when the merchant asks) goes to the merchant and the SDK closes. */
    protected void onPaymentComplete(Map<String, String> result, String tag, String privateKey) {
        // Copied, so adding the signature does not change the caller's map.
        Map<String, String> out = result == null ? new HashMap<String, String>() : new HashMap<>(result);
        if (config.isSignatureRequired()) {
            // A local Base64 PKCS#8 key takes priority; only when it is empty is the config's
            // signature used, and with neither, no signature is added.
            if (PaymentUtils.isNotEmpty(privateKey)) {
                try {
                    out.put("signature", KeyHelper.sign(config.getSignData(),
                            KeyHelper.toPrivateKey(Base64Helper.decode(privateKey))));
                } catch (DataException e) {
                    // A signing failure is only logged, and the result still goes out unsigned.
                    PaymentUtils.logException(tag, e);
                }
            } else if (config.getSignature() != null) {
                out.put("signature", config.getSignature());
            }
        }
        hideProgress();
        trackEvent("SUCCESS");
        // Sent before finish() so the merchant has the result before the activity closes.
        PaymentUtils.sendResult(config.getResultCallback(), null, out, config.getExtraData());
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /** Where an alert's button lands: 1 retries, 2506/2508 let the customer try again, other server codes end the payment. */
    public void onPinError(int code, Object data) {
        if (code == 1) {
            retryPayment();
        } else if (code >= 2500 && code != 2506 && code != 2508 && getActivity() != null) {
            String text = errorText(code, showBalance, R.string.branotia_payment_failed);
            // Besides status "FAILED", source "SERVER", the code and its text, this passes whether
            // the code equals 2507.
            PaymentUtils.finishWithFailure(getActivity(), preferenceStore, paymentId, config,
                    PaymentUtils.createPaymentError(showBalance, allowChange, PaymentErrorType.SERVER_ERROR, text),
                    showBalance, allowChange, code == 2507, "FAILED", "SERVER", code, text);
        }
    }

    /** The fingerprint dialog closed without an answer: the progress shown for it goes. */
    public void onDialogDismissed() {
        hideProgress();
    }

    public Object handleEvent(int eventId, Object params) {
        // Only event 1260 has an effect; every event returns null.
        if (eventId == 1260) {
            cancelled = true;
            hideProgress();
        }
        return null;
    }

    @Override
    public void onViewSelected(ViewWrapper<? extends View> view, int alertEvent) {
        handleViewSelection(view, alertEvent);
    }

    protected void handleViewSelection(ViewWrapper<? extends View> view, int alertEvent) {
        // The wrapped button goes in as data; onPinError decides by code alone.
        onPinError(alertEvent, view);
    }

    /** False once the screen is cancelled or its activity is closing (e.g. a failure was already reported). */
    protected boolean canStartPayment() {
        // Also false while PaymentRequestBuilder's shared paymentInProgress flag is set, so a
        // second request cannot start on top of a running one.
        return !cancelled && getActivity() != null && !getActivity().isFinishing()
                && !PaymentRequestBuilder.paymentInProgress;
    }

    /** Opens the flow's screen again, as a fresh fragment (posted: this may run inside a fragment transaction). */
    protected void retryPayment() {
        final FragmentActivity activity = getActivity();
        // Only a PaymentActivity host can show the screen again; with any other host this does
        // nothing.
        if (activity instanceof PaymentActivity && !activity.isFinishing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the activity may have started finishing between post
                    // and run.
                    if (!activity.isFinishing()) {
                        ((PaymentActivity) activity).showScreen();
                    }
                }
            });
        }
    }

    /** Loads an asset image off the main thread; the task's callback runs on the main thread. */
    protected void runImageTask(final ImageLoadTask task, int mode) {
        if (getActivity() == null) {
            return;
        }
        // The application context is captured so the background load holds no reference to the
        // activity.
        final android.content.Context context = getActivity().getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // ImageLoadTask posts its callback to the main thread itself.
                task.load(context);
            }
        });
    }
}
