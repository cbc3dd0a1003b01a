/*
 * Drives MainActivity under Robolectric and checks which screen it opens from the stored
 * preferences, how it asks for permissions and reacts to a denial, the about menu item and the
 * back button. Each test makes sure the stub gateway runs, then builds a fresh activity, either
 * bare or with a stored customer.
 */
package com.braranex.mybalance.activity;

import static com.braranex.mybalance.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.braranex.mybalance.R;
import com.braranex.mybalance.TestSupport;
import com.braranex.mybalance.fragment.LoginFragment;
import com.braranex.mybalance.fragment.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, so gateway calls made while the screens come up
        // reach GatewayStub through the proxy setting.
        TestSupport.gateway();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so the permission
     * request made on resume has already happened when this returns.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity startAsCustomer() {
        // A stored first name plus the SUCCESS activation flag makes the activity open
        // MainFragment and greet the customer; commit() writes them before start() reads them.
        prefs().edit().putString("pref_customer_firstname", "ANA").putString("pref_app_activated", "SUCCESS").commit();
        return start();
    }

    @Test
    public void startShowsLoginWithoutCustomerOnceAfterRecreationAndGreetsStoredCustomer() {
        // Recreating after setup checks that the restored activity still holds exactly one
        // LoginFragment view in the frame, not a second one stacked on the restored one.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().recreate();
        MainActivity login = controller.get();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.lytFrame) instanceof LoginFragment);
        assertEquals(1, ((ViewGroup) login.findViewById(R.id.lytFrame)).getChildCount());
        assertEquals(View.GONE, login.tbrAction.getVisibility());

        MainActivity main = startAsCustomer();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.lytFrame) instanceof MainFragment);
        assertEquals(View.VISIBLE, main.tbrAction.getVisibility());
        // The greeting keeps its trailing space, so the comparison is on the exact string.
        assertEquals("Hi, ANA ", main.tbrAction.getSubtitle().toString());
    }

    @Test
    public void resumeAsksForSevenPermissionsAndDenialOpensAppSettings() {
        MainActivity activity = start();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(7, asked.length);
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_CONTACTS));

        // A fresh int array is all zeros, which equals PERMISSION_GRANTED, so only the third
        // permission counts as denied; that single denial is enough to toast, open the app's
        // settings page and finish.
        int[] results = new int[asked.length];
        results[2] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(1, asked, results);
        assertEquals("Please ALLOW REQUESTED PERMISSIONS to proceed!", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.braranex.mybalance", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionsAreNotAskedAgainAndAllGrantedKeepsTheActivity() {
        TestSupport.grantAll();
        MainActivity activity = startAsCustomer();
        // With every permission already granted, resume makes no request, so the shadow has none
        // recorded.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aboutMenuItemShowsAboutDialog() {
        MainActivity activity = startAsCustomer();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(about);
        assertTrue(about.isShowing());
    }

    @Test
    public void backPopsTheBackStackThenLeaves() {
        MainActivity activity = startAsCustomer();
        // Pushes an empty fragment onto the back stack so the first back press has an entry to pop
        // and returns to MainFragment; the second press, with the stack empty, finishes the
        // activity.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.lytFrame, new Fragment()).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();

        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.lytFrame) instanceof MainFragment);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
