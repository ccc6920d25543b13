/*
 * When a Firebase app is configured, logs an analytics event each time the whole process comes to
 * the foreground. It skips that event while waitingForVpnPermission is set. A private helper reads
 * a system property through getprop and reports whether it equals this package name.
 */
package com.galdanex.android

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.TimeUnit

class ScreenStillApplication : Application() {
    // While set, a return to the foreground is not logged as an app open.
    internal var waitingForVpnPermission = false

    override fun onCreate() {
        super.onCreate()
        // With no initialized FirebaseApp, it returns before FirebaseAnalytics.getInstance, so no
        // observer is added and no open event is ever logged.
        if (FirebaseApp.getApps(this).isEmpty()) return
        val analytics = FirebaseAnalytics.getInstance(this)
        // ProcessLifecycleOwner reports onStart once when the process moves to the foreground, not
        // once per activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object :
            DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // The flag is read at each onStart, so it must be set before the foreground return
                // it should suppress.
                if (waitingForVpnPermission) return
                analytics.logEvent("screenstill_app_open", null)
            }
        })
    }

    // True when the Firebase Analytics debug property names this package.
    private fun debugViewEnabled(): Boolean = runCatching {
        // runCatching turns any failure, such as a missing binary or an IOException, into false.
        val process = ProcessBuilder("/system/bin/getprop", "debug.firebase.analytics.app")
            .start()
        try {
            // waitFor with a timeout returns false if getprop is still running after 500 ms. The
            // && then stops before exitValue, which would throw on a live process.
            process.waitFor(500, TimeUnit.MILLISECONDS) &&
                process.exitValue() == 0 &&
                process.inputStream.bufferedReader().use {
                    it.readLine()?.trim() == packageName
                }
        } finally {
            process.destroy()
        }
    }.getOrDefault(false)
}
