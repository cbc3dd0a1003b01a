/*
 * Handles taps from the widget. With the IsCall extra set it dials CALL_NUMBER; otherwise it
 * requests the balance by SMS. The SMS path shows a waiting text on the widget and clears the
 * saved reply and its time, so the next reply SmsReceiver stores is the only balance kept.
 */
package com.braranex.mybalance.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;

import com.braranex.mybalance.utility.Global;
import com.braranex.mybalance.utility.Util;

import static com.braranex.mybalance.utility.Global.APP_NAMESPACE;
import static com.braranex.mybalance.utility.Global.CALL_NUMBER;
import static com.braranex.mybalance.utility.Global.PREF_SMS;
import static com.braranex.mybalance.utility.Global.PREF_SMS_DATETIME;
import static com.braranex.mybalance.utility.Global.SMS_NUMBER;
import static com.braranex.mybalance.utility.Global.SMS_TEXT;

public class WidgetReceiver
        extends BroadcastReceiver {

    private SharedPreferences oPref;

    @Override
    public void onReceive(Context pContext, Intent intent) {
        try {
            // The intent must carry extras. A missing IsCall key reads as false and takes the SMS
            // path.
            boolean IsCall = intent.getExtras().getBoolean("IsCall");
            if (IsCall) {
                // Without the CALL_PHONE permission granted, nothing happens and no dialer is
                // opened instead.
                if (ActivityCompat.checkSelfPermission(pContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Intent iCall = new Intent(Intent.ACTION_CALL);
                    // Uri.encode escapes characters such as # that would otherwise cut the tel:
                    // URI short.
                    iCall.setData(Uri.parse("tel:" + Uri.encode(CALL_NUMBER)));
                    iCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pContext.startActivity(iCall);
                }
            } else {
                // Send SMS
                SmsManager.getDefault().sendTextMessage(SMS_NUMBER, null, SMS_TEXT, null, null);

                // Set SMS on Widget
                pContext.sendBroadcast(new Intent(Global.APP_NAMESPACE + ".WidgetTextUpdateReceiver").putExtra("MESSAGE", "Please wait..."));

                oPref = pContext.getSharedPreferences(APP_NAMESPACE, Context.MODE_PRIVATE);
                oPref.edit().putString(PREF_SMS_DATETIME, "").putString(PREF_SMS, "").commit();
            }
        } catch (Exception pEx) {
            Util.LogError(pContext, pEx, "WidgetReceiver");
        }
    }
}
