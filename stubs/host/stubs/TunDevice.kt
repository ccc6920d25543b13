// Stand-in for the TUN device, which Robolectric does not have: VpnService.Builder records what it is
// given and establish() hands out a descriptor this device owns; Os poll/read/write on it move whole
// packets between it and two queues that a test feeds and drains. Listed in robolectric.properties.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import java.io.File
import java.io.FileDescriptor
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import libcore.io.Libcore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

object TunDevice {
    /** Packets that apps send into the tunnel: the service reads them. */
    val toService = LinkedBlockingDeque<ByteArray>()
    /** Packets that the service writes into the tunnel. */
    val fromService = LinkedBlockingQueue<ByteArray>()
    @Volatile var addresses = emptyList<String>()
    @Volatile var routes = emptyList<String>()
    @Volatile var dnsServers = emptyList<String>()
    @Volatile var disallowed = emptyList<String>()
    @Volatile var tunnel: ParcelFileDescriptor? = null
    private val owned = mutableSetOf<FileDescriptor>()

    val isOpen: Boolean get() = tunnel?.fileDescriptor?.valid() == true

    fun reset() {
        toService.clear()
        fromService.clear()
        addresses = emptyList(); routes = emptyList(); dnsServers = emptyList(); disallowed = emptyList()
        tunnel = null
    }

    internal fun establish(builder: TunBuilder): ParcelFileDescriptor {
        addresses = builder.addresses.toList()
        routes = builder.routes.toList()
        dnsServers = builder.dnsServers.toList()
        disallowed = builder.disallowed.toList()
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE).also {
            synchronized(owned) { owned += it.fileDescriptor }
            tunnel = it
        }
    }

    private fun owns(fd: FileDescriptor) = synchronized(owned) { fd in owned }

    private fun checkOpen(fd: FileDescriptor, call: String) {
        if (!fd.valid()) throw ErrnoException(call, OsConstants.EBADF)
    }

    internal fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int? {
        val entry = fds.singleOrNull()?.takeIf { owns(it.fd) } ?: return null
        if (!entry.fd.valid()) {
            entry.revents = OsConstants.POLLNVAL.toShort()
            return 1
        }
        val packet = toService.pollFirst(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return 0
        toService.offerFirst(packet)
        entry.revents = OsConstants.POLLIN.toShort()
        return 1
    }

    internal fun read(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int? {
        if (!owns(fd)) return null
        checkOpen(fd, "read")
        val packet = toService.pollFirst() ?: throw ErrnoException("read", OsConstants.EAGAIN)
        val length = minOf(packet.size, count)
        packet.copyInto(bytes, offset, 0, length)
        return length
    }

    internal fun write(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int? {
        if (!owns(fd)) return null
        checkOpen(fd, "write")
        fromService.put(bytes.copyOfRange(offset, offset + count))
        return count
    }
}

@Implements(VpnService.Builder::class)
class TunBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    internal val addresses = mutableListOf<String>()
    internal val routes = mutableListOf<String>()
    internal val dnsServers = mutableListOf<String>()
    internal val disallowed = mutableListOf<String>()

    /**
     * Any string is recorded, whereas Android's Builder throws IllegalArgumentException for an
     * invalid address or prefix length. addRoute and addDnsServer below behave the same way.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    /**
     * Any name is recorded, whereas Android throws PackageManager.NameNotFoundException for a
     * package that is not installed.
     */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder =
        builder.also { disallowed += packageName }

    /**
     * This always returns a descriptor, whereas Android's establish() returns null when the app is
     * not prepared for VPN.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = TunDevice.establish(this)
}

/** Other descriptors go on to the system calls, as Os itself does. */
@Implements(Os::class)
class TunOs {
    companion object {
        @JvmStatic @Implementation
        fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int =
            TunDevice.poll(fds, timeoutMs) ?: Libcore.os.poll(fds, timeoutMs)

        @JvmStatic @Implementation
        fun read(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int =
            TunDevice.read(fd, bytes, offset, count) ?: Libcore.os.read(fd, bytes, offset, count)

        @JvmStatic @Implementation
        fun write(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int =
            TunDevice.write(fd, bytes, offset, count) ?: Libcore.os.write(fd, bytes, offset, count)
    }
}
