package com.lanlera.easyapplocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The way in from the phone dialer while the icon is hidden (HideAppIconActivity): an outgoing
 * call to #000 is cancelled, and the app's own lock opens.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {
    private static final String OPEN_CODE = "#000";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (OPEN_CODE.equals(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER))) {
            setResultData(null);
            context.startActivity(new Intent(context, MyLockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
