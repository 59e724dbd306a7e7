package com.lanlera.easyapplocker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.api.AppPrefs;

/**
 * Home-screen switch of the lock: shows whether locking is on; a tap turns it off behind the app's
 * own lock, or on again (command 6), as the status notification does.
 */
public class QuickSwitchWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        update(context);
    }

    public static void update(Context context) {
        boolean on = AppPrefs.getInstance(context).isLockEnabled();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_switch_widget);
        views.setImageViewResource(R.id.widgetIcon, on ? R.drawable.ic_lock : R.drawable.ic_lock_off);
        views.setTextViewText(R.id.widgetText, context.getString(on ? R.string.lock_on : R.string.lock_off));
        PendingIntent pi;
        if (on) {
            Intent intent = new Intent(context, MyLockActivity.class).putExtra("fromNotify", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pi = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getService(context, 1, MainService.commandIntent(context, 6), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        views.setOnClickPendingIntent(R.id.widgetIcon, pi);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, QuickSwitchWidget.class)), views);
    }
}
