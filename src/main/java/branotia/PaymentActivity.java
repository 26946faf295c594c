package branotia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.minkasu.android.twofa.R;

import branotia.core.data.DataException;

/**
 * The SDK's one activity. Started with the extras "CONFIG" (a PaymentConfig) and "session_id", it shows the OTP
 * screen to a customer not yet verified and the PIN/fingerprint screen to one who is.
 */
public class PaymentActivity extends FragmentActivity {
    /** The callback of the last start(): the Intent carries the config serialized, without its transient callback. */
    private static PaymentConfig.ResultCallback pendingCallback;

    private PaymentConfig config;
    private String sessionId;

    /** Starts a payment; the result reaches config's result callback. */
    public static void start(Context context, PaymentConfig config, String sessionId) {
        Intent intent = new Intent(context, PaymentActivity.class).putExtra("CONFIG", config)
                .putExtra("session_id", sessionId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        pendingCallback = config.getResultCallback();
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.branotia_activity_payment);
        config = (PaymentConfig) getIntent().getSerializableExtra("CONFIG");
        sessionId = getIntent().getStringExtra("session_id");
        if (config != null && config.getResultCallback() == null) {
            config.setResultCallback(pendingCallback);
        }
        if (savedInstanceState == null) {
            showScreen();
        }
    }

    /** Shows the flow's screen for this config as a fresh fragment (also the retry after a failure). */
    void showScreen() {
        if (config == null) {
            finish();
            return;
        }
        PreferenceStore store = new PreferenceStore(this);
        boolean registered = store.getBoolean("branotia_hasCustomerID", false);
        String lastPhone = store.getString("branotia_customer_phone", null);
        if (registered && lastPhone != null && !lastPhone.equals(config.getCustomerPhone())) {
            // A registered customer with a new phone verifies it (VerifyOtpFragment's loader 9) before paying.
            store.putBoolean("branotia_changePhone", true);
            store.remove("branotia_isVerified");
        }
        store.putString("branotia_customer_phone", config.getCustomerPhone());
        boolean verified = registered && store.getBoolean("branotia_isVerified", false);
        Fragment fragment;
        try {
            fragment = verified ? PaymentAuthFragment.newInstance(this, store, config, sessionId)
                    : VerifyOtpFragment.newInstance(config, sessionId);
        } catch (DataException e) {
            PaymentUtils.logException("PaymentActivity", e);
            PaymentUtils.finishWithFailure(this, store, config.getPaymentId(), config, null, config.isNetBanking(),
                    config.isAllowChange(), false, "FAILED", "SDK", 6504, getString(R.string.branotia_payment_failed));
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        PaymentUtils.clearBackStack(fm);
        fm.beginTransaction().replace(R.id.fragment_placeholder, fragment).commitNow();
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            dropScreenWithoutView();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        dropScreenWithoutView();
    }

    /** A screen that made no view has already reported its failure to the merchant: it goes, and so does the activity. */
    private void dropScreenWithoutView() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment shown = fm.findFragmentById(R.id.fragment_placeholder);
        if (shown != null && shown.getView() == null) {
            fm.beginTransaction().remove(shown).commitNow();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (isFinishing()) {
            return;
        }
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        if (shown instanceof BaseSdkFragment) {
            ((BaseSdkFragment) shown).handleEvent(1260, null);
        }
        if (config != null) {
            PaymentUtils.sendResult(config.getResultCallback(),
                    PaymentUtils.createPaymentError(config.isNetBanking(), config.isAllowChange(),
                            PaymentErrorType.USER_CANCELLED, getString(R.string.branotia_cancelled)),
                    config.getTransactionInfo(), config.getExtraData());
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing() && config != null && config.getResultCallback() == pendingCallback) {
            pendingCallback = null;
        }
        super.onDestroy();
    }
}
