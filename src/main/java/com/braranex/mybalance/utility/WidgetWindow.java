/*
 * Home-screen widget provider that, on each update, wires the widget's two buttons to broadcasts
 * handled by WidgetReceiver, with IsCall true for the call button and false for the balance
 * button. It clears the message view and then broadcasts the saved SMS preference so a receiver
 * can refill that text. Each stage logs its own failure and does not throw.
 */
package com.braranex.mybalance.utility;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.braranex.mybalance.R;
import com.braranex.mybalance.receiver.WidgetReceiver;

public class WidgetWindow extends AppWidgetProvider {

    private SharedPreferences oPref;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        try {
            // Request codes 0 and 1 keep the two PendingIntents distinct. Extras do not make
            // intents differ, so with a shared code FLAG_UPDATE_CURRENT would merge them and
            // overwrite the first IsCall value.
            PendingIntent pendingIntentCall = PendingIntent.getBroadcast(context, 0, new Intent(context, WidgetReceiver.class).putExtra("IsCall", true), PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingIntentBalance = PendingIntent.getBroadcast(context, 1, new Intent(context, WidgetReceiver.class).putExtra("IsCall", false), PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget);
            remoteViews.setOnClickPendingIntent(R.id.btnWidCall, pendingIntentCall);
            remoteViews.setOnClickPendingIntent(R.id.btnWidBalance, pendingIntentBalance);
            remoteViews.setTextViewText(R.id.tvWidMessage, "");
            ComponentName myWidget = new ComponentName(context, WidgetWindow.class);

            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Updating by component refreshes every instance of this provider, not just the ids
            // passed in.
            manager.updateAppWidget(myWidget, remoteViews);

            try {
                oPref = context.getSharedPreferences(Global.APP_NAMESPACE, Context.MODE_PRIVATE);

                if (oPref != null) {
                    context.sendBroadcast(new Intent(Global.APP_NAMESPACE + ".WidgetTextUpdateReceiver").putExtra("MESSAGE", oPref.getString(Global.PREF_SMS, "")));
                }
            } catch (Exception ex) {
                Util.LogError(context, ex, "WidgetWindow-onUpdate-I");
            }
        } catch (Exception ex) {
            Util.LogError(context, ex, "WidgetWindow-onUpdate");
        }
    }

}
