/*
 * Receives the app's widget-text broadcast and redraws the widget message. The text is red when
 * Util.IsBalanceLow judges it low and light blue otherwise. SmsReceiver, WidgetReceiver and
 * NotificationReceiver all send this broadcast with a MESSAGE extra.
 */
package com.braranex.mybalance.receiver;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.braranex.mybalance.R;
import com.braranex.mybalance.utility.Global;
import com.braranex.mybalance.utility.Util;
import com.braranex.mybalance.utility.WidgetWindow;

public class WidgetTextUpdateReceiver
        extends BroadcastReceiver {

    private SharedPreferences oPref;

    @Override
    public void onReceive(Context pContext, Intent intent) {
        try {
            // Other actions are ignored, and the action name is compared ignoring case.
            if (intent.getAction().equalsIgnoreCase(Global.APP_NAMESPACE + ".WidgetTextUpdateReceiver")) {
                Bundle oBundle = intent.getExtras();
                if (oBundle != null) {
                    // A missing MESSAGE extra becomes an empty string, which blanks the widget
                    // text.
                    String sMessage = oBundle.getString("MESSAGE", "");

                    RemoteViews oRemoteViews = new RemoteViews(pContext.getPackageName(), R.layout.view_widget);

                    if (Util.IsBalanceLow(pContext, sMessage)) {
                        oRemoteViews.setTextColor(R.id.tvWidMessage, pContext.getResources().getColor(R.color.red));
                    } else {
                        oRemoteViews.setTextColor(R.id.tvWidMessage, pContext.getResources().getColor(R.color.light_blue));
                    }

                    oRemoteViews.setTextViewText(R.id.tvWidMessage, sMessage);

                    ComponentName oWidget = new ComponentName(pContext, WidgetWindow.class);
                    AppWidgetManager oAppWidgetManager = AppWidgetManager.getInstance(pContext);
                    // Updating by component name applies these views to every placed instance of
                    // the WidgetWindow widget.
                    oAppWidgetManager.updateAppWidget(oWidget, oRemoteViews);
                }
            }
        } catch (Exception pEx) {
            Util.LogError(pContext, pEx, "WidgetTextUpdateReceiver");
        }
    }
}
