package com.galdanex.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import stubs.SubscriptionsBackend

/**
 * The app's start (README): `mvn test -Dtest=StartApp [-Dtaps="Turn on,Check DNS"]`. It does the
 * host's part and no more: starts the subscriptions stand-in, launches MainActivity, waits for the
 * policy check, taps each label of -Dtaps in turn (accepting the system's VPN dialog), hands every
 * service intent the app started to DnsVpnService, and after each step prints the screen's texts
 * and saves target/screen-N.png. Its name keeps it out of surefire's default run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val service by lazy { Robolectric.buildService(DnsVpnService::class.java).create() }

    @Test
    fun start() {
        SubscriptionsBackend.start()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { !SubscriptionPolicy.get(app).isWaitingForInitialCheck }
        show(screen, 0)
        val taps = System.getProperty("taps").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
        taps.forEachIndexed { index, label ->
            clickText(screen, label)
            shadowOf(screen).nextStartedActivityForResult?.let {
                ShadowVpnService.setPrepareResult(null)
                shadowOf(screen).receiveResult(it.intent, Activity.RESULT_OK, null)
            }
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                service.withIntent(intent).startCommand(0, index + 1)
            }
            Thread.sleep(500)
            waitFor { !DnsVpnService.state.checkingDns }
            show(screen, index + 1)
        }
    }

    private fun show(screen: Activity, step: Int) {
        val view = screen.window.decorView
        println("-- screen after step $step")
        textsOf(view).filter(String::isNotEmpty).forEach(::println)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen-$step.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
