package com.braranex.mybalance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.braranex.mybalance.utility.WidgetWindow;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import gateway.GatewayStub;

/** Shared by the tests: the gateway stand-in behind the proxy setting and trusted, the app's preferences. */
public final class TestSupport {

    private static GatewayStub gateway;

    /** Starts the gateway stand-in once and, as on a phone, makes sure Android/data exists. */
    public static synchronized GatewayStub gateway() throws Exception {
        // Sits outside the once-only block so it runs before every test, not just the first.
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        if (gateway == null) {
            // Port 0 lets the system pick a free port.
            gateway = new GatewayStub(0, Paths.get("stubs/gateway/customers.csv"));
            // These are JVM-wide settings. A test that redirects the port must restore it, or
            // later tests reach the wrong server.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(gateway.port()));
            HttpsURLConnection.setDefaultSSLSocketFactory(gateway.tls.getSocketFactory());
        }
        return gateway;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.braranex.mybalance", Context.MODE_PRIVATE);
    }

    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /** The last text sent, as "number text", or null; cleared for the next check. */
    public static String takeSentSms() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams last = sms.getLastSentTextMessageParams();
        // Clearing here means a null on the next call says nothing was sent since this one.
        sms.clearLastSentTextMessageParams();
        return last == null ? null : last.getDestinationAddress() + " " + last.getText();
    }

    /** Places the home-screen widget as a launcher does and returns its message view. */
    public static TextView placeWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(WidgetWindow.class, R.layout.view_widget);
        // Runs the provider's update, which is posted to the main looper, before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return widgets.getViewFor(id).findViewById(R.id.tvWidMessage);
    }

    public static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    /** Idles the main looper, where Volley delivers replies, until the condition holds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Ten-second cap. The final assert fails the test instead of looping forever.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives network threads time to post their reply.
            Thread.sleep(20);
        }
        assertTrue("condition not reached in time", done.getAsBoolean());
    }
}
