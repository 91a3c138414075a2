/*
 * Schedules the repeating poll alarm through NotificationEventReceiver.setupAlarm on every
 * broadcast it receives, whatever the action.
 */
package com.selsavel.ess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationEventReceiver.setupAlarm(context);
    }
}
