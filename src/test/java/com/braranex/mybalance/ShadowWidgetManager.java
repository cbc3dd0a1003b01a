package com.braranex.mybalance;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Adds the update by provider that the app uses and Robolectric's shadow lacks. */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

    /**
     * Sends the provider-wide update to every widget id of that provider. With no widget placed,
     * nothing is updated.
     */
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
