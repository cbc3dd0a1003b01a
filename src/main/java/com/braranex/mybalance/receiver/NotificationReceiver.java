/*
 * Runs when the alarm broadcast arrives and asks for a fresh balance. If the internet is up and a
 * telephone number is stored, it requests the customer profile, stores the billed-through date
 * from the reply, and then sends the balance-request SMS. Otherwise it sends the SMS at once. The
 * fields carry the context, preferences and pending result from onReceive to the asynchronous
 * listener, so the listener must run on the same receiver instance.
 */
package com.braranex.mybalance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;

import com.braranex.mybalance.interfaces.IWebRequestListner;
import com.braranex.mybalance.response.CustomerProfile;
import com.braranex.mybalance.utility.Global;
import com.braranex.mybalance.utility.Util;
import com.braranex.mybalance.webrequest.WebRequest;

import static com.braranex.mybalance.utility.Global.APP_NAMESPACE;
import static com.braranex.mybalance.utility.Global.PREF_CUSTOMER_BILLED_THROUGH_DATE;
import static com.braranex.mybalance.utility.Global.PREF_CUSTOMER_TELEPHONE_NUMBER;
import static com.braranex.mybalance.utility.Global.SMS_NUMBER;
import static com.braranex.mybalance.utility.Global.SMS_TEXT;

public class NotificationReceiver
        extends BroadcastReceiver {

    private Context oContext;
    private SharedPreferences oPref;
    /**
     * Set only on the web request path. SetWidget finishes it and clears it, so on the direct path
     * it stays null and nothing is finished.
     */
    private PendingResult oPendingResult;

    @Override
    public void onReceive(Context pContext, Intent intent) {
        try {
            oContext = pContext;
            oPref = oContext.getSharedPreferences(APP_NAMESPACE, Context.MODE_PRIVATE);

            //region Get Customer Profile
            final String sTelephoneNumber = oPref.getString(PREF_CUSTOMER_TELEPHONE_NUMBER, "");

            // An empty stored number skips the request, because the profile lookup is keyed on
            // that number.
            if (Util.IsInternetEnabled(oContext) && !Util.IsNull(sTelephoneNumber)) {
                StringBuilder oRequest = new StringBuilder();
                oRequest.append("<request type=\"" + CustomerProfile.class.getSimpleName() + "\">");
                oRequest.append("<telephoneNumber>" + sTelephoneNumber + "</telephoneNumber>");
                oRequest.append("<includeTelephones>Y</includeTelephones>");
                oRequest.append("</request>");

                // SetWidget is not called here; the listener calls it on both success and failure,
                // so the SMS goes out after the stored date is updated. The broadcast is kept alive
                // until then.
                oPendingResult = goAsync();
                WebRequest.getInstance(oContext).createWebRequest(oRequest, WebRequest.REQUESTTYPE.CustomerProfile, IRequest, false);
            } else {
                SetWidget();
            }
            //endregion

            //region DEBUG LOG
            Util.WriteLog("NOTIFICATION_ALARM_ALERT|AT: " + Util.GetTimeInHours());
            //endregion
        } catch (Exception pEx) {
            Util.LogError(oContext, pEx, "NotificationReceiver");
        }
    }

    //region Send SMS for NOW BALANCE to Widget
    private void SetWidget() {
        try {
            int iCurrentTime = Util.GetTimeInHours();
            // Only hours 8 through 20 pass the strict bounds. A value of 7 or 21 from
            // Util.GetTimeInHours sends no SMS and no widget text, but the pending result is still
            // finished.
            if (iCurrentTime > 7 && iCurrentTime < 21) {
                SmsManager.getDefault().sendTextMessage(SMS_NUMBER, null, SMS_TEXT, null, null);
                // Shows a waiting text on the widget until SmsReceiver broadcasts the reply.
                oContext.sendBroadcast(new Intent(Global.APP_NAMESPACE + ".WidgetTextUpdateReceiver").putExtra("MESSAGE", "Please wait..."));
            }
        } catch (Exception pEx) {
            Util.LogError(oContext, pEx, "SetWidget");
        } finally {
            // Runs in finally, so the broadcast is released even when sending the SMS throws.
            if (oPendingResult != null)
                oPendingResult.finish();
            oPendingResult = null;
        }
    }
    //endregion

    //region Web Request Response
    IWebRequestListner IRequest = new IWebRequestListner() {
        @Override
        public void onSuccess(Object pResult) {
            try {
                if (pResult != null) {
                    CustomerProfile oProfile = (CustomerProfile) pResult;
                    // Walks the profile down to the telephone's billed-through date, parses it,
                    // and stores it shifted with offset 1 by Util.GetAddorSubtractDate.
                    // SmsReceiver later adds this stored value to the balance text.
                    oPref.edit().putString(PREF_CUSTOMER_BILLED_THROUGH_DATE, Util.GetAddorSubtractDate(Util.GetParseDate(oProfile.getBeQuick().getResponse().getCustomer().getTelephones().getTelephone().getBilledThroughDate()), 1)).commit();
                }
            } catch (Exception pEx) {
                Util.LogError(oContext, pEx, "onReceive-onSuccess");
            } finally {
                // Called in finally, so the SMS still goes out when the cast or the walk through
                // the profile throws on a malformed reply.
                SetWidget();
            }
        }

        @Override
        public void onFailure(String pMessage) {
            try {
                SetWidget();
            } catch (Exception pEx) {
                Util.LogError(oContext, pEx, "onReceive-onFailure");
            }
        }
    };
    //endregion
}
