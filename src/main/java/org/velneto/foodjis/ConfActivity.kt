/*
 * Builds one scrolling column of settings controls, each writing its new value to settings as soon
 * as the user changes it. The ownertrust section works in stages. Export writes the current
 * credits to a file and shares it. Import opens a document picker whose result returns through
 * onActivityResult, which parses the file and stores it in picked. trust() then shows a preview
 * and an apply button, and applying clears picked. onResume rebuilds the trust section and the
 * list of allowed apps, because both depend on state that can change while other screens are open.
 */
package org.velneto.foodjis

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.FileProvider
import org.velneto.foodjis.openpgp.Consent
import org.velneto.foodjis.pgpid.AutoExpire
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.Keep
import org.velneto.foodjis.pgpid.Keyserver
import org.velneto.foodjis.pgpid.Ownertrust
import org.velneto.foodjis.pgpid.PinCache
import java.io.File

/**
 * Every choice in [Settings], each with its current value and saved as soon as it changes; the
 * credits exported and imported as GnuPG ownertrust; the apps allowed to ask for answers.
 */
class ConfActivity : Screen() {

    /** Which credits an import may overwrite. */
    private var rule = Ownertrust.Rule.PGPID

    /** The name and the lines of the ownertrust file picked, until they are applied. */
    private var picked: Pair<String, List<Pair<String, Int>>>? = null

    /**
     * Both containers are emptied and refilled by trust() and apps() on every call. They are lazy
     * so that onCreate can add them to the column before onResume first fills them.
     */
    private val trust by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    private val allowed by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }

    /** The apps allowed, as PgpActivity keeps them. */
    private val consent get() = Consent(File(filesDir, "consent"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The settings are read once here for the initial values shown, while every listener below
        // writes through settings again at the moment of change.
        val s = settings
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun add(view: View) = column.addView(view)

        add(Prose.heading(this, getString(R.string.conf_keyservers)))
        val unreadable = AlertLine(this)
        // The watcher is attached only after setText, so filling the field with the saved servers
        // does not save or check them again.
        add(EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // The defaults are blank: no server is named until the user names one.
            setText(s.keyservers.filter { it.isNotBlank() }.joinToString("\n"))
            addTextChangedListener(Fields.watch {
                // Every line is saved as typed, blank ones included. takeIf turns an empty list of
                // unreadable lines into null, so say gets null when every line can be read.
                val lines = text.toString().lines()
                settings.keyservers = lines
                unreadable.say(Keyserver.unreadable(lines).takeIf { it.isNotEmpty() }
                    ?.let { getString(R.string.conf_unreadable, it.joinToString(", ")) })
            })
        })
        add(unreadable)
        add(toggle(getString(R.string.conf_ask_every), s.askEvery) { settings.askEvery = it })

        add(Prose.heading(this, getString(R.string.conf_certs)))
        add(choice(R.string.conf_keep_usable, Keep.entries, s.keepUsable, ::keepLabel) { settings.keepUsable = it })
        add(choice(R.string.conf_keep_unusable, Keep.entries, s.keepUnusable, ::keepLabel) { settings.keepUnusable = it })
        add(choice(R.string.conf_auto_expire, AutoExpire.entries, s.autoExpire, {
            // Days become whole years by integer division, and that count picks both the plural
            // form and the number shown: 730 days gives 2.
            resources.getQuantityString(R.plurals.conf_years, it.days / 365, it.days / 365)
        }) {
            settings.autoExpire = it
            // Foodjis sets Cert.defaultLent from this setting at startup; setting it here too
            // means the running process follows the new choice without a restart.
            Cert.defaultLent = it
        })
        add(Prose.heading(this, getString(R.string.token_title)))
        add(choice(R.string.conf_pin_hold, PinCache.Hold.entries, s.pinHold, { PinNote.holdLabel(this, it) }) {
            // The setting forgets a PIN held under the old hold.
            settings.pinHold = it
        })
        add(Prose.heading(this, getString(R.string.journal_title)))
        add(toggle(getString(R.string.conf_persistent), s.persistent) { settings.persistent = it })

        add(Prose.heading(this, getString(R.string.sshagent_title)))
        add(toggle(getString(R.string.conf_ssh_agent, SshAgentServer.PORT), s.sshAgent) {
            settings.sshAgent = it
            // Turning the switch on starts the agent server at once, and turning it off stops it,
            // beyond saving the choice.
            if (it) SshAgentServer.ensure(this) else SshAgentServer.stop()
        })
        add(FlowRow(this).apply {
            addView(Buttons.compact(this@ConfActivity, getString(R.string.conf_ssh_page)) {
                Menus.go(this@ConfActivity, SshAgentActivity::class.java)
            })
        })

        add(Prose.heading(this, getString(R.string.conf_ownertrust)))
        add(FlowRow(this).apply {
            addView(Buttons.compact(this@ConfActivity, getString(R.string.conf_ownertrust_export)) { export() })
            addView(Buttons.compact(this@ConfActivity, getString(R.string.conf_ownertrust_import)) {
                this@ConfActivity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT)
            })
        })
        // The rule is held only in this activity's field and is not saved, so it starts again at
        // PGPID whenever the activity is created. Changing it redraws the import preview under the
        // new rule.
        add(choice(R.string.conf_ownertrust_rule, Ownertrust.Rule.entries, rule, ::ruleLabel) {
            rule = it
            trust()
        })
        add(trust)

        add(Prose.heading(this, getString(R.string.conf_allowed)))
        add(allowed)
        show(column)
    }

    override fun onResume() {
        super.onResume()
        // Redrawn on every resume, so the undo button and the list of allowed apps reflect changes
        // made elsewhere.
        trust()
        apps()
    }

    /** A choice among [entries], its current value under its label; a tap offers the others. */
    private fun <T> choice(label: Int, entries: List<T>, current: T, name: (T) -> String, pick: (T) -> Unit): View {
        val value = TextView(this).apply {
            text = name(current)
            textSize = 16f
            setTextColor(getColor(R.color.brand_secondary))
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, dp(8))
            setBackgroundResource(FicheView.selectableBackground(this@ConfActivity))
            addView(Prose.note(this@ConfActivity, getString(label)))
            addView(value)
            setOnClickListener {
                // The dialog reports an index into entries.map(name), which keeps the order of
                // entries, so entries[i] is the item whose label was tapped. The value shown is
                // updated in place.
                ChoiceDialog.show(this@ConfActivity, getString(label), entries.map(name)) { i ->
                    pick(entries[i])
                    value.text = name(entries[i])
                    say(getString(R.string.conf_saved))
                }
            }
        }
    }

    /**
     * The listener is set after isChecked, so setting the initial state does not save it or show
     * the saved message.
     */
    private fun toggle(label: String, on: Boolean, set: (Boolean) -> Unit) = Switch(this).apply {
        text = label
        isChecked = on
        setPadding(0, dp(8), 0, dp(8))
        setOnCheckedChangeListener { _, now ->
            set(now)
            say(getString(R.string.conf_saved))
        }
    }

    /**
     * The when must cover every Keep entry, so a new entry cannot compile until it has a label
     * here.
     */
    private fun keepLabel(keep: Keep) = getString(when (keep) {
        Keep.DAY -> R.string.keep_day
        Keep.WEEK -> R.string.keep_week
        Keep.MONTH -> R.string.keep_month
        Keep.THREE_MONTHS -> R.string.keep_three_months
        Keep.YEAR -> R.string.keep_year
        Keep.FOREVER -> R.string.keep_forever
    })

    private fun ruleLabel(rule: Ownertrust.Rule) = getString(when (rule) {
        Ownertrust.Rule.PGPID -> R.string.rule_pgpid
        Ownertrust.Rule.UNSET -> R.string.rule_unset
        Ownertrust.Rule.ANY -> R.string.rule_any
    })

    /** The credits as an ownertrust file, shared. */
    private fun export() {
        val text = Ownertrust.export(settings.credits, settings.anchor)
        // An empty export ends here, before any file is written or shared.
        if (text.isEmpty()) return say(getString(R.string.conf_ownertrust_nothing), StatusLine.Tone.CALM)
        // Under cacheDir/cards, the files the "<package>.cards" provider hands out.
        val file = File(File(cacheDir, "cards").apply { mkdirs() }, "ownertrust.txt").apply { writeText(text) }
        // The read-grant flag lets the receiving app open the content URI from the provider.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.cards", file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, getString(R.string.cert_share)))
    }

    @Deprecated("Activity results as the platform gives them")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Any other request, a cancelled pick, or a result without a URI is ignored.
        if (requestCode != IMPORT || resultCode != RESULT_OK || uri == null) return
        // A failed open, including a null stream caught by !!, or a failed read becomes a failure
        // here. Either failure, or a parse that gives null, ends with the unreadable message.
        val text = runCatching { contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() } }
        val lines = text.getOrNull()?.let(Ownertrust::parse)
            ?: return say(getString(R.string.conf_ownertrust_unreadable), StatusLine.Tone.REFUSED)
        // Only the part after the last '/' is kept as the name: a segment "Download/trust.txt"
        // gives "trust.txt". If there is no segment, the name is empty.
        picked = (uri.lastPathSegment?.substringAfterLast('/') ?: "") to lines
        trust()
    }

    /** What an import picked would do, and the undo of the last one. */
    private fun trust() {
        // The section is cleared first so that repeated calls do not stack previews or buttons.
        trust.removeAllViews()
        val s = settings
        picked?.let { (name, lines) ->
            val store = store
            // The plan compares the picked lines with the credits held now, under the current rule
            // and anchor. The last argument tells it whether a fingerprint is in the store.
            val plan = Ownertrust.plan(lines, s::creditOf, rule, s.anchor, null) { store.get(it) != null }
            trust.addView(Journey.paragraph(this, getString(R.string.conf_ownertrust_plan, name,
                plan.count(Ownertrust.Change.NEW), plan.count(Ownertrust.Change.RAISED),
                plan.count(Ownertrust.Change.LOWERED), plan.count(Ownertrust.Change.SAME),
                plan.skipped.values.sum())))
            trust.addView(Buttons.compact(this, getString(R.string.conf_ownertrust_apply)) {
                // Only steps that change a credit are applied, as a map from fingerprint to new
                // credit. If every step is SAME, nothing is applied, yet picked is still cleared
                // and the message reports 0.
                val changes = plan.steps.filter { it.change != Ownertrust.Change.SAME }
                    .associate { it.fingerprint to it.to }
                if (changes.isNotEmpty()) settings.applyCredits(changes, name)
                picked = null
                say(resources.getQuantityString(R.plurals.conf_ownertrust_applied, changes.size, changes.size))
                // Redrawing after applying shows the undo button if settings now holds a
                // creditsUndo.
                trust()
            })
        }
        // The undo button appears whenever settings keeps an undo, whether or not an import is
        // picked.
        s.creditsUndo?.let { undo ->
            trust.addView(Buttons.compact(this,
                resources.getQuantityString(R.plurals.conf_ownertrust_undo, undo.count, undo.count, undo.label)) {
                // undoCredits returns the number of credits restored, which the message reports.
                val undone = settings.undoCredits()
                say(resources.getQuantityString(R.plurals.conf_ownertrust_undone, undone, undone))
                trust()
            })
        }
    }

    /** The apps allowed, each of which can be forgotten. */
    private fun apps() {
        allowed.removeAllViews()
        val all = consent.all()
        if (all.isEmpty()) allowed.addView(Prose.note(this, getString(R.string.conf_allowed_none)))
        for (app in all) {
            // A package whose label cannot be looked up, for example one no longer installed, is
            // listed under its package name.
            val name = runCatching {
                packageManager.getApplicationLabel(packageManager.getApplicationInfo(app, 0)).toString()
            }.getOrDefault(app)
            allowed.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(Prose.value(this@ConfActivity, name), LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f,
                ))
                addView(Buttons.compact(this@ConfActivity, getString(R.string.conf_forget)) {
                    // After forgetting, the list is rebuilt from the consent file, so the row
                    // disappears.
                    consent.forget(app)
                    say(getString(R.string.conf_forgotten, name))
                    apps()
                })
            })
        }
    }

    /**
     * IMPORT is the request code that onActivityResult matches to recognise the ownertrust file
     * picker.
     */
    companion object {
        /** The request under which the ownertrust file picked comes back. */
        private const val IMPORT = 61
    }
}
