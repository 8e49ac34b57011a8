package org.velneto.foodjis

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The SSH agent's page: whether the agent listens on [SshAgentServer.PORT], the keys it serves with
 * their `authorized_keys` lines, and the sign it is asked for, allowed with the card or refused.
 * While shown it is the agent's [SshAgentServer.Page]; with the setting off it keeps a temporary
 * listener up until it goes.
 */
class SshAgentActivity : Screen(), SshAgentServer.Page {

    private val listening by lazy { Prose.note(this, "") }
    private val keys by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    private val question by lazy { TextView(this).apply { textSize = 15f } }
    /** The pending sign and its two answers; gone while nothing is asked. */
    private val asking by lazy {
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(question)
            addView(FlowRow(this@SshAgentActivity).apply {
                addView(Buttons.compact(this@SshAgentActivity, getString(R.string.sshagent_allow)) { allow() })
                addView(Buttons.compact(this@SshAgentActivity, getString(R.string.sshagent_refuse)) { refuse() })
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.sshagent_title)
        show(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(listening)
            addView(asking)
            addView(Prose.heading(this@SshAgentActivity, getString(R.string.sshagent_keys)))
            addView(Prose.note(this@SshAgentActivity, getString(R.string.sshagent_keys_note)))
            addView(keys)
        })
    }

    override fun onStart() {
        super.onStart()
        // A temporary start leaves the listener the setting keeps as it is.
        val up = SshAgentServer.start(this, SshAgentServer.Gate.OPEN, temporary = true)
        listening.text = getString(when {
            !up -> R.string.sshagent_silent
            SshAgentServer.temporary -> R.string.sshagent_listening_page
            else -> R.string.sshagent_listening
        }, SshAgentServer.PORT)
        keys.removeAllViews()
        val served = SshKeys.served(this)
        if (served.isEmpty()) keys.addView(Prose.note(this, getString(R.string.sshagent_keys_none)))
        served.forEach {
            keys.addView(Prose.value(this, it.line).apply { textSize = 12f; setTextIsSelectable(true) })
        }
        SshAgentServer.page = this
        asked()
    }

    override fun onStop() {
        SshAgentServer.page = null
        // Leaving refuses what is asked; a temporary listener goes with the page.
        SshAgentServer.cancel()
        if (SshAgentServer.temporary) SshAgentServer.stop()
        super.onStop()
    }

    /** Shows the pending sign: the key, and the login or that it signs for git. */
    override fun asked() {
        val pending = SshAgentServer.pending
        asking.visibility = if (pending == null) View.GONE else View.VISIBLE
        if (pending == null) return
        val key = pending.fingerprint.chunked(4).joinToString(" ")
        question.text = if (pending.git) getString(R.string.sshagent_asked_git, key)
        else getString(R.string.sshagent_asked_login, pending.login, key)
    }

    override fun unused() = say(getString(R.string.sshagent_unused), StatusLine.Tone.CALM)

    /** Has the card sign the challenge with its authentication key, and hands the signature over. */
    private fun allow() {
        val pending = SshAgentServer.pending ?: return asked()
        CardTap.run(this, getString(R.string.sshagent_card), CardTap.Code.PIN, { card, pin ->
            // Authentication takes PW1 as deciphering does.
            card.verify(pin!!)
            card.authenticate(pending.challenge)
        }, failed = { refuse() }) { signature ->
            SshAgentServer.answer(signature)
            asking.visibility = View.GONE
            say(getString(R.string.sshagent_allowed))
        }
    }

    private fun refuse() {
        SshAgentServer.cancel()
        asking.visibility = View.GONE
        say(getString(R.string.sshagent_refused), StatusLine.Tone.REFUSED)
    }
}
