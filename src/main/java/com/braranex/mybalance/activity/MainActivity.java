/*
 * Hosts the app's single screen and picks its first fragment from shared preferences. With no
 * stored customer first name, it hides the toolbar and shows LoginFragment; otherwise it greets
 * the customer in the toolbar subtitle and shows MainFragment. On every resume it checks seven
 * runtime permissions and requests the missing ones under request code 1. Once all are granted and
 * no customer is stored, it asks the login fragment to start an automatic login. If the user
 * denies any of them, the activity finishes and opens the app's system settings page.
 */
package com.braranex.mybalance.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.braranex.mybalance.R;
import com.braranex.mybalance.fragment.LoginFragment;
import com.braranex.mybalance.fragment.MainFragment;
import com.braranex.mybalance.utility.Global;
import com.braranex.mybalance.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity
{
    /**
     * Public so that LoginFragment can set the greeting and show the toolbar after a successful
     * login.
     */
    public Toolbar tbrAction;

    private FrameLayout lytFrame = null;
    /**
     * Opens the same preferences file that LoginFragment writes the customer fields to.
     */
    private SharedPreferences oPref = null;
    /**
     * Set only on the login path. It stays null when a customer is already stored, and then
     * RequestPermissions never starts a login.
     */
    private LoginFragment loginFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyt_main);

        try {
            oPref = getSharedPreferences(Global.APP_NAMESPACE, Context.MODE_PRIVATE);

            tbrAction = (Toolbar) findViewById(R.id.tbrAction);
            lytFrame = (FrameLayout) findViewById(R.id.lytFrame);
            lytFrame.setId(R.id.lytFrame);

            setSupportActionBar(tbrAction);

            // The stored first name alone decides which screen appears. No name means the login
            // screen; a name means the main screen with the greeting.
            String FirstName = oPref.getString(Global.PREF_CUSTOMER_FIRSTNAME, null);


            if (Util.IsNull(FirstName)) {
                tbrAction.setVisibility(View.GONE);
                // A recreated screen keeps the login it restored.
                loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.lytFrame);
                if (loginFragment == null) {
                    loginFragment = new LoginFragment();
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.lytFrame, loginFragment)
                            .commit();
                }
            } else {
                // For a stored name X, the subtitle reads "Hi, X ", with a trailing space.
                tbrAction.setSubtitle("Hi, " + FirstName + " ");
                // On recreation the fragment manager restores MainFragment by itself. Adding
                // another one here would stack a second copy.
                if (savedInstanceState == null) {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.lytFrame, new MainFragment())
                            .commit();
                }
            }
        } catch (Exception ex){
            Util.LogError(this, ex, "onCreate");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // Running this on every resume means that returning from the settings page or a
            // permission dialog re-checks the permissions and can trigger the automatic login.
            RequestPermissions();
        }
        catch (Exception ex)
        {
            Util.LogError(this, ex, "onResume");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            int id = item.getItemId();
            if (id == R.id.action_about)
            {
                ShowAboutDialog();
                return true;
            }
        }
        catch (Exception ex)
        {
            Util.LogError(this, ex, "onOptionsItemSelected");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        try {
            FragmentManager fm = getSupportFragmentManager();
            // A pending back-stack entry is popped first, and the toolbar is made visible again.
            // Back leaves the activity only when the stack is empty.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
                tbrAction.setVisibility(View.VISIBLE);
            } else {
                super.onBackPressed();
            }
        } catch(Exception ex){
            Util.LogError(this, ex, "onBackPressed");
        }
    }

    private void RequestPermissions()
    {
        try
        {
            int Phone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int Call = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            int Sms = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS);
            int Storage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int Location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            int ReadContacts = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            int WriteContacts = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);

            // Missing permissions are collected in the order they were checked. For example, if
            // only SEND_SMS and READ_CONTACTS are denied, the request carries exactly those two,
            // in that order.
            List<String> listPermissionsNeeded = new ArrayList<String>();
            if (Phone != PackageManager.PERMISSION_GRANTED){listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);}
            if(Call != PackageManager.PERMISSION_GRANTED){listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);}
            if(Sms != PackageManager.PERMISSION_GRANTED){listPermissionsNeeded.add(Manifest.permission.SEND_SMS);}
            if(Storage != PackageManager.PERMISSION_GRANTED){listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);}
            if(Location != PackageManager.PERMISSION_GRANTED){listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);}
            if(ReadContacts != PackageManager.PERMISSION_GRANTED){listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);}
            if(WriteContacts != PackageManager.PERMISSION_GRANTED){listPermissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);}

            if (!listPermissionsNeeded.isEmpty()){
                // Request code 1 is the value onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            }
            else{
                // The preference is read again so that a customer stored since onCreate does not
                // trigger a second login.
                if(loginFragment!=null && Util.IsNull(oPref.getString(Global.PREF_CUSTOMER_FIRSTNAME, null)))loginFragment.InitiateLogin();
            }
        }
        catch (Exception ex)
        {
            // Failures here are only printed to the stack trace; they are not passed to
            // Util.LogError.
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 1:
                try {
                    boolean IsAllowed=true;
                    // The loop stops at the first denial. An empty result, as when the request is
                    // interrupted, leaves IsAllowed true and nothing happens.
                    for (int i=0 ; i < permissions.length; i++)
                    {
                        if(grantResults[i]!=PackageManager.PERMISSION_GRANTED)
                        {
                            IsAllowed=false; break;
                        }
                    }

                    if(!IsAllowed)
                    {
                        Toast.makeText(MainActivity.this, "Please ALLOW REQUESTED PERMISSIONS to proceed!", Toast.LENGTH_LONG).show();
                        Intent settingsIntent = new Intent();
                        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        // The flags open the settings page as a separate task that stays out of
                        // the recent-apps list. The activity finishes first, so when the app is
                        // opened again onResume checks the permissions once more.
                        finish();
                        startActivity(settingsIntent);
                    }

                }catch (Exception e){
                    // Any failure while handling the result only shows this toast.
                    Toast.makeText(MainActivity.this, "Please check if all PERMISSIONS are granted to app in SETTINGS!", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void ShowAboutDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // The layout is inflated without a parent; the dialog supplies its own container.
            View v = this.getLayoutInflater().inflate(R.layout.view_about, null);
            dialog.setView(v);
            // Cancelable, so Back dismisses the dialog.
            dialog.setCancelable(true);
            dialog.create().show();
        }
        catch (Exception ex) {
            Util.LogError(this, ex, "ShowAboutDialog");
        }
    }
}
