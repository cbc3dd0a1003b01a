/*
 * Picks up incoming SMS, keeps only replies from SMS_NUMBER, and reshapes the balance reply for
 * display. A reply that starts with the airtime prefix is relabelled, given the stored reload
 * date, and saved with the time it arrived. The text then goes to the main screen, if it is
 * loaded, and to the widget through WidgetTextUpdateReceiver.
 */
package com.braranex.mybalance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.braranex.mybalance.BaseApplication;
import com.braranex.mybalance.fragment.MainFragment;
import com.braranex.mybalance.utility.Global;
import com.braranex.mybalance.utility.Util;

import static com.braranex.mybalance.utility.Global.APP_NAMESPACE;
import static com.braranex.mybalance.utility.Global.PREF_CUSTOMER_BILLED_THROUGH_DATE;
import static com.braranex.mybalance.utility.Global.PREF_SMS;
import static com.braranex.mybalance.utility.Global.PREF_SMS_DATETIME;
import static com.braranex.mybalance.utility.Global.SMS_NUMBER;

public class SmsReceiver
        extends BroadcastReceiver {

    private SharedPreferences oPref;

    @Override
    public void onReceive(Context pContext, Intent intent) {
        try {
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle oBundle = intent.getExtras();
                if (oBundle != null) {
                    StringBuilder sMessage = new StringBuilder();
                    String sPhoneNumber = "";
                    SmsMessage oCurrentMessage;
                    // Joins the bodies of all PDUs, so a reply split over several parts is read as
                    // one text. The sender is taken from the last part.
                    for (int i = 0, pduSize = ((Object[]) oBundle.get("pdus")).length; i < pduSize; i++) {
                        oCurrentMessage = SmsMessage.createFromPdu((byte[]) ((Object[]) oBundle.get("pdus"))[i]);
                        sPhoneNumber = oCurrentMessage.getDisplayOriginatingAddress();
                        sMessage.append(oCurrentMessage.getDisplayMessageBody());
                    }

                    // The sender string must equal SMS_NUMBER ignoring case, so any other
                    // formatting of the same number fails this test.
                    if (sPhoneNumber.equalsIgnoreCase(SMS_NUMBER) && !Util.IsNull(sMessage.toString())) {
                        String sMsg = sMessage.toString().trim();
                        try {
                            if (sMsg.startsWith("Max Airtime Remaining")) {
                                oPref = pContext.getSharedPreferences(APP_NAMESPACE, Context.MODE_PRIVATE);
                                String date = oPref.getString(PREF_CUSTOMER_BILLED_THROUGH_DATE, "");
                                // For example, "Max Airtime Remaining 50" becomes "My Balance
                                // Remaining 50". When a date is stored, a line break, "Minutes
                                // Reload On", another break and the date follow; when none is
                                // stored, nothing is added.
                                sMsg = sMsg.replace("Max Airtime Remaining", "My Balance Remaining");
                                sMsg += (Util.IsNull(date)) ? "" : "\nMinutes Reload On\n" + date;
                                // The text and its time are written in one commit, so the main
                                // screen reads a matching pair.
                                oPref.edit().putString(PREF_SMS_DATETIME, Util.GetTime() + " " + Util.GetDate()).putString(PREF_SMS, sMsg).commit();
                            }
                        } catch (Exception pEx) {
                            Util.LogError(pContext, pEx, "SmsReceiver-I");
                        } finally {
                            // If MainFragment is loaded.
                            MainFragment oMainFragment = ((BaseApplication) pContext.getApplicationContext()).oMainFragment;
                            if (oMainFragment != null)
                                oMainFragment.LoadSms(true);

                            // Set SMS on Widget
                            pContext.sendBroadcast(new Intent(Global.APP_NAMESPACE + ".WidgetTextUpdateReceiver").putExtra("MESSAGE", sMsg));
                        }
                    }
                }
            }
        } catch (Exception pEx) {
            Util.LogError(pContext, pEx, "SmsReceiver");
        }
    }
}
