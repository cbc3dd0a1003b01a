/*
 * Robolectric tests of Util and ProgressWindow cover four behaviours: error logging to a log file
 * and handing crashes on to the earlier default handler, showing the progress dialog on a new
 * activity after the old one is destroyed, the low-balance threshold read from a balance message,
 * and shifting a parsed date by one day.
 */
package com.braranex.mybalance.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;

import com.braranex.mybalance.TestSupport;
import com.braranex.mybalance.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void errorsAndUncaughtExceptionsAreAppendedToTheLogFileThenCrashTheApp() throws Exception {
        TestSupport.gateway();
        List<Throwable> platform = new ArrayList<>();
        // Set before app.onCreate, so this list plays the platform's crash handler; the assertion
        // below expects the app's handler to pass exactly the one crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> platform.add(ex));
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        Util.LogError(app, new IllegalArgumentException("bad number"), "Login");
        IllegalStateException crash = new IllegalStateException("crashed");
        // Invokes the current default handler directly instead of throwing, so the test thread
        // survives to read the log.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(Collections.singletonList(crash), platform);

        File log = new File(Environment.getExternalStorageDirectory(), "Android/data/com.braranex.mybalance/Log.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The entry written by LogError names the calling class and method, here this test.
        assertTrue(text, text.contains("[C] UtilTest\n[M] errorsAndUncaughtExceptionsAreAppendedToTheLogFileThenCrashTheApp"));
        assertTrue(text, text.contains("[E] bad number\nLogin"));
        assertTrue(text, text.contains("[E] crashed\nuncaughtException-I"));
        // Both entries must be present in write order, so the file is appended to rather than
        // rewritten.
        assertTrue(text, text.indexOf("bad number") < text.indexOf("crashed"));
    }

    @Test
    public void progressWindowShowsOnTheNewScreenAfterTheOldOneIsGone() {
        ActivityController<MainActivity> old = Robolectric.buildActivity(MainActivity.class).setup();
        ProgressWindow.getInstance().showWindow(old.get(), false);
        Dialog oldSpinner = ShadowDialog.getLatestDialog();
        // Destroying the old screen means the next showWindow must build a new dialog for the new
        // activity.
        old.pause().stop().destroy();

        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProgressWindow.getInstance().showWindow(screen, false);
        assertNotSame(oldSpinner, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ProgressWindow.getInstance().hideWindow(screen);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void balanceIsLowWhenMinutesOrMegabytesAreUnder101() {
        Context app = RuntimeEnvironment.getApplication();
        // 100 minutes is under 101, so 500 MBs does not matter.
        assertTrue(Util.IsBalanceLow(app, "My Balance Remaining 100 Minutes\n500 MBs"));
        assertTrue(Util.IsBalanceLow(app, "My Balance Remaining 101 Minutes 100 MBs"));
        assertFalse(Util.IsBalanceLow(app, "My Balance Remaining 101 Minutes 101 MBs"));
        // Only the "My Balance Remaining" message counts; other wording is never low, however
        // small its numbers.
        assertFalse(Util.IsBalanceLow(app, "Max Airtime Remaining 5 Minutes 5 MBs"));
        assertFalse(Util.IsBalanceLow(app, "Please wait..."));
    }

    @Test
    public void billedThroughDateMovesOneDayAcrossMonthAndYearEnds() {
        // Input is year-month-day and output is month/day/year: 2024-01-31 plus one day gives
        // 02/01/2024.
        assertEquals("02/01/2024", Util.GetAddorSubtractDate(Util.GetParseDate("2024-01-31"), 1));
        assertEquals("01/01/2025", Util.GetAddorSubtractDate(Util.GetParseDate("2024-12-31"), 1));
    }
}
