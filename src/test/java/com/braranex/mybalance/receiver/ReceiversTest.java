/*
 * Tests the app's background parts: the daily alarm that refreshes the billed-through date from
 * the gateway and texts a balance request by day only, the home-screen widget's buttons, and the
 * broadcast that opens the app. The time of day is steered by swapping the JVM's default time
 * zone, restored after each test, and a hand-built proxy takes the gateway's place when a test
 * needs an unreadable reply.
 */
package com.braranex.mybalance.receiver;

import static com.braranex.mybalance.TestSupport.color;
import static com.braranex.mybalance.TestSupport.idleUntil;
import static com.braranex.mybalance.TestSupport.placeWidget;
import static com.braranex.mybalance.TestSupport.prefs;
import static com.braranex.mybalance.TestSupport.takeSentSms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.braranex.mybalance.R;
import com.braranex.mybalance.TestSupport;
import com.braranex.mybalance.activity.MainActivity;
import com.braranex.mybalance.utility.AlarmAlert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Captured when JUnit builds the test instance, before any setHour, so tearDown can put the
     * JVM-wide default back for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.gateway();
        // Drops any text a previous test left so checks see only this test's.
        takeSentSms();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Sets the default time zone to one where the wall clock now shows the given hour. */
    private static void setHour(int hour) {
        // The offset is the wanted hour minus the current UTC hour, brought into 0..23 and then
        // into -11..+12; for hour 10 at 14:00 UTC it goes -4, then 20, then -4, giving GMT-04:00.
        int offset = ((hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
    }

    private ShadowAlarmManager.ScheduledAlarm dailyAlarm() {
        // Activating twice and still finding exactly one alarm shows the second call adds no
        // other.
        AlarmAlert.getInstance().ActivateNotificationAlarm(app);
        AlarmAlert.getInstance().ActivateNotificationAlarm(app);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    /** Stands where the gateway is: answers the app's CONNECT, then its request with a text page. */
    private static ServerSocket answersWith(String page) throws Exception {
        // Accepts a single connection, agrees to its CONNECT through GatewayStub's helper, then
        // acts as the TLS server on that same socket with the stub's TLS context, which
        // TestSupport made the HTTPS default, so the app's handshake succeeds.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        SSLSocketFactory tls = TestSupport.gateway().tls.getSocketFactory();
        new Thread(() -> {
            try (Socket client = proxy.accept()) {
                GatewayStub.agreeToConnect(client);
                SSLSocket server = (SSLSocket) tls.createSocket(client, null, client.getPort(), false);
                server.setUseClientMode(false);
                // The reply is written without reading the request; Content-Length uses the
                // character count, which equals the byte count only for ASCII pages.
                server.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + page.length()
                        + "\r\n\r\n" + page).getBytes(StandardCharsets.US_ASCII));
                // Draining input keeps the socket open until the app closes its side; the
                // exception that follows is expected and ignored.
                server.getInputStream().transferTo(OutputStream.nullOutputStream());
            } catch (Exception ex) {
                // The app closed the connection.
            }
        }).start();
        return proxy;
    }

    @Test
    public void dailyAlarmRefreshesBilledDateThenAsksForBalanceInDaytimeEvenWhenTheReplyIsUnreadable() throws Exception {
        // At 10:00 the first trigger falls at 12:00, repeating every day.
        setHour(10);
        ShadowAlarmManager.ScheduledAlarm alarm = dailyAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(12, first.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, first.get(Calendar.MINUTE));

        TextView widget = placeWidget();
        // With a stored number the alarm fetches the profile and stores the stub's 01/01/2025
        // billed-through date, texts BAL to 5115 and sets the widget to Please wait....
        prefs().edit().putString("pref_customer_telephone_number", "5550101").commit();
        alarm.operation.send();
        idleUntil(() -> "01/01/2025".equals(prefs().getString("pref_customer_billed_through_date", null)));
        assertEquals("5115 BAL", takeSentSms());
        assertEquals("Please wait...", widget.getText().toString());

        // A proxy returning a plain text page instead of a gateway reply still lets the balance
        // text go out.
        try (ServerSocket down = answersWith("Down for maintenance")) {
            System.setProperty("https.proxyPort", String.valueOf(down.getLocalPort()));
            alarm.operation.send();
            idleUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        } finally {
            // Restored in finally because the proxy port is a process-wide property the other
            // tests rely on.
            System.setProperty("https.proxyPort", String.valueOf(TestSupport.gateway().port()));
        }
        assertEquals("5115 BAL", takeSentSms());
    }

    @Test
    public void dailyAlarmSendsNothingAtNightAndSkipsProfileWithoutNumber() throws Exception {
        // The alarm is taken before setHour(22) and at 22:00 sends nothing; at 8:00, with no
        // stored number, the profile step is skipped, the stored date stays and the text still
        // goes out.
        ShadowAlarmManager.ScheduledAlarm alarm = dailyAlarm();
        setHour(22);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(takeSentSms());

        setHour(8);
        prefs().edit().putString("pref_customer_billed_through_date", "03/08/2024").commit();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5115 BAL", takeSentSms());
        assertEquals("03/08/2024", prefs().getString("pref_customer_billed_through_date", null));
    }

    @Test
    public void widgetShowsStoredMessageAndItsButtonsAskForBalanceOrCall() {
        prefs().edit().putString("pref_sms", "My Balance Remaining 50 Minutes").putString("pref_sms_datetime", "9:00 AM 03/07/2024").commit();
        TextView message = placeWidget();
        assertEquals("My Balance Remaining 50 Minutes", message.getText().toString());
        // A stored 50-minute message shows red; after the balance button it reads Please wait...
        // in light blue, with the message and its time cleared.
        assertEquals(color(R.color.red), message.getCurrentTextColor());
        android.view.View widget = message.getRootView();

        widget.findViewById(R.id.btnWidBalance).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5115 BAL", takeSentSms());
        assertEquals("", prefs().getString("pref_sms", null));
        assertEquals("", prefs().getString("pref_sms_datetime", null));
        assertEquals("Please wait...", message.getText().toString());
        assertEquals(color(R.color.light_blue), message.getCurrentTextColor());

        // Without CALL_PHONE the call button starts nothing; once granted it dials tel:611.
        widget.findViewById(R.id.btnWidCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        widget.findViewById(R.id.btnWidCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:611", call.getDataString());
    }

    @Test
    public void openAppBroadcastStartsMainActivityInNewTask() {
        app.sendBroadcast(new Intent(app, StartAppReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The receiver starts the activity outside any activity, so the intent carries
        // FLAG_ACTIVITY_NEW_TASK, which Android requires there.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
