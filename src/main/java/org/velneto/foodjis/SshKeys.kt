package org.velneto.foodjis

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.SshAgent

object SshKeys {

    /** What would serve if the agent were asked now: the anchor key, if the store has it. */
    fun served(context: Context): List<SshAgent.Served> {
        // Certificates live under filesDir/certs.
        val store = CertStore(File(context.filesDir, "certs"))
        val chosen = Settings(context).anchor
        // At most one key; an anchor missing from the store serves none.
        return SshAgent.served(listOfNotNull(chosen?.let { store.get(it) }))
    }

    /** Whether anything will answer: the setting is on and an anchor key is chosen. */
    fun agentOn(context: Context): Boolean {
        val settings = Settings(context)
        return settings.sshAgent && settings.anchor != null
    }

    /**
     * The agent used to be an activity the user could enable. Carry an explicit enabled or
     * disabled state over into the setting, then reset the component to its default.
     */
    fun migrate(context: Context) {
        val from = ComponentName(context, SshAgentActivity::class.java)
        val pm = context.packageManager
        val state = pm.getComponentEnabledSetting(from)
        // The default means the user never set it: there is nothing to carry over. This also makes
        // repeated calls return here once the state has been reset.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) return
        Settings(context).sshAgent = (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
        // DONT_KILL_APP keeps the running process alive across the component change.
        pm.setComponentEnabledSetting(from, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP)
    }
}
