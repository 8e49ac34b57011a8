package org.velneto.foodjis

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.SshAgent

/**
 * The loopback SSH agent: answers ssh-agent requests with the configured keys, and asks the page
 * before each sign.
 */
object SshAgentServer {

    /** The loopback port the agent listens on. */
    const val PORT = 12500

    /** How long one sign request may wait for an answer, in seconds, before it is refused. */
    const val PATIENCE = 60L

    /**
     * OPEN answers requests, HELD makes each request wait in waitGate, and REFUSED answers every
     * request with FAILURE.
     */
    enum class Gate { OPEN, HELD, REFUSED }

    /** A sign request waiting for its answer: what the page has to show before it may allow it. */
    class Asked(val fingerprint: String, val challenge: ByteArray, val login: String?,
                val git: Boolean = false)

    /**
     * Message numbers from the ssh-agent protocol: a request to list identities, and the one-byte
     * failure reply.
     */
    private const val REQUEST_IDENTITIES: Byte = 11
    private const val FAILURE: Byte = 5
    /**
     * Read timeout per connection: a client silent for two minutes has its read fail, and the
     * session ends.
     */
    private const val IDLE_MS = 120_000
    /** Connections served at once; more are closed on arrival. */
    private const val MAX_CLIENTS = 8
    /** Pending accepts the listener lets queue. */
    private const val BACKLOG = 8
    /** Timeout for probing whoever holds the port. */
    private const val PROBE_MS = 500

    /** The listener, if one is running. */
    @Volatile private var listener: ServerSocket? = null
    @Volatile private var gate = Gate.OPEN
    /** What is being asked right now, if anything. */
    @Volatile var pending: Asked? = null
        private set
    /** When a session last ended with keys listed but none used. */
    @Volatile var lastUnused = 0L
        private set

    /** Whether the running listener was started as a temporary one. */
    @Volatile var temporary = false
        private set

    /**
     * Lock and condition for the gate; waitGate waits on it and decide notifies it.
     */
    private val decided = Object()
    /**
     * Capacity one, so offer never blocks; an answer arriving while one is already queued is
     * dropped.
     */
    private val answered = ArrayBlockingQueue<Any>(1)
    /** Admits one sign at a time; a second one is refused while the first is pending. */
    private val signing = Object()
    /**
     * Sessions that sent at least one frame, counted across every listener, so the unused report
     * fires only when the last one ends.
     */
    private val live = AtomicInteger()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** The answer that withdraws a pending sign. */
    private val CANCELLED = Any()

    /** Where the agent reports what it is asked, and when listed keys went unused. */
    interface Page {
        fun asked()
        fun unused()
    }

    /** The page to report to; one that arrives while a sign is pending is told at once. */
    @Volatile var page: Page? = null
        set(value) {
            field = value
            // page?.asked() reads the page when the post runs, so a page cleared in between is not
            // told.
            if (value != null && pending != null) main.post { page?.asked() }
        }

    @Volatile private var keys: List<SshAgent.Key>? = null

    /** The keys the agent answers with, cached until the listener stops. */
    private fun keys(app: Context): List<SshAgent.Key> =
        keys ?: SshKeys.served(app).map { it.key }.also { keys = it }

    /** Put the listener up if settings have it turned on. */
    fun ensure(context: Context) {
        if (!SshKeys.agentOn(context)) return
        // A true return also covers a listener that is already running, so the cached keys are
        // refreshed either way.
        if (start(context, Gate.OPEN, temporary = false)) reread(context.applicationContext)
    }

    /** Re-list the served keys off the talking thread. */
    private fun reread(app: Context) {
        Thread {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            keys = SshKeys.served(app).map { it.key }
        }.start()
    }

    /**
     * Bring the listener up.
     *
     * If it is already running, only the gate (and a non-temporary start's flag) changes.
     */
    @Synchronized
    fun start(context: Context, how: Gate, temporary: Boolean): Boolean {
        val app = context.applicationContext
        // A null listener counts as not running.
        if (listener?.isClosed == false) {
            // A temporary start never downgrades a permanent listener; a permanent start upgrades
            // a temporary one.
            if (!temporary) this.temporary = false
            decide(how)
            return true
        }
        val socket = try {
            /* Reuse before bind, so a port left in TIME_WAIT can be bound again. */
            ServerSocket().apply {
                reuseAddress = true
                // Bound to loopback only, so other hosts cannot reach the agent.
                bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), BACKLOG)
            }
        } catch (e: BindException) {
            Thread { taken(app) }.start() /* the probe blocks; keep it off the caller */
            return false
        } catch (e: IOException) {
            return false
        }
        listener = socket
        this.temporary = temporary
        gate = how
        Journal.asked(R.string.journal_action, app.getString(R.string.journal_ssh_agent, PORT))
        Thread { accept(app, socket) }.start()
        return true
    }

    /** Set the gate and wake anyone waiting on it. */
    fun decide(how: Gate) {
        synchronized(decided) { gate = how; decided.notifyAll() }
    }

    @Synchronized
    fun stop() {
        // Closing makes accept() throw, which ends the accept loop; open sessions keep running
        // until their next request fails.
        listener?.let { runCatching { it.close() } }
        listener = null
        keys = null
        temporary = false
        decide(Gate.REFUSED)
    }

    /** The port is taken: find out whether an sshd holds it, and tell the user. */
    private fun taken(app: Context) {
        val spoke = runCatching {
            Socket().use { dial ->
                dial.connect(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), PROBE_MS)
                // An sshd sends its identification line ("SSH-2.0-...") first, so eight bytes are
                // enough to see "SSH-". Any failure or silence yields "" and the generic message.
                dial.soTimeout = PROBE_MS
                val said = ByteArray(8)
                val read = dial.getInputStream().read(said)
                if (read > 0) String(said, 0, read, Charsets.US_ASCII) else ""
            }
        }.getOrDefault("")
        val sshd = spoke.startsWith("SSH-")
        val message = app.getString(if (sshd) R.string.sshagent_taken_ssh else R.string.sshagent_taken, PORT)
        Journal.done(R.string.journal_openpgp_said, app.getString(R.string.sshagent_title), message)
        main.post { Toast.makeText(app, message, Toast.LENGTH_LONG).show() }
    }

    private fun accept(app: Context, socket: ServerSocket) {
        val connections = AtomicInteger()
        while (!socket.isClosed) {
            // Once stop() closes the socket, accept throws and this thread ends.
            val client = runCatching { socket.accept() }.getOrNull() ?: return
            /* Cap concurrent connections; extra ones are closed at once. */
            if (connections.incrementAndGet() > MAX_CLIENTS) {
                connections.decrementAndGet()
                runCatching { client.close() }
                continue
            }
            Thread {
                try {
                    serve(app, client)
                } finally {
                    // Released in finally, so a serve that throws still frees its slot.
                    connections.decrementAndGet()
                }
            }.start()
        }
    }

    private fun serve(app: Context, client: Socket) {
        var asked = false
        var signed = false
        var counted = false
        client.use {
            it.soTimeout = IDLE_MS
            while (true) {
                // A timeout, end of stream or malformed frame ends the session.
                val frame = runCatching { SshAgent.read(it.getInputStream()) }.getOrNull() ?: break
                // Only sessions that sent a frame are counted, so a bare connect never triggers
                // the unused report.
                if (!counted) {
                    counted = true
                    live.incrementAndGet()
                }
                val reply = if (waitGate()) {
                    if (frame.isNotEmpty() && frame[0] == REQUEST_IDENTITIES) asked = true
                    SshAgent.answer(frame, keys(app)) { key, challenge ->
                        signed = true
                        sign(key, challenge)
                    }
                } else byteArrayOf(FAILURE)
                val wrote = runCatching {
                    it.getOutputStream().write(SshAgent.framed(reply))
                    it.getOutputStream().flush()
                }
                if (wrote.isFailure) break
            }
        }
        // The session never incremented live, so it must not decrement it.
        if (!counted) return
        // The last client has gone having listed keys but signed nothing: tell the page.
        if (live.decrementAndGet() == 0 && asked && !signed && pending == null) {
            lastUnused = System.currentTimeMillis()
            main.post { page?.unused() }
        }
    }

    /**
     * Hold a request back while the gate is held, so `ssh` waits rather than failing.
     *
     * Bounded to a minute: an unattended gate would otherwise keep `ssh` waiting forever.
     */
    private fun waitGate(): Boolean = synchronized(decided) {
        val since = System.currentTimeMillis()
        // Waking every second rechecks the gate even without a notify. After 60 s still HELD, the
        // request fails.
        while (gate == Gate.HELD && System.currentTimeMillis() - since < 60_000) decided.wait(1000)
        // Only OPEN passes; HELD after the timeout and REFUSED both fail.
        gate == Gate.OPEN
    }

    /** Ask the user, and return what they answer within [PATIENCE] seconds. Null otherwise. */
    private fun sign(key: SshAgent.Key, challenge: ByteArray): ByteArray? {
        val login = SshAgent.loginOf(challenge, key.blob)
        // git signing: the challenge has no login, and the sshsig namespace tells the intent.
        val git = login == null && SshAgent.sshsigNamespaceOf(challenge) == "git"
        // A null return is the refusal.
        if (login == null && !git) return null /* neither consent-able nor intent-bound */
        // One sign at a time: a second one is refused while another is pending.
        synchronized(signing) {
            if (pending != null) return null
            // Drops any answer left over from an earlier request (late, or after a timeout) so it
            // is not taken as this one's.
            answered.clear()
            pending = Asked(key.fingerprint, challenge, login, git)
        }
        main.post { page?.asked() }
        // Null on timeout or interruption.
        val said = runCatching { answered.poll(PATIENCE, TimeUnit.SECONDS) }.getOrNull()
        pending = null
        // Only a ByteArray is an allowance; CANCELLED or any other object refuses.
        return said as? ByteArray
    }

    /** Accept or refuse what the page is asking. */
    fun answer(what: Any) {
        answered.offer(what)
    }

    /** Withdraw a question nobody can answer any more. */
    fun cancel() {
        if (pending != null) answered.offer(CANCELLED)
    }
}
