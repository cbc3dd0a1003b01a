package com.braranex.mybalance.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.braranex.mybalance.receiver.NotificationReceiver;

import java.util.Calendar;

/**
 * Singleton that schedules the daily NotificationReceiver alarm once.
 */
public
@SuppressWarnings("unused")
class AlarmAlert {

    //region Variables
    private static AlarmAlert instance = null;

    /**
     * The same request code must be used when creating and looking up the PendingIntent, or the
     * active check never matches.
     */
    private final int NOTIFICATION_ALARM_REQUEST = 0;
    private final long REPEAT_ALARM_EVERY = AlarmManager.INTERVAL_DAY;
    //endregion

    private AlarmAlert() {
    }

    //region Loaded Environment Instance
    public static AlarmAlert getInstance() {
        if (instance == null) {
            // To make thread safe
            synchronized (AlarmAlert.class) {
                if (instance == null) {
                    instance = new AlarmAlert();
                }
            }
        }
        return instance;
    }
    //endregion

    //region Activate the Notification Alarm For Every Day
    public void ActivateNotificationAlarm(Context pContext) {
        try {
            // Skips scheduling when the PendingIntent already exists, so repeated calls do not
            // reset the alarm.
            if (!IsNotificationAlarmActive(pContext)) // If alarm is off, turn it on.
            {
                //region AlarmPending Intent
                PendingIntent pAlarmIntent = PendingIntent.getBroadcast(pContext, NOTIFICATION_ALARM_REQUEST, new Intent(pContext, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);

                Calendar calendar = Calendar.getInstance();
                // Together with AM_PM set to PM below, this gives 12:00 noon today; if noon has
                // passed, the first trigger is in the past and fires soon after.
                calendar.set(Calendar.HOUR, 0);   // 12-hour field; AM_PM picks the half of the day
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.AM_PM, Calendar.PM);

                int currentHour = Util.GetTimeInHours();
                // Repeat the alarm every day at 12 PM.
                alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), REPEAT_ALARM_EVERY, pAlarmIntent);
                //endregion

                //region DEBUG LOG
                Util.WriteLog("NOTIFICATION_ALARM_ACTIVATED|AT: " + currentHour + "|FOR: " + (calendar.getTime().getHours()));
                //endregion
            }
        } catch (Exception pEx) {
            Util.LogError(pContext, pEx, "ActivateNotificationAlarm");
        }
    }
    //endregion

    //region If Notification Alarm Pending Intent is active or Not
    private boolean IsNotificationAlarmActive(Context pContext) {
        boolean IsAlarmRunning = false;
        try {
            // Intent must match the one used in ActivateNotificationAlarm for the lookup to find
            // it.
            Intent intent = new Intent(pContext, NotificationReceiver.class); // FLAG_NO_CREATE returns null when no matching PendingIntent exists
            IsAlarmRunning = (PendingIntent.getBroadcast(pContext, NOTIFICATION_ALARM_REQUEST, intent, PendingIntent.FLAG_NO_CREATE) != null);
        } catch (Exception pEx) {
            Util.LogError(pContext, pEx, "IsNotificationAlarmActive");
        }
        return IsAlarmRunning;
    }
    //endregion
}
