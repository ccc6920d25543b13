/*
 * Runs a local VPN that captures DNS packets sent to the resolver addresses, answers blocked
 * hostnames itself and forwards the rest upstream, while publishing a status snapshot to
 * listeners. A start command goes through startFiltering, which goes foreground, checks
 * subscription policy and VPN consent, creates a Session, and calls establish. establish builds
 * the tunnel and hands its descriptor to Session.read, which starts a reader thread that replies
 * directly or hands queries to worker pools. Health probes and failure counting can move the
 * session into WAITING_NETWORK and back through establish. The `session` field is the shared
 * anchor: every posted callback compares against it by identity, so work from a stopped or
 * replaced session is dropped.
 */
package com.galdanex.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class DnsVpnService : VpnService() {
    /**
     * Null whenever filtering is off; stopFiltering and onDestroy clear it before closing the old
     * session so its late callbacks see a mismatch.
     */
    private var session: Session? = null
    private val main = Handler(Looper.getMainLooper())
    private val subscription by lazy { PlaySubscription.get(this) }
    private val subscriptionPolicy by lazy { SubscriptionPolicy.get(this) }
    /**
     * Starts as true so loss of access ends a session until the policy has confirmed otherwise;
     * startFiltering resets it from confirmedRequirement.
     */
    private var subscriptionRequiredForSession = true

    /**
     * Registered with both subscription and policy. A confirmed requirement is applied first, then
     * a running session stops only when a subscription is required and access is neither ACTIVE
     * nor UNKNOWN. For example, a confirmed `false` keeps filtering even after access expires, and
     * UNKNOWN never stops it.
     */
    private val subscriptionListener = {
        subscriptionPolicy.confirmedRequirement?.let { requiresSubscription ->
            subscriptionRequiredForSession = requiresSubscription
        }
        val access = subscription.access
        if (session != null &&
            subscriptionRequiredForSession &&
            access != SubscriptionAccess.ACTIVE &&
            access != SubscriptionAccess.UNKNOWN
        ) {
            stopFiltering()
        }
        Unit
    }
    /**
     * Reposts itself every 15 minutes; the null check ends the chain once filtering stops, and
     * stopFiltering and onDestroy also remove pending runs.
     */
    private val refreshSubscription = object : Runnable {
        override fun run() {
            if (session == null) return
            subscriptionPolicy.refresh()
            subscription.refresh()
            main.postDelayed(this, SUBSCRIPTION_REFRESH_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registered once per service instance and removed in onDestroy.
        subscription.addListener(subscriptionListener)
        subscriptionPolicy.addListener(subscriptionListener)
    }

    /**
     * START is ignored while a session exists; RETRY_DIRECT and CHECK_DNS with no session stop
     * this startId so the command does not leave an idle service running.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> if (session == null) startFiltering()
            ACTION_STOP -> stopFiltering()
            ACTION_RETRY_DIRECT -> session?.retryDirectRoutes() ?: stopSelf(startId)
            ACTION_CHECK_DNS -> session?.checkDns() ?: stopSelf(startId)
            else -> if (session == null) stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    /**
     * The notification is posted before the policy and consent checks, so even a start that fails
     * at once is shown and then torn down through stopFiltering.
     */
    private fun startFiltering() {
        try {
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(NotificationChannel(
                CHANNEL_ID,
                getString(R.string.vpn_channel),
                NotificationManager.IMPORTANCE_LOW))
            val startingNotification = notification(R.string.vpn_notification_starting)
            // API 34 and later take an explicit foreground service type, here special use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    NOTIFICATION_ID,
                    startingNotification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                )
            } else {
                startForeground(NOTIFICATION_ID, startingNotification)
            }

            // A policy refusal ends with STOPPED and no error message.
            if (!subscriptionPolicy.permitsFiltering(subscription.access)) {
                stopFiltering()
                return
            }

            // prepare returns an Intent when the user has not granted VPN consent, which a service
            // cannot show, so it is reported as an error.
            if (prepare(this) != null) {
                stopFiltering(R.string.vpn_error_prepare)
                return
            }

            val rules = AdvertisingRules.load(
                assets.open(AdvertisingRules.fileName).reader(Charsets.UTF_8))
            val candidate = Session(rules)
            // The session must be assigned before establish, which returns at once for any session
            // that is not current; publishing after assignment lets STARTING report the requested
            // route count.
            subscriptionRequiredForSession = subscriptionPolicy.confirmedRequirement ?: true
            session = candidate
            publish(VpnStatus.STARTING)
            establish(candidate)
            // establish may already have called stopFiltering and cleared `session`; probes and
            // refreshes start only if this session survived.
            if (session === candidate) {
                candidate.checkDns()
                main.post(refreshSubscription)
            }
        } catch (_: Exception) {
            stopFiltering(R.string.vpn_error_tunnel)
        }
    }

    /**
     * Called at start, after direct routes change and when the network returns; each call builds a
     * fresh tunnel, and Session.read closes the previous descriptor. Only the resolver addresses
     * and direct resolvers are routed, and this package is excluded so the resolver's own upstream
     * queries do not re-enter the tunnel.
     */
    private fun establish(active: Session) {
        if (session !== active) return
        try {
            val builder = Builder()
                .setSession(getString(R.string.vpn_session))
                .setMtu(DnsPackets.mtu)
                .setBlocking(false)
                .addAddress("192.0.2.1", 32)
                .addAddress("2001:db8::1", 128)
                .addDnsServer(DnsPackets.resolverIPv4)
                .addDnsServer(DnsPackets.resolverIPv6)
                .addRoute(DnsPackets.resolverIPv4, 32)
                .addRoute(DnsPackets.resolverIPv6, 128)
            // Each direct resolver gets a host route; if non-DNS traffic to one shows up, readLoop
            // releases it and this loop runs again without it.
            for (resolver in active.directDnsRoutes) {
                builder.addRoute(resolver, 32)
            }
            val tunnel = builder.addDisallowedApplication(packageName).establish()
            // A null tunnel is treated as missing consent.
            if (tunnel == null) {
                stopFiltering(R.string.vpn_error_prepare)
                return
            }
            active.read(tunnel)
            publish(VpnStatus.RUNNING)
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, notification(R.string.vpn_notification_running))
        } catch (_: Exception) {
            stopFiltering(R.string.vpn_error_tunnel)
        }
    }

    /**
     * Order matters: STOPPING is published only for a running session with no error, `session` is
     * cleared before close so posted callbacks become no-ops, and the final status is published
     * afterwards so route counts read as zero. With an error message the result is a single ERROR
     * carrying that message.
     */
    private fun stopFiltering(errorMessage: Int? = null) {
        main.removeCallbacks(refreshSubscription)
        val active = session
        if (active != null && errorMessage == null) {
            publish(VpnStatus.STOPPING)
        }
        session = null
        active?.close()
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (errorMessage == null) {
            publish(VpnStatus.STOPPED)
        } else {
            publish(VpnStatus.ERROR, errorMessage)
        }
        stopSelf()
    }

    override fun onRevoke() {
        // Posted to the main thread, where all other session changes happen; the null check keeps
        // an earlier stop's status from being overwritten.
        main.post {
            if (session != null) stopFiltering(R.string.vpn_error_revoked)
        }
    }

    override fun onDestroy() {
        subscription.removeListener(subscriptionListener)
        subscriptionPolicy.removeListener(subscriptionListener)
        main.removeCallbacks(refreshSubscription)
        val active = session
        session = null
        active?.close()
        // STOPPED is published only if a session was still live, so an ERROR left by stopFiltering
        // stays visible.
        if (active != null) {
            publish(VpnStatus.STOPPED)
        }
        super.onDestroy()
    }

    /**
     * Replaces the companion snapshot as a whole and notifies listeners. Active direct routes
     * count only while RUNNING; in WAITING_NETWORK with two requested routes it reports 0 active
     * and 2 requested. Listeners are iterated over a copy, so one may add or remove itself while
     * being notified.
     */
    private fun publish(status: VpnStatus, errorMessage: Int? = null) {
        val active = session
        state = VpnState(
            status,
            errorMessage,
            if (status == VpnStatus.RUNNING && active != null) {
                active.directDnsRoutes.size
            } else {
                0
            },
            active?.requestedDirectRoutes ?: 0,
            active?.dnsReachable,
            active?.dnsCheckedAt,
            active?.checkingDns ?: false,
        )
        stateListeners.toList().forEach { it() }
    }

    /**
     * Ongoing and alert-once, so re-notifying with NOTIFICATION_ID only changes the text; the
     * action sends ACTION_STOP back to this service.
     */
    private fun notification(message: Int): Notification {
        val launch = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, DnsVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_dns_notification)
            .setContentTitle(getString(R.string.vpn_session))
            .setContentText(getString(message))
            .setContentIntent(launch)
            .addAction(Notification.Action.Builder(
                null,
                getString(R.string.vpn_notification_stop),
                stop).build())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Owns one filtering run: the tunnel descriptor, its reader, the worker pools, the resolver
     * and probe results. Fields with private setters are changed on the main thread and read by
     * publish.
     */
    private inner class Session(private val rules: AdvertisingRules) {
        /**
         * Set once by close; the reader loop and reply check it.
         */
        private val closed = AtomicBoolean()
        private val settings = getSharedPreferences(FILTER_SETTINGS, MODE_PRIVATE)
        /**
         * Whenever the resolver invokes this callback, a probe is rerun on the main thread, but
         * only while this session is current.
         */
        private val resolver = NetworkDnsResolver(this@DnsVpnService) {
            main.post {
                if (this@DnsVpnService.session === this) {
                    checkDns()
                }
            }
        }
        /**
         * Guards failures and firstFailureAt, which worker threads update concurrently.
         */
        private val failureLock = Any()
        private var failures = 0
        private var firstFailureAt = 0L
        /**
         * Four threads with 24 queued tasks; beyond that execute throws
         * RejectedExecutionException, which readLoop answers with an immediate failure response.
         */
        private val workers = ThreadPoolExecutor(
            4,
            4,
            0L,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(24),
            ThreadFactory { Thread(it, "AdFilter DNS") },
        )
        /**
         * Direct-resolver queries have their own smaller pool, so a backlog in one pool does not
         * fill the other.
         */
        private val directWorkers = ThreadPoolExecutor(
            2,
            2,
            0L,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(8),
            ThreadFactory { Thread(it, "AdFilter direct DNS") },
        )
        /**
         * Runs probes one at a time; checkingDns stops overlapping requests.
         */
        private val healthWorker = Executors.newSingleThreadExecutor(
            ThreadFactory { Thread(it, "AdFilter DNS check") })
        private val retryDns = Runnable { checkDns() }
        /**
         * Shrinks when releaseDirectRoute drops a resolver; requestedDirectRoutes keeps the count
         * that was asked for.
         */
        var directDnsRoutes: Set<String> = configuredDirectRoutes()
            private set
        var requestedDirectRoutes: Int = directDnsRoutes.size
            private set
        var checkingDns = false
            private set
        var dnsReachable: Boolean? = null
            private set
        var dnsCheckedAt: Long? = null
            private set
        private val outputLock = Any()
        /**
         * Written under outputLock; stale readers and workers compare their own descriptor against
         * it to find out they are no longer current.
         */
        @Volatile private var tunnel: ParcelFileDescriptor? = null

        private fun configuredDirectRoutes(): Set<String> {
            // With the setting off no direct routes are added.
            return if (settings.getBoolean(FILTER_DIRECT_DNS, false)) {
                DnsPackets.directResolverIPv4.toSet()
            } else {
                emptySet()
            }
        }

        fun read(active: ParcelFileDescriptor) {
            // The swap and close happen under outputLock, so no reply is mid-write on the old
            // descriptor; any fail from the old reader is ignored because `tunnel` no longer
            // equals its descriptor.
            synchronized(outputLock) {
                val previous = tunnel
                tunnel = active
                runCatching { previous?.close() }
            }
            // Captured so the reader checks unsupported traffic against the routes this tunnel was
            // built with.
            val capturedRoutes = directDnsRoutes
            Thread({ readLoop(active, capturedRoutes) }, "AdFilter tunnel").start()
        }

        /**
         * Re-reads the setting, restoring released routes; the tunnel is rebuilt only while
         * RUNNING, not while starting or waiting for a network.
         */
        fun retryDirectRoutes() {
            if (session !== this) return
            directDnsRoutes = configuredDirectRoutes()
            requestedDirectRoutes = directDnsRoutes.size
            if (state.status == VpnStatus.RUNNING) establish(this)
            checkDns()
        }

        /**
         * Runs on the main thread. The probe runs on healthWorker, with any exception counted as
         * unreachable, and its result is applied on the main thread. RUNNING plus unreachable plus
         * no network moves to waitForNetwork; WAITING_NETWORK plus reachable rebuilds the tunnel;
         * anything else just republishes. The next probe follows in 15 seconds while waiting,
         * otherwise in 60.
         */
        fun checkDns() {
            if (session !== this || checkingDns) return
            // Pending retries are cancelled so a manual check does not leave two timers running.
            main.removeCallbacks(retryDns)
            checkingDns = true
            publish(state.status)
            healthWorker.execute {
                val reachable = runCatching { resolver.probe() }.getOrDefault(false)
                main.post {
                    if (session !== this) return@post
                    checkingDns = false
                    dnsReachable = reachable
                    dnsCheckedAt = System.currentTimeMillis()
                    if (state.status == VpnStatus.RUNNING && !reachable && !resolver.hasNetwork()) {
                        waitForNetwork()
                        return@post
                    }
                    if (state.status == VpnStatus.WAITING_NETWORK && reachable) {
                        establish(this)
                    } else {
                        publish(state.status)
                    }
                    // establish may have stopped the service, so a retry is scheduled only if this
                    // session is still current.
                    if (session === this) {
                        main.postDelayed(
                            retryDns,
                            if (state.status == VpnStatus.WAITING_NETWORK) {
                                NETWORK_RETRY_MS
                            } else {
                                NETWORK_CHECK_MS
                            },
                        )
                    }
                }
            }
        }

        /**
         * Closes and clears the tunnel but keeps the session, so the reader and any queued workers
         * for it stop writing. Resetting failures avoids an immediate repeat once a new tunnel
         * starts; the nested checkDns keeps probing at the waiting interval.
         */
        private fun waitForNetwork() {
            synchronized(outputLock) {
                val active = tunnel
                tunnel = null
                runCatching { active?.close() }
            }
            synchronized(failureLock) {
                failures = 0
            }
            dnsReachable = false
            dnsCheckedAt = System.currentTimeMillis()
            publish(VpnStatus.WAITING_NETWORK)
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, notification(R.string.vpn_notification_waiting_network))
            checkDns()
        }

        /**
         * The 350 ms poll timeout makes the loop recheck `closed` even with no traffic. Hangup or
         * error events without POLLIN, a zero-length read, or an unexpected errno end the loop.
         * EAGAIN is expected because the tunnel is non-blocking.
         */
        private fun readLoop(active: ParcelFileDescriptor, capturedRoutes: Set<String>) {
            val descriptor = active.fileDescriptor
            val poll = StructPollfd().apply {
                fd = descriptor
                events = OsConstants.POLLIN.toShort()
            }
            val packet = ByteArray(DnsPackets.mtu)
            try {
                while (!closed.get()) {
                    try {
                        if (Os.poll(arrayOf(poll), 350) == 0) continue
                    } catch (error: ErrnoException) {
                        if (error.errno == OsConstants.EINTR) continue
                        throw error
                    }
                    if ((poll.revents.toInt() and OsConstants.POLLIN) == 0) break

                    val length = try {
                        Os.read(descriptor, packet, 0, packet.size)
                    } catch (error: ErrnoException) {
                        if (error.errno == OsConstants.EAGAIN ||
                            error.errno == OsConstants.EINTR) continue
                        throw error
                    }
                    if (length <= 0) break

                    // The MTU-sized buffer matches the MTU set in establish, so a full packet
                    // always fits.
                    val query = DnsPackets.parse(packet, length)
                    if (query == null) {
                        // A routed resolver is used for something other than plain DNS:
                        // stop capturing it so that traffic is not lost.
                        val destination = DnsPackets.unsupportedDirectTransport(packet, length)
                        if (destination != null && destination in capturedRoutes) {
                            releaseDirectRoute(active, destination)
                            // Returning skips the fail call below; establish in releaseDirectRoute
                            // starts a reader for the new tunnel.
                            return
                        }
                        continue
                    }
                    // Blocked names are answered on the reader thread without any upstream query.
                    if (query.hostname?.let(::blocksDomain) == true) {
                        reply(active, query.response(null, true))
                        continue
                    }

                    try {
                        (query.directResolver?.let { directWorkers } ?: workers).execute {
                            val answer = exchange(query)
                            reply(
                                active,
                                query.response(
                                    answer,
                                    answer != null &&
                                        query.hasBlockedAlias(answer, ::blocksDomain)))
                            if (query.directResolver == null) {
                                recordSystemDnsResult(active, answer != null)
                            }
                        }
                    } catch (_: RejectedExecutionException) {
                        // A full queue gets an immediate failure response that is not counted as
                        // an upstream failure.
                        reply(active, query.response(null))
                    }
                }
            } catch (_: Exception) {
            }
            // fail stops the service only if this descriptor is still current, so a reader ended
            // by a swap or waitForNetwork changes nothing.
            if (!closed.get()) {
                fail(active, R.string.vpn_error_tunnel)
            }
        }

        private fun releaseDirectRoute(active: ParcelFileDescriptor, destination: String) {
            main.post {
                // The tunnel check ignores reports from a reader whose tunnel has already been
                // replaced.
                if (session === this && tunnel === active) {
                    directDnsRoutes = directDnsRoutes - destination
                    establish(this)
                }
            }
        }

        fun blocksDomain(hostname: String): Boolean {
            // `&&` binds tighter than `||`, so the second matcher counts only with its setting on;
            // the setting is read per query, so toggling it needs no restart.
            return rules.matches(hostname) ||
                rules.matchesDouyinLiveStream(hostname) &&
                settings.getBoolean(BLOCK_DOUYIN_LIVE, false)
        }

        private fun exchange(query: DnsPackets.Query): ByteArray? {
            return try {
                // A response that does not match the query is discarded, and it and runtime
                // exceptions both come back as null, which callers treat as a failure.
                resolver.exchange(query.dns, query.directResolver)?.takeIf {
                    DnsPackets.matchesResponse(query.dns, it)
                }
            } catch (_: RuntimeException) {
                null
            }
        }

        /**
         * Results from a stale tunnel are ignored. failureLock is only ever taken inside
         * outputLock, never the reverse. Network loss needs both at least 5 consecutive failures
         * and at least 3000 ms since the first one; five failures within 1 s are not enough, but a
         * sixth at 3.2 s is. The main thread checks again because a success or a swap may have
         * come in between.
         */
        private fun recordSystemDnsResult(active: ParcelFileDescriptor, succeeded: Boolean) {
            synchronized(outputLock) {
                if (tunnel !== active) return
                synchronized(failureLock) {
                    if (succeeded) {
                        failures = 0
                    } else {
                        if (failures == 0) {
                            firstFailureAt = SystemClock.elapsedRealtime()
                        }
                        failures++
                    }
                }
            }
            if (upstreamLost()) {
                main.post {
                    if (session === this && tunnel === active && upstreamLost()) {
                        waitForNetwork()
                    }
                }
            }
        }

        private fun upstreamLost(): Boolean {
            return synchronized(failureLock) {
                failures >= MAX_CONSECUTIVE_FAILURES &&
                    SystemClock.elapsedRealtime() - firstFailureAt >= FAILURE_WINDOW_MS
            }
        }

        /**
         * Serialises writes from the reader and workers; EAGAIN and EINTR drop the response
         * silently, while other errors stop the service through fail.
         */
        private fun reply(active: ParcelFileDescriptor, response: ByteArray) {
            synchronized(outputLock) {
                if (closed.get() || tunnel !== active) return
                try {
                    Os.write(active.fileDescriptor, response, 0, response.size)
                } catch (error: ErrnoException) {
                    if (error.errno != OsConstants.EAGAIN &&
                        error.errno != OsConstants.EINTR) {
                        fail(active, R.string.vpn_error_tunnel)
                    }
                }
            }
        }

        /**
         * Posted to the main thread; a failure from a replaced descriptor is ignored.
         */
        private fun fail(active: ParcelFileDescriptor, message: Int) {
            main.post {
                if (session === this && tunnel === active) stopFiltering(message)
            }
        }

        fun close() {
            // compareAndSet makes repeat calls no-ops.
            if (!closed.compareAndSet(false, true)) return
            main.removeCallbacks(retryDns)
            synchronized(outputLock) {
                runCatching { tunnel?.close() }
                tunnel = null
            }
            // shutdownNow interrupts running tasks and drops queued ones, so queries still waiting
            // get no reply.
            workers.shutdownNow()
            directWorkers.shutdownNow()
            healthWorker.shutdownNow()
            runCatching { resolver.close() }
        }
    }

    companion object {
        const val ACTION_START = "com.galdanex.android.START_DNS"
        const val ACTION_STOP = "com.galdanex.android.STOP_DNS"
        const val ACTION_RETRY_DIRECT = "com.galdanex.android.RETRY_DIRECT_DNS"
        const val ACTION_CHECK_DNS = "com.galdanex.android.CHECK_DNS"
        const val FILTER_SETTINGS = "filter_settings"
        const val FILTER_DIRECT_DNS = "filter_direct_dns"
        const val BLOCK_DOUYIN_LIVE = "block_douyin_live"
        private const val CHANNEL_ID = "dns_filtering"
        private const val NOTIFICATION_ID = 1
        private const val MAX_CONSECUTIVE_FAILURES = 5
        private const val FAILURE_WINDOW_MS = 3000L
        private const val NETWORK_CHECK_MS = 60_000L
        private const val NETWORK_RETRY_MS = 15_000L
        private const val SUBSCRIPTION_REFRESH_MS = 15 * 60 * 1_000L

        /**
         * Shared by all service instances; insertion order is kept and a repeated listener is
         * stored once.
         */
        private val stateListeners = linkedSetOf<() -> Unit>()

        internal fun addStateListener(listener: () -> Unit) {
            stateListeners += listener
        }

        internal fun removeStateListener(listener: () -> Unit) {
            stateListeners -= listener
        }

        @Volatile
        var state: VpnState = VpnState(VpnStatus.STOPPED)
            private set
    }
}
