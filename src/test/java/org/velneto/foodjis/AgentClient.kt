package org.velneto.foodjis

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * An ssh-agent client on loopback, speaking as `ssh` and `ssh-add` do: for the tests and the start
 * command. Frames are `uint32 length || payload`, strings `uint32 length || bytes`.
 */
class AgentClient(port: Int = SshAgentServer.PORT) : Closeable {

    private val socket = Socket("127.0.0.1", port)

    /** Sends one request and reads its reply. */
    fun ask(payload: ByteArray): ByteArray {
        DataOutputStream(socket.getOutputStream()).apply { writeInt(payload.size); write(payload); flush() }
        val input = DataInputStream(socket.getInputStream())
        return ByteArray(input.readInt()).also { input.readFully(it) }
    }

    /** REQUEST_IDENTITIES (11): the blob and comment of each key in the IDENTITIES_ANSWER (12). */
    fun identities(): List<Pair<ByteArray, String>> {
        val reply = ByteBuffer.wrap(ask(byteArrayOf(11)))
        check(reply.get() == 12.toByte()) { "not an identities answer" }
        return List(reply.int) { string(reply) to String(string(reply)) }
    }

    /** SIGN_REQUEST (13) of [data] by [blob]: the Ed25519 signature, or null for FAILURE (5). */
    fun sign(blob: ByteArray, data: ByteArray): ByteArray? {
        val reply = ByteBuffer.wrap(ask(byteArrayOf(13) + string(blob) + string(data) + ByteArray(4)))
        if (reply.get() != 14.toByte()) return null
        val signature = ByteBuffer.wrap(string(reply))
        check(String(string(signature)) == "ssh-ed25519")
        return string(signature)
    }

    override fun close() = socket.close()

    companion object {
        fun string(bytes: ByteArray) = ByteBuffer.allocate(4).putInt(bytes.size).array() + bytes

        private fun string(from: ByteBuffer) = ByteArray(from.int).also { from.get(it) }

        /** What `ssh` has the agent sign to log in as [login] with the key [blob]. */
        fun userauth(blob: ByteArray, login: String, session: ByteArray = ByteArray(32) { it.toByte() }) =
            string(session) + byteArrayOf(50) + string(login.toByteArray()) +
                string("ssh-connection".toByteArray()) + string("publickey".toByteArray()) + byteArrayOf(1) +
                string("ssh-ed25519".toByteArray()) + string(blob)

        /** Whether [signature] is the Ed25519 signature of [data] by the key [blob]. */
        fun verifies(blob: ByteArray, data: ByteArray, signature: ByteArray) = Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(blob, blob.size - 32))
            update(data, 0, data.size)
            verifySignature(signature)
        }
    }
}
