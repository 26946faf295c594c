package branotia;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.minkasu.android.twofa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void noServer() {
        System.setProperty("branotia.base_url", "http://127.0.0.1:1/");
    }

    @After
    public void clear() {
        System.clearProperty("branotia.base_url");
    }

    @Test
    public void freshInstallShowsOtpScreen() {
        TestSupport.Results results = new TestSupport.Results();
        PaymentActivity activity = TestSupport.start(TestSupport.config(results), "S1").get();
        Fragment screen = TestSupport.shown(activity);
        assertTrue(screen instanceof VerifyOtpFragment);
        View root = screen.requireView();
        assertTrue(((TextView) root.findViewById(R.id.lblOTP)).getText().toString().contains("+91 9876543210"));
        assertTrue(((TextView) root.findViewById(R.id.lblQuest)).getText().toString().contains("Test Bank"));
        View verify = root.findViewById(R.id.btnVerifyOTP);
        EditText otp = root.findViewById(R.id.txtOtp);
        assertFalse(verify.isEnabled());
        TestSupport.type(otp, "12345");
        assertFalse(verify.isEnabled());
        TestSupport.type(otp, "123456");
        assertTrue(verify.isEnabled());

        // no server: retry alert, OK opens a fresh screen
        assertTrue(TestSupport.idleUntil(() -> TestSupport.alert() != null, 20000));
        TestSupport.clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.shown(activity) != screen, 5000));
        assertTrue(TestSupport.shown(activity) instanceof VerifyOtpFragment);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.alert() != null, 20000));
        assertTrue(results.errors.isEmpty());
        activity.onBackPressed();
        assertEquals(PaymentErrorType.USER_CANCELLED, results.errors.get(0).getType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyMerchantIdFailsWithoutScreen() {
        TestSupport.Results results = new TestSupport.Results();
        PaymentActivity activity = TestSupport.start(TestSupport.config(results).setMerchantId(""), "S1").get();
        assertEquals(1, results.errors.size());
        assertEquals(PaymentErrorType.UNKNOWN_ERROR, results.errors.get(0).getType());
        assertTrue(TestSupport.logged(AnalyticsTracker.TAG, "code=6502"));
        assertTrue(activity.isFinishing());
        assertNull(TestSupport.shown(activity));
    }

    @Test
    public void screensWithoutConfigFailWithoutView() throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        PreferenceStore store = new PreferenceStore(host.get());
        for (Fragment screen : new Fragment[]{VerifyOtpFragment.newInstance(null, "S1"),
                CreatePinFragment.newInstance(null, null, "S1", null), PaymentAuthFragment.newInstance(host.get(), store, null, "S1")}) {
            host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
            assertNull(screen.getView());
        }
        host.pause().resume().pause().stop().destroy();
        assertTrue(TestSupport.logged(AnalyticsTracker.TAG, "code=6502"));
    }
}
