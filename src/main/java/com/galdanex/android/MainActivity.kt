/*
 * Builds the single screen in code and keeps it in step with the VPN service, the subscription
 * policy and the purchase state. onCreate lays out the views once, and each helper appends to one
 * vertical column in call order. onStart registers one shared listener with all three sources,
 * asks the policy and the subscription to refresh, starts the usage heartbeat and renders; onStop
 * undoes each of these. Controls act only by sending action intents to DnsVpnService or by writing
 * filter preferences. A VPN consent dialog goes through onActivityResult before a start is sent.
 */
package com.galdanex.android

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import java.util.Date

/**
 * The one screen: protection state and switch, the subscription policy, DNS diagnostics and the
 * filter settings. Views are built in code.
 */
class MainActivity : Activity() {
    /**
     * These are lazy because getSharedPreferences and the get(this) calls need an attached
     * Activity, which does not exist yet while fields are initialised.
     */
    private val policy by lazy { SubscriptionPolicy.get(this) }
    private val subscription by lazy { PlaySubscription.get(this) }
    private val settings by lazy { getSharedPreferences(DnsVpnService.FILTER_SETTINGS, MODE_PRIVATE) }
    /**
     * Set in onCreate before any view helper runs, because text, button and setting read its
     * colours.
     */
    private lateinit var palette: Palette
    /**
     * Must exist before text, button or setting is called, since each of them adds its view here.
     */
    private lateinit var column: LinearLayout
    private lateinit var status: TextView
    private lateinit var toggle: Button
    private lateinit var policyText: TextView
    private lateinit var billingText: TextView
    private lateinit var dnsText: TextView
    private lateinit var checkedText: TextView
    private lateinit var directText: TextView
    /**
     * One lambda instance, so the object handed to addListener in onStart is the same one that
     * removeListener finds in onStop.
     */
    private val listener = { render() }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every HEARTBEAT_INTERVAL_MS on the main handler. onStart starts the chain at
     * once and onStop's removeCallbacks ends it, so heartbeats run only while the screen is
     * started.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            // Usage heartbeat while the screen is started.
            SubscriptionReporting.get(this@MainActivity).heartbeat()
            main.postDelayed(this, SubscriptionReporting.HEARTBEAT_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Masks the night bits of uiMode. Only UI_MODE_NIGHT_YES picks the dark palette; an
        // undefined night mode falls back to light.
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        palette = if (night) Palette.dark else Palette.light
        column = BoundedColumn(this, dp(560)).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(24))
        }
        // Views appear top to bottom in the order these calls run.
        status = text(22f)
        toggle = button(R.string.action_enable) { toggleProtection() }
        policyText = text()
        billingText = text()
        // Subscribe and restore exist only when purchases are supported. They are not kept in
        // fields because render never changes them.
        if (subscription.supportsPurchases) {
            button(R.string.billing_subscribe) { subscription.purchase(this) }
            button(R.string.billing_restore) { subscription.refresh(includeOffer = true, restore = true) }
        }
        dnsText = text()
        checkedText = text()
        directText = text()
        button(R.string.diagnostics_check) { send(DnsVpnService.ACTION_CHECK_DNS) }
        button(R.string.action_retry_direct) { send(DnsVpnService.ACTION_RETRY_DIRECT) }
        // Changing direct-DNS filtering also sends ACTION_RETRY_DIRECT at once. The second switch
        // sends nothing and only writes its preference.
        setting(R.string.filter_direct_dns, DnsVpnService.FILTER_DIRECT_DNS) {
            send(DnsVpnService.ACTION_RETRY_DIRECT)
        }
        setting(R.string.block_douyin_live, DnsVpnService.BLOCK_DOUYIN_LIVE) {}
        setContentView(ScrollView(this).apply {
            setBackgroundColor(palette.background)
            addView(column, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL))
        })
    }

    /**
     * Listeners are added before the refreshes so that any change those refreshes publish reaches
     * render. The closing render shows the current state even if nothing changes.
     */
    override fun onStart() {
        super.onStart()
        DnsVpnService.addStateListener(listener)
        policy.addListener(listener)
        subscription.addListener(listener)
        policy.refresh()
        subscription.refresh(includeOffer = true)
        main.post(heartbeat)
        render()
    }

    /**
     * Heartbeats stop first, then each listener added in onStart is removed, so render no longer
     * runs for a stopped screen.
     */
    override fun onStop() {
        main.removeCallbacks(heartbeat)
        DnsVpnService.removeStateListener(listener)
        policy.removeListener(listener)
        subscription.removeListener(listener)
        super.onStop()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the VPN consent result is handled here. The waiting flag is cleared on both
        // outcomes, and only RESULT_OK sends ACTION_START.
        if (requestCode != VPN_REQUEST) return super.onActivityResult(requestCode, resultCode, data)
        (application as ScreenStillApplication).waitingForVpnPermission = false
        if (resultCode == RESULT_OK) {
            send(DnsVpnService.ACTION_START)
        } else {
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * When protection counts as on, the tap stops it. Otherwise VpnService.prepare returns null if
     * consent is already granted, and the start is sent at once. If it returns an intent, the
     * application flag is set before the consent dialog opens, and onActivityResult clears it.
     */
    private fun toggleProtection() {
        if (protectionOn()) return send(DnsVpnService.ACTION_STOP)
        val consent = VpnService.prepare(this) ?: return send(DnsVpnService.ACTION_START)
        (application as ScreenStillApplication).waitingForVpnPermission = true
        @Suppress("DEPRECATION")
        startActivityForResult(consent, VPN_REQUEST)
    }

    /**
     * Every status except STOPPED and ERROR counts as on, so the toggle reads disable while
     * starting, waiting for a network or stopping.
     */
    private fun protectionOn(): Boolean =
        DnsVpnService.state.status != VpnStatus.STOPPED && DnsVpnService.state.status != VpnStatus.ERROR

    private fun send(action: String) {
        startService(Intent(this, DnsVpnService::class.java).setAction(action))
    }

    // Runs on the main thread: every listener it is registered with publishes there.
    private fun render() {
        val state = DnsVpnService.state
        // The when is an exhaustive expression over VpnStatus, so a new status won't compile until
        // it is given a string.
        val line = getString(when (state.status) {
            VpnStatus.STOPPED -> R.string.state_off
            VpnStatus.STARTING -> R.string.state_starting
            VpnStatus.RUNNING -> R.string.state_running
            VpnStatus.WAITING_NETWORK -> R.string.state_waiting_network
            VpnStatus.STOPPING -> R.string.state_stopping
            VpnStatus.ERROR -> R.string.state_error
        })
        // An error resource adds a second line, for example the state_error text followed by the
        // vpn_error_prepare text.
        status.text = state.errorResId?.let { "$line\n${getString(it)}" } ?: line
        toggle.setText(if (protectionOn()) R.string.action_disable else R.string.action_enable)

        // The first matching case wins. The initial check hides everything else, permitted access
        // gives empty text, and an unconfirmed requirement reads as policy unavailable rather than
        // protection unavailable.
        policyText.text = when {
            policy.isWaitingForInitialCheck -> getString(R.string.subscription_policy_check)
            policy.permitsFiltering(subscription.access) -> ""
            policy.confirmedRequirement == null -> getString(R.string.protection_policy_unavailable)
            else -> getString(R.string.protection_unavailable)
        }
        billingText.text = subscription.messageRes?.let(::getString) ?: ""

        // A check in progress outranks any earlier result. Null reachability means no check has
        // finished yet.
        dnsText.setText(when {
            state.checkingDns -> R.string.diagnostics_checking
            state.dnsReachable == null -> R.string.diagnostics_not_checked
            state.dnsReachable -> R.string.diagnostics_dns_healthy
            else -> R.string.diagnostics_dns_unreachable
        })
        // dnsCheckedAt holds epoch milliseconds and is formatted in the user's 12- or 24-hour
        // style. With no check, the line stays empty.
        checkedText.text = state.dnsCheckedAt?.let {
            getString(R.string.diagnostics_latest_check, DateFormat.getTimeFormat(this).format(Date(it)))
        } ?: ""
        // The requested count picks the plural form, and the format arguments are active then
        // requested, for example 2 and 3 once one of three routes is released.
        directText.text = resources.getQuantityString(
            R.plurals.diagnostics_direct_count,
            state.requestedDirectRoutes,
            state.activeDirectRoutes,
            state.requestedDirectRoutes)
    }

    /**
     * The default is 16sp body text; the status line passes 22.
     */
    private fun text(size: Float = 16f) = TextView(this).apply {
        textSize = size
        setTextColor(palette.ink)
        setPadding(0, dp(8), 0, dp(8))
        column.addView(this)
    }

    private fun button(label: Int, onClick: () -> Unit) = Button(this).apply {
        setText(label)
        setTextColor(palette.onAccent)
        background = RippleDrawable(
            ColorStateList.valueOf(palette.ripple), ColorDrawable(palette.accent), null)
        setOnClickListener { onClick() }
        column.addView(this, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
    }

    /**
     * The stored value, false when absent, is applied before the listener is attached, so loading
     * neither writes back nor calls onChange.
     */
    private fun setting(label: Int, key: String, onChange: () -> Unit) = Switch(this).apply {
        setText(label)
        setTextColor(palette.ink)
        setPadding(0, dp(12), 0, dp(12))
        isChecked = settings.getBoolean(key, false)
        setOnCheckedChangeListener { _, checked ->
            settings.edit { putBoolean(key, checked) }
            onChange()
        }
        column.addView(this)
    }

    /**
     * Scales by density and truncates: dp(20) at density 2.625 is 52.5, which gives 52 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val VPN_REQUEST = 1
    }
}
