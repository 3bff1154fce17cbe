/*
 * Checks that the boot broadcast follows the stored autostart switch. Under Robolectric it sends
 * the broadcast to the application and looks at which activity, if any, was started.
 */
package com.telvavo.cdm

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvavo.cdm.utils.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BootReceiverTest {

    private val application: Application = ApplicationProvider.getApplicationContext()

    private fun boot(): Intent? {
        application.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is delivered on the main looper, which must be idled before the receiver
        // has run and any activity start is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(application).nextStartedActivity
    }

    @Test
    fun bootStartsTheDisplayOnlyWhenAutostartIsOn() {
        // Autostart still reads its false default here.
        assertNull(boot())

        PreferencesManager(application).autostartEnabled = true
        val started = boot()!!
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
