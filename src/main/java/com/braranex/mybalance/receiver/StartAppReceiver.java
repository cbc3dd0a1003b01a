/*
 * Opens the app's own launch activity when this broadcast arrives. It adds FLAG_ACTIVITY_NEW_TASK
 * because a receiver's context has no task to start the activity in.
 */
package com.braranex.mybalance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.braranex.mybalance.utility.Util;

public class StartAppReceiver
        extends BroadcastReceiver {

    @Override
    public void onReceive(Context pContext, Intent intent) {
        try {
            pContext.startActivity(pContext.getPackageManager().getLaunchIntentForPackage(pContext.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception pEx) {
            Util.LogError(pContext, pEx, "StartAppReceiver");
        }
    }
}
