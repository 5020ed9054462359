// Part of the stand-ins for the host and the engine: the rd protocol on a loopback port, with the
// host's Solution bound on it. The launcher serves it, the engine stand-in connects to it.
package standin

import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SocketWire
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.ConsoleLoggerFactory
import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import javax.swing.SwingUtilities

/** Reads typed commands from standard input until `quit` or its end, printing what each returns. */
fun readCommands(execute: (String) -> String?) {
    while (true) {
        val line = readlnOrNull()?.trim() ?: return
        if (line == "quit") return
        execute(line)?.let { println(it) }
    }
}

/** The host's protocol scheduler: its UI thread. */
object SwingScheduler : IScheduler {
    override val isActive: Boolean get() = SwingUtilities.isEventDispatchThread()

    override fun queue(action: () -> Unit) = SwingUtilities.invokeLater(action)

    override fun flush() {
        if (!isActive) SwingUtilities.invokeAndWait {}
    }
}

object SolutionProtocol {
    init {
        ConsoleLoggerFactory.minLevelToLog = LogLevel.Warn
    }

    /** The loopback port: the system property `ncrunch.port`, else the environment's `NCRUNCH_PORT`, else 0 (any free port). */
    fun configuredPort(): Int =
        (System.getProperty("ncrunch.port") ?: System.getenv("NCRUNCH_PORT"))?.toIntOrNull() ?: 0

    /** Serves a protocol on the loopback port and binds the Solution on it. */
    fun serve(lifetime: Lifetime, scheduler: IScheduler, port: Int): Pair<Solution, Int> {
        val wire = SocketWire.Server(lifetime, scheduler, port, "host", false)
        return bind(lifetime, scheduler, wire, IdKind.Server) to wire.port
    }

    /** Connects to the protocol on the loopback port and binds the Solution on it. */
    fun connect(lifetime: Lifetime, scheduler: IScheduler, port: Int): Solution =
        bind(lifetime, scheduler, SocketWire.Client(lifetime, scheduler, port, "engine", InetAddress.getLoopbackAddress()), IdKind.Client)

    private fun bind(lifetime: Lifetime, scheduler: IScheduler, wire: SocketWire.Base, kind: IdKind): Solution {
        val protocol = Protocol("Solution", Serializers(), Identities(kind), scheduler, wire, lifetime)
        return onScheduler(scheduler) {
            Solution().apply {
                identify(protocol.identity, RdId.Null.mix("Solution"))
                bind(lifetime, protocol, "Solution")
            }
        }
    }

    /** Runs the block on the scheduler's thread, as rd requires for binding, and waits for its result. */
    fun <T> onScheduler(scheduler: IScheduler, block: () -> T): T {
        if (scheduler.isActive) return block()
        val result = CompletableFuture<T>()
        scheduler.queue { runCatching(block).fold(result::complete, result::completeExceptionally) }
        return result.get()
    }
}
