/*
 * Tests the main screen of a stored, activated customer: the support contact it adds, the balance
 * button that texts a balance request, the call button, and how an incoming balance reply is
 * rewritten, stored and shown both on screen and in the home-screen widget. Incoming texts are
 * built here as raw PDUs and delivered as the SMS_RECEIVED broadcast.
 */
package com.braranex.mybalance.fragment;

import static com.braranex.mybalance.TestSupport.color;
import static com.braranex.mybalance.TestSupport.placeWidget;
import static com.braranex.mybalance.TestSupport.prefs;
import static com.braranex.mybalance.TestSupport.takeSentSms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.braranex.mybalance.R;
import com.braranex.mybalance.TestSupport;
import com.braranex.mybalance.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.gateway();
        // Clears any sent text left over so each check sees only this test's texts.
        takeSentSms();
        // These two preferences make the activity open MainFragment instead of the login screen.
        prefs().edit().putString("pref_customer_firstname", "ANA").putString("pref_app_activated", "SUCCESS").commit();
    }

    private static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A GSM SMS-DELIVER PDU from the given number, its text in UCS-2. */
    private static byte[] pdu(String sender, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(4);
        // The address length byte counts digits, not the packed bytes that follow.
        out.write(sender.length());
        out.write(0x81);
        // Digits are packed two per byte with the later digit in the high nibble, and an odd count
        // is padded with 0xF; for example 5115 becomes 0x15 0x51 and 551 becomes 0x55 0xF1. Only
        // decimal digits pack correctly.
        for (int i = 0; i < sender.length(); i += 2) {
            int high = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF;
            out.write((high << 4) | (sender.charAt(i) - '0'));
        }
        out.write(0);
        out.write(8);
        out.writeBytes(new byte[]{0x42, 0x30, 0x21, 0x11, 0, 0, 0});
        // UTF-16BE gives the UCS-2 body; the length byte counts body bytes, so a text longer than
        // 127 characters does not fit in it.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.writeBytes(body);
        return out.toByteArray();
    }

    /**
     * Each part becomes its own PDU in one broadcast's pdus array, as a multipart text arrives;
     * idling the main looper lets the receiver run before the test checks.
     */
    private static void receiveSms(String sender, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(sender, parts[i]);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void supportContactIsAddedInOneBatchAndNotAgainOnceItExists() {
        ActivityController<MainActivity> main = startMain();
        // The first start inserts the support contact as one batch of five operations carrying its
        // name and three numbers.
        List<ContentProviderOperation> batch = shadowOf(main.get().getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        assertEquals(5, batch.size());
        String inserted = batch.toString();
        for (String expected : new String[]{"Recert Call", "555-010-0001", "555-010-0002", "555-010-0003"}) {
            assertTrue(expected, inserted.contains(expected));
        }

        batch.clear();
        // A cursor with one row on the contacts data URI makes the app's lookup find the contact,
        // so the following resume must add no operations.
        RoboCursor existing = new RoboCursor();
        existing.setColumnNames(Collections.singletonList(ContactsContract.Data._ID));
        existing.setResults(new Object[][]{{"7"}});
        shadowOf(main.get().getContentResolver()).setCursor(ContactsContract.Data.CONTENT_URI, existing);
        main.pause().resume();
        assertTrue(batch.isEmpty());
    }

    @Test
    public void balanceButtonTextsBalClearsTheMessageAndTellsTheWidgetToWait() {
        prefs().edit().putString("pref_sms", "My Balance Remaining 300 Minutes").putString("pref_sms_datetime", "9:00 AM 03/07/2024").commit();
        TextView widget = placeWidget();
        assertEquals("My Balance Remaining 300 Minutes", widget.getText().toString());
        MainActivity activity = startMain().get();
        View message = activity.findViewById(R.id.lytMessage);
        assertEquals(View.VISIBLE, message.getVisibility());

        // The press texts BAL to 5115, clears the stored message and its time, hides the message
        // panel, shows a progress dialog and sets the widget to Please wait...; the idle lets the
        // widget update run.
        activity.findViewById(R.id.btnBalance).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5115 BAL", takeSentSms());
        assertEquals("", prefs().getString("pref_sms", null));
        assertEquals("", prefs().getString("pref_sms_datetime", null));
        assertEquals(View.GONE, message.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Please wait...", widget.getText().toString());
    }

    @Test
    public void callButtonCallsSupport() {
        MainActivity activity = startMain().get();
        activity.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:611", call.getDataString());
    }

    @Test
    public void balanceReplyIsRewrittenStoredAndShownOtherSendersIgnored() {
        prefs().edit().putString("pref_customer_billed_through_date", "03/08/2024").commit();
        TextView widget = placeWidget();
        MainActivity activity = startMain().get();

        // A text from another sender is ignored and stores nothing.
        receiveSms("5551", "Max Airtime Remaining 500 Minutes 900 MBs");
        assertEquals("", prefs().getString("pref_sms", ""));

        // The two parts are joined, Max Airtime becomes My Balance, and the stored billed-through
        // date is appended after a Minutes Reload On line; 50 minutes shows red on screen and in
        // the widget.
        receiveSms("5115", "Max Airtime Remaining 50 Minutes ", "900 MBs");
        String expected = "My Balance Remaining 50 Minutes 900 MBs\nMinutes Reload On\n03/08/2024";
        assertEquals(expected, prefs().getString("pref_sms", null));
        // The receive time is stored as hour:minute AM/PM then MM/dd/yyyy, as in 9:00 AM
        // 03/07/2024.
        assertTrue(prefs().getString("pref_sms_datetime", "").matches("\\d{1,2}:\\d\\d [AP]M \\d\\d/\\d\\d/\\d{4}"));
        TextView shown = (TextView) activity.findViewById(R.id.tvMessage);
        assertEquals(expected, shown.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lytMessage).getVisibility());
        assertEquals(color(R.color.red), shown.getCurrentTextColor());
        assertEquals(expected, widget.getText().toString());
        assertEquals(color(R.color.red), widget.getCurrentTextColor());

        // Without a billed-through date nothing is appended, and 500 minutes shows light blue in
        // both places.
        prefs().edit().remove("pref_customer_billed_through_date").commit();
        receiveSms("5115", "Max Airtime Remaining 500 Minutes 900 MBs");
        assertEquals("My Balance Remaining 500 Minutes 900 MBs", shown.getText().toString());
        assertEquals(color(R.color.light_blue), shown.getCurrentTextColor());
        assertEquals(color(R.color.light_blue), widget.getCurrentTextColor());
    }
}
