/*
 * Checks that app-open analytics events are logged once per real open, and not again when the
 * screen returns from the VPN consent dialog. The test initialises Firebase by hand, then runs the
 * application and the startup providers in that order. It deletes the Firebase app in finally so
 * that later tests start without it.
 */
package com.galdanex.android

import androidx.startup.InitializationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ScreenStillApplicationTest {
    @Test
    fun appOpensAreLoggedWhenFirebaseIsConfiguredButNotForTheVpnDialog() {
        resetApp()
        val app = RuntimeEnvironment.getApplication() as ScreenStillApplication
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder()
            .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("project").build())
        try {
            // The host's part: a configured app creates its Application after Firebase, then the
            // manifest's providers.
            app.onCreate()
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            // Counts app-open events by scanning log lines under the FirebaseAnalytics tag.
            fun opens() = ShadowLog.getLogsForTag("FirebaseAnalytics").count { "screenstill_app_open" in it.msg }

            val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
            assertEquals(1, opens())
            clickText(screen.get(), R.string.action_enable)
            assertTrue(app.waitingForVpnPermission)
            // Leaving and coming back while waitingForVpnPermission is set must not log a second
            // open.
            screen.pause().stop()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            screen.start().resume()
            assertEquals(1, opens())
            val consent = shadowOf(screen.get()).nextStartedActivityForResult
            // A cancelled dialog clears the flag too.
            shadowOf(screen.get()).receiveResult(consent.intent, android.app.Activity.RESULT_CANCELED, null)
            assertFalse(app.waitingForVpnPermission)
        } finally {
            FirebaseApp.getInstance().delete()
        }
    }
}
