/*
 * Sets up the shared hooks and state at process start. A daemon thread then seeds the web of trust
 * if the store is empty and loops forever: it waits a calm interval, refreshes the store in
 * batches through burst, and deletes certificates the Keep settings no longer keep. When
 * persistence is on, the journal is restored before its watcher is installed, and each later
 * change rewrites the journal file.
 */
package org.velneto.foodjis

import android.app.Application
import org.json.JSONArray
import org.json.JSONObject
import org.velneto.foodjis.openpgp.Waiting
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay
import org.velneto.foodjis.pgpid.CertGet
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.Parcimony
import org.velneto.foodjis.pgpid.Refresh
import org.velneto.foodjis.pgpid.Sweep
import org.velneto.foodjis.pgpid.WoTSeed
import org.velneto.foodjis.pgpid.Words
import java.io.File

/**
 * The app's start: sets up what the parts share, then refreshes the store in the background in
 * calm, spread-out bursts (see [Parcimony]) and sweeps out what the Keep settings let go.
 */
class Foodjis : Application() {

    /**
     * One certificate store shared across the app, kept under filesDir/certs.
     */
    val store by lazy { CertStore(File(filesDir, "certs")) }

    /** Where the journal is kept across restarts while [Settings.persistent] is on. */
    private val journalFile by lazy { File(filesDir, "journal.json") }

    override fun onCreate() {
        super.onCreate()
        // These hooks let code without a Context resolve strings, so they are set before anything
        // can write to the journal.
        Words.text = { id, args -> getString(id, *args) }
        Words.plural = { id, count, args -> resources.getQuantityString(id, count, *args) }
        registerActivityLifecycleCallbacks(History)
        val settings = Settings(this)
        Cert.defaultLent = settings.autoExpire
        // Restoring runs before Journal.watcher is assigned at the next step, so restored lines
        // cannot trigger a save.
        if (settings.persistent) restoreJournal()
        SshKeys.migrate(this)
        SshAgentServer.ensure(this)
        Settings.onAnchor = { SshAgentServer.ensure(this) }
        // Settings are read again on each change, so turning persistence off stops saving without
        // a restart.
        Journal.watcher = { if (Settings(this).persistent) saveJournal() }
        Waiting(File(cacheDir, "waiting")).sweep()
        // The loop never ends, but as a daemon thread it does not keep the process alive.
        // runCatching keeps one failed burst from ending the loop.
        Thread {
            WoTSeed.seedIfEmpty(store, CertGet(store, Settings(this).keyserver()))
            while (true) {
                Thread.sleep(Parcimony.calm())
                runCatching { burst() }
            }
        }.apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    /**
     * One burst: each batch re-asked from the keyservers and marked touched, a gap between
     * batches; then the certs the Keep settings no longer keep are deleted.
     */
    fun burst(now: Long = System.currentTimeMillis(), gap: () -> Long = { Parcimony.gap() }) {
        val settings = Settings(this)
        val certGet = CertGet(store, settings.keyserver())
        // The first batch starts at once; a gap is slept only before each later batch.
        Parcimony.burst(store.touched(), now).forEachIndexed { index, batch ->
            if (index > 0) Thread.sleep(gap())
            Refresh.run(store, certGet, batch, depth = 0)
            // Batches are marked touched after their refresh, and store.touched() is what the next
            // burst plans from.
            store.touch(batch)
        }
        val wot = settings.wot(store)
        val certs = store.list().map { Cert.of(it, trust = wot) }
        // now is in milliseconds, and the sweep is given seconds.
        Sweep.stale(certs, store.arrivals(), settings.keepUsable, settings.keepUnusable, now / 1000)
            .forEach { cert ->
                if (store.delete(cert.fingerprint)) Journal.said(R.string.journal_swept, CertDisplay.name(cert))
            }
    }

    @Synchronized
    private fun saveJournal() {
        val lines = JSONArray()
        for (line in Journal.lines()) lines.put(JSONObject()
            .put("at", line.at).put("tone", line.tone.name)
            .put("message", resources.getResourceEntryName(line.message))
            .put("args", JSONArray(line.args)))
        runCatching { journalFile.writeText(lines.toString()) }
    }

    /**
     * A missing or malformed file ends the restore at that point, keeping the lines already
     * restored.
     */
    private fun restoreJournal() = runCatching {
        val lines = JSONArray(journalFile.readText())
        for (i in 0 until lines.length()) {
            val line = lines.getJSONObject(i)
            val message = resources.getIdentifier(line.getString("message"), "string", packageName)
            val args = line.getJSONArray("args").let { a -> Array(a.length()) { a.get(it) } }
            // A saved name that no longer resolves gives 0, and that line is skipped.
            if (message != 0) Journal.restore(line.getLong("at"), Journal.Tone.valueOf(line.getString("tone")), message, *args)
        }
    }
}
