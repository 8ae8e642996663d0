/*
 * On device boot, launches MainActivity only when the autoStart setting, saved through Flutter's
 * shared_preferences file with its "flutter." key prefix, is true.
 */
package com.alteto.disploy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Any other broadcast action is ignored.
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            // A missing key reads as false, so nothing launches until the setting has been saved
            // as true.
            boolean autoStart = sharedPreferences.getBoolean("flutter.autoStart", false);

            if (autoStart) {
                Intent launchIntent = new Intent(context, MainActivity.class);
                // Needed because a receiver's context is not an Activity, and startActivity from
                // it without this flag throws.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(launchIntent);
            }
        }
    }
}
