// The host's and the merchant's part of a start, for the README: Robolectric stands in for the Android device that would
// host the library, AuthServer for the payment-authentication server. It opens the payment screen and prints what it shows.
// Run: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
package branotia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import branotia.Amount;
import branotia.BankConfig;
import branotia.PaymentActivity;
import branotia.PaymentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        AuthServer server = new AuthServer().loadBalances("stubs/balances.properties").start(0);
        System.setProperty("branotia.base_url", "http://127.0.0.1:" + server.getPort() + "/");
        // The merchant's part: a config whose callback gets the outcome.
        PaymentConfig config = new PaymentConfig().setMerchantId("M1").setPaymentId("T1").setMerchantName("Shop")
                .setCustomerPhone("+919876543210").setAccountId("ACC1001").setAmount(new Amount(250.0))
                .setCurrency("INR").setBankConfig(new BankConfig("Test Bank", 3)).setPaymentOption("NB")
                .setContactNumber("1800123").setResultCallback((error, result, extra) -> System.out.println("merchant got: "
                        + (error == null ? result : error.getType() + " " + error.getMessage())));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("CONFIG", config).putExtra("session_id", "S1");
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        for (int i = 0; i < 200; i++) { // the registration runs on a loader thread
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        print(activity.findViewById(android.R.id.content));
        server.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
