/*
 * Checks under Robolectric that a boot-completed broadcast starts MainActivity in a new task when
 * the autoStart preference is true, and starts nothing when it is false.
 */
package com.alteto.disploy

import android.app.Application
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    @Test
    fun bootStartsMainActivityOnlyWhenAutoStartIsOn() {
        val app: Application = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)

        // commit() rather than apply(), so the value is written before onReceive runs.
        prefs.edit().putBoolean("flutter.autoStart", true).commit()
        BootReceiver().onReceive(app, boot)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // Masking with NEW_TASK tests only that bit, so other flags on the intent do not affect
        // the result.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        prefs.edit().putBoolean("flutter.autoStart", false).commit()
        BootReceiver().onReceive(app, boot)
        // nextStartedActivity consumed the first launch, so null here means the second broadcast
        // started nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
