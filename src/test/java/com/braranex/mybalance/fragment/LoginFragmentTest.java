/*
 * Exercises the login screen against the stub gateway: automatic login from the SIM's line number
 * or serial, manual login by a typed number behind the terms of service, the errors a login can
 * end in, and the activation note sent afterwards. A login counts as done when MainFragment shows
 * and the SUCCESS activation flag is stored; gateway replies arrive on the main looper, so tests
 * poll with idleUntil. The stub's customer data decides the outcomes, for example 5550100 is ANA
 * with account 1001 and 5550101 is BEN.
 */
package com.braranex.mybalance.fragment;

import static com.braranex.mybalance.TestSupport.idleUntil;
import static com.braranex.mybalance.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.braranex.mybalance.R;
import com.braranex.mybalance.TestSupport;
import com.braranex.mybalance.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /**
     * The shared stub; the tests read its notes list as the activation notes it received, written
     * account|text, newest last.
     */
    private GatewayStub gateway;

    @Before
    public void setUp() throws Exception {
        gateway = TestSupport.gateway();
    }

    /** Launches as a user does; with line1 or serial given, all permissions are granted first. */
    private static ActivityController<MainActivity> launch(String line1, String serial) {
        // Only create() runs here, so permissions, line number and SIM serial are set before start
        // and resume run; with both arguments null nothing is granted and the number has to be
        // typed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        if (line1 != null || serial != null) {
            TestSupport.grantAll();
            TelephonyManager telephony = controller.get().getSystemService(TelephonyManager.class);
            shadowOf(telephony).setLine1Number(line1);
            shadowOf(telephony).setSimSerialNumber(serial);
        }
        return controller.start().resume().visible();
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.lytFrame);
    }

    private static void type(MainActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.txtPhone)).setText(number);
    }

    private static void pressLogin(MainActivity activity) {
        activity.findViewById(R.id.btnLogin).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private static TOSFragment terms(MainActivity activity) {
        return (TOSFragment) activity.getSupportFragmentManager().findFragmentByTag("TOSFragment");
    }

    private static void awaitLoggedIn(MainActivity activity) throws InterruptedException {
        // Waits for both the screen and the stored flag; idleUntil gives up after ten seconds and
        // fails the test.
        idleUntil(() -> screen(activity) instanceof MainFragment && "SUCCESS".equals(prefs().getString("pref_app_activated", "")));
    }

    @Test
    public void autoLoginWithLineNumberStoresProfileShowsMainScreenAndSetsAlarm() throws Exception {
        // The line number 15550100 logs in as ANA: the preferences get 5550100, the billed-through
        // date and account 1001, the toolbar greets her, an alarm is scheduled and the stub
        // receives the activation note.
        MainActivity activity = launch("15550100", null).get();
        awaitLoggedIn(activity);
        assertEquals("ANA", prefs().getString("pref_customer_firstname", null));
        assertEquals("5550100", prefs().getString("pref_customer_telephone_number", null));
        assertEquals("03/08/2024", prefs().getString("pref_customer_billed_through_date", null));
        assertEquals("1001", prefs().getString("pref_account_number", null));
        assertEquals("Hi, ANA ", activity.tbrAction.getSubtitle().toString());
        assertEquals(View.VISIBLE, activity.tbrAction.getVisibility());
        assertNotNull(shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertTrue(gateway.notes.contains("1001|88 - My Balance App Activated"));
    }

    @Test
    public void autoLoginFallsBackToSimSerialWhenLineNumberIsUnknownOrMissing() throws Exception {
        // An unknown line number falls back to the serial, giving BEN; after clearing the
        // preferences so the next launch starts logged out, a missing line number uses the serial
        // too, giving CLEO.
        MainActivity unknownLine = launch("15559999", "89014103211118510721").get();
        awaitLoggedIn(unknownLine);
        assertEquals("BEN", prefs().getString("pref_customer_firstname", null));
        assertEquals("01/01/2025", prefs().getString("pref_customer_billed_through_date", null));

        prefs().edit().clear().commit();
        MainActivity noLine = launch(null, "89014103211118510722").get();
        awaitLoggedIn(noLine);
        assertEquals("CLEO", prefs().getString("pref_customer_firstname", null));
        assertEquals("02/29/2024", prefs().getString("pref_customer_billed_through_date", null));
    }

    @Test
    public void autoLoginWithNeitherKnownNumberNorSerialAsksForThePhoneNumber() throws Exception {
        // With no line number and an empty serial there is nothing to look up, so the
        // unable-to-register toast comes at once, without a gateway round trip, and the phone
        // field takes focus.
        MainActivity nothing = launch(null, "").get();
        assertEquals(nothing.getString(R.string.unable_to_register), ShadowToast.getTextOfLatestToast());
        assertTrue(nothing.findViewById(R.id.txtPhone).hasFocus());

        // The previous toast is kept so the wait can tell by identity when a new one appears; an
        // unknown number and serial both miss at the gateway and end in the same toast, leaving
        // the login screen with no customer stored.
        Object before = ShadowToast.getLatestToast();
        MainActivity unknown = launch("5559999", "00000000000000000000").get();
        idleUntil(() -> ShadowToast.getLatestToast() != before);
        assertEquals(unknown.getString(R.string.unable_to_register), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(unknown) instanceof LoginFragment);
        assertNull(prefs().getString("pref_customer_firstname", null));
    }

    @Test
    public void manualLoginAsksForTermsOnceThenLogsInEvenAfterTheScreenTurns() throws Exception {
        ActivityController<MainActivity> screen = launch(null, null);
        MainActivity activity = screen.get();
        View login = activity.findViewById(R.id.btnLogin);
        assertFalse(login.isEnabled());
        type(activity, "5550100");
        assertTrue(login.isEnabled());

        // With no stored TOS answer the first press opens the terms; the privacy link opens a
        // viewer, and disagreeing removes the terms, shows the disagree alert and stores nothing.
        pressLogin(activity);
        terms(activity).getView().findViewById(R.id.tvPrivacyPolicy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        terms(activity).getView().findViewById(R.id.btnDisagree).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(terms(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvTOS_disAgreeAlert).getVisibility());
        assertNull(prefs().getString("TOS", null));

        pressLogin(activity);
        // The second press reopens the terms and the screen is then recreated; the restored terms
        // fragment, found again by its tag, still completes the login when agreed, storing AGREE
        // and hiding the alert.
        activity = screen.recreate().get();
        terms(activity).getView().findViewById(R.id.btnAgree).performClick();
        assertEquals("AGREE", prefs().getString("TOS", null));
        assertEquals(View.GONE, activity.findViewById(R.id.tvTOS_disAgreeAlert).getVisibility());
        awaitLoggedIn(activity);
        assertEquals("ANA", prefs().getString("pref_customer_firstname", null));
    }

    @Test
    public void termsAgreedInAReopenedOrSecondAppLogInFromThatScreen() throws Exception {
        // The first screen disagrees and is destroyed, the second opens the terms and is left
        // open, and the third agrees on its own terms, so the login uses the number typed there,
        // 5550101 for BEN.
        ActivityController<MainActivity> first = launch(null, null);
        type(first.get(), "5550100");
        pressLogin(first.get());
        terms(first.get()).getView().findViewById(R.id.btnDisagree).performClick();
        first.pause().stop().destroy();

        MainActivity open = launch(null, null).get();
        type(open, "5550100");
        pressLogin(open);
        MainActivity again = launch(null, null).get();
        type(again, "5550101");
        pressLogin(again);
        terms(again).getView().findViewById(R.id.btnAgree).performClick();
        awaitLoggedIn(again);
        assertEquals("BEN", prefs().getString("pref_customer_firstname", null));
    }

    @Test
    public void agreedTermsLogInAtOnceAndShowGatewayErrorMissingNetworkOrSilence() throws Exception {
        // A stored AGREE skips the terms, so the press goes straight to the gateway, whose error
        // text for an unknown number is toasted while the login screen stays.
        prefs().edit().putString("TOS", "AGREE").commit();
        MainActivity activity = launch(null, null).get();
        type(activity, "5559999");
        pressLogin(activity);
        assertNull(terms(activity));
        idleUntil(() -> "No customer found for telephone number 5559999".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen(activity) instanceof LoginFragment);

        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the press ends in the no-internet toast; the saved network info
        // is put back afterwards.
        shadowOf(network).setActiveNetworkInfo(null);
        pressLogin(activity);
        assertEquals(activity.getString(R.string.text_no_internet), ShadowToast.getTextOfLatestToast());

        shadowOf(network).setActiveNetworkInfo(connected);
        // A listening socket that never accepts takes the proxy's place, so the connection opens
        // but nothing answers; the app then shows the retry toast and finishes, which must happen
        // within idleUntil's ten seconds.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            pressLogin(activity);
            idleUntil(activity::isFinishing);
        } finally {
            // The proxy port is a JVM-wide property, so it is restored in finally even when the
            // wait fails, or later tests would miss the stub.
            System.setProperty("https.proxyPort", String.valueOf(gateway.port()));
        }
        assertEquals("Please try after sometime!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activationNoteIsSentUntilTheGatewayAcceptsIt() throws Exception {
        // A stored customer without the activation flag makes the launch send the activation note
        // by itself; for the unknown account 9999 the gateway's error is toasted and the flag
        // stays empty.
        prefs().edit().putString("pref_customer_firstname", "ANA").putString("pref_account_number", "9999").commit();
        MainActivity unknown = launch(null, null).get();
        idleUntil(() -> "No customer found for account 9999".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", prefs().getString("pref_app_activated", ""));

        prefs().edit().putString("pref_account_number", "1002").commit();
        ActivityController<MainActivity> known = launch(null, null);
        idleUntil(() -> "SUCCESS".equals(prefs().getString("pref_app_activated", "")));
        // Once account 1002 is accepted, a pause and resume must send no further note; the sleep
        // and idle give any such send time to reach the stub before the count is compared.
        int sent = gateway.notes.size();
        known.pause().resume();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(sent, gateway.notes.size());
        assertEquals("1002|88 - My Balance App Activated", gateway.notes.get(sent - 1));
    }
}
