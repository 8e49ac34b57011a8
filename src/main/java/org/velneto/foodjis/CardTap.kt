package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.velneto.foodjis.card.CardChannel
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.pgpid.PinCache

/**
 * Brings a card to a job. On a device, NFC reader mode hands over the card presented, its IsoDep
 * wrapped as a [CardChannel]; where there is no reader, [present] hands one in through the same
 * entry. While the card is read [CardPrompt] shows; the PIN comes from [PinCache] or is asked for,
 * and is remembered for [Settings.pinHold] once the card took it.
 */
object CardTap {

    /** A card handed in without NFC; when set, it is used instead of the reader. */
    @Volatile
    var present: (() -> CardChannel)? = null

    /** The code a job needs: none, the PIN (held in [PinCache]), or the admin code (never held). */
    enum class Code { NONE, PIN, ADMIN }

    /** The card's id, as [PinCache] and the tokens know it. */
    fun idOf(card: OpenPgpCard): String = card.applicationIdentifier()?.serial.orEmpty()

    /**
     * Runs [job] on the card presented, once the OpenPGP application is selected, with the code it
     * needs. [done] runs on the main thread with the job's result; a refusal is shown with its
     * message, and [failed] runs.
     */
    fun <T> run(
        activity: Activity,
        body: String,
        code: Code,
        job: (card: OpenPgpCard, code: String?) -> T,
        failed: (Exception) -> Unit = {},
        done: (T) -> Unit,
    ) {
        // A held PIN is tried first; a card it does not belong to asks for it.
        if (code == Code.NONE || (code == Code.PIN && PinCache.held() != null))
            read(activity, body, code, null, job, failed, done)
        else ask(activity, code, failed) { read(activity, body, code, it, job, failed, done) }
    }

    /** Asks for a code, with [PinNote.text] under it. */
    private fun ask(activity: Activity, code: Code, failed: (Exception) -> Unit, then: (String) -> Unit) {
        val dp = activity.resources.displayMetrics.density
        val field = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            Fields.keepPrivate(this)
        }
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * dp).toInt(), (8 * dp).toInt(), (24 * dp).toInt(), 0)
            addView(field)
            addView(TextView(activity).apply {
                text = PinNote.text(activity, pin = code == Code.PIN)
                setTextColor(activity.getColor(R.color.base_content_muted))
            })
        }
        AlertDialog.Builder(activity)
            .setTitle(if (code == Code.ADMIN) R.string.card_admin_code else R.string.card_pin)
            .setView(column)
            .setPositiveButton(android.R.string.ok) { _, _ -> then(field.text.toString()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> failed(InterruptedException()) }
            .setOnCancelListener { failed(InterruptedException()) }
            .show()
    }

    private fun <T> read(
        activity: Activity,
        body: String,
        code: Code,
        typed: String?,
        job: (OpenPgpCard, String?) -> T,
        failed: (Exception) -> Unit,
        done: (T) -> Unit,
    ) {
        val nfc = NfcAdapter.getDefaultAdapter(activity)
        // Once a card is being read, the job runs to its end and its outcome is delivered.
        var started = false
        val prompt = CardPrompt.show(activity, body) {
            runCatching { nfc?.disableReaderMode(activity) }
            if (!started) failed(InterruptedException())
        }
        fun work(open: () -> CardChannel) {
            started = true
            val outcome = runCatching {
                val card = OpenPgpCard(open()).apply { select() }
                val id = idOf(card)
                val held = if (code == Code.PIN) typed ?: PinCache.of(id) else typed
                if (code == Code.PIN && held == null) return@runCatching Retry
                Done(job(card, held)).also {
                    if (code == Code.PIN && typed != null)
                        PinCache.remember(id, typed, Settings(activity).pinHold)
                }
            }
            activity.runOnUiThread {
                val result = outcome.getOrElse { trouble ->
                    CardPrompt.hide(prompt)
                    if ((trouble as? OpenPgpCard.CardRefused)?.wrongCode == true) PinCache.forget()
                    AlertDialog.Builder(activity).setTitle(R.string.card_refused)
                        .setMessage(trouble.message ?: trouble.toString())
                        .setPositiveButton(android.R.string.ok, null).show()
                    failed(trouble as? Exception ?: RuntimeException(trouble))
                    return@runOnUiThread
                }
                if (result === Retry) {
                    CardPrompt.hide(prompt)
                    ask(activity, code, failed) { read(activity, body, code, it, job, failed, done) }
                    return@runOnUiThread
                }
                CardPrompt.done(prompt, activity.getString(R.string.card_read))
                prompt.window?.decorView?.postDelayed({ CardPrompt.hide(prompt) }, 900)
                @Suppress("UNCHECKED_CAST")
                done((result as Done<T>).value)
            }
        }
        // The card handed in is read at once; a reader hands over each card as it is presented.
        present?.let { work(it); return }
        nfc?.enableReaderMode(activity, { tag ->
            val iso = IsoDep.get(tag) ?: return@enableReaderMode
            work {
                iso.connect()
                iso.timeout = 5_000
                CardChannel { iso.transceive(it) }
            }
            runCatching { iso.close() }
            activity.runOnUiThread { runCatching { nfc.disableReaderMode(activity) } }
        }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
    }

    private object Retry
    private class Done<T>(val value: T)
}
