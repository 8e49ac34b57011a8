/*
 * Tests several screens driven through Robolectric. It checks the home summary of the anchor, each
 * choice in the settings screen, and an ownertrust import that can be undone. It also checks the
 * journal screen updating live and the chain of screens reached by the door at the bottom. The
 * local `views` walks the view tree depth first, parent before children. `texts`, `tap` and `pick`
 * build on it: `tap` clicks a text, or its parent when the text itself has no click listener.
 */
package org.velneto.foodjis

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pgpainless.PGPainless
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.velneto.foodjis.pgpid.AutoExpire
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.Credit
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.PinCache
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * A getter, so each use reads the current application. The cast gives access to `store`.
     */
    private val app get() = RuntimeEnvironment.getApplication() as Foodjis

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    private fun root(activity: Activity): View = activity.window.decorView

    /**
     * A text view without a listener is taken to sit in a clickable row, so the row is clicked
     * instead.
     */
    private fun tap(root: View, text: String) =
        views(root).filterIsInstance<TextView>().first { it.text.toString() == text }
            .let { if (it.hasOnClickListeners()) it else it.parent as View }.performClick()

    /**
     * Taps a choice in the latest alert dialog, such as the chooser a setting opens.
     */
    private fun pick(text: String) = tap(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, text)

    /**
     * Each call makes a fresh key ring and returns only its public cert, encoded.
     */
    private fun key(uid: String) =
        PGPainless.extractCertificate(PGPainless.generateKeyRing().modernKeyRing(uid)).encoded

    @Test
    fun homeSumsUpTheAnchor() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertTrue(texts(root(home.get())).contains(app.getString(R.string.home_no_card)))
        // `importCert` returns the fingerprint, which is made the anchor.
        Settings(app).anchor = app.store.importCert(key("Ann Lee <ann@example.org>"))
        // Home reads the anchor again on resume, so a pause and resume shows the new one.
        home.pause().resume()
        assertTrue(texts(root(home.get())).containsAll(listOf("Ann Lee", "Certified")))
    }

    @Test
    fun confSavesEachChoice() {
        // A PIN is held before the screen opens, so the hold change below can be seen to forget
        // it.
        PinCache.remember("0001", "123456", PinCache.Hold.HOUR)
        val conf = Robolectric.buildActivity(ConfActivity::class.java).setup().get()
        (views(root(conf)).first { it is EditText } as EditText).setText("hkp://127.0.0.1:11371\nnot a server")
        assertEquals(listOf("hkp://127.0.0.1"), Settings(app).keyservers)
        // The invalid line is reported on the screen, ending with its own text.
        assertTrue(texts(root(conf)).any { it.endsWith(": not a server") })

        // "15 minutes" is the label of the current hold. Tapping it opens the chooser that `pick`
        // answers.
        tap(root(conf), "15 minutes")
        pick("1 hour")
        assertEquals(PinCache.Hold.HOUR, Settings(app).pinHold)
        // Changing the hold forgets any PIN already held.
        assertNull(PinCache.held())

        tap(root(conf), "2 years")
        pick("1 year")
        assertEquals(AutoExpire.YEAR, Settings(app).autoExpire)
        // The auto-expire choice is also applied at once to `Cert.defaultLent`.
        assertEquals(AutoExpire.YEAR, Cert.defaultLent)
    }

    @Test
    fun ownertrustImportThenUndoRestoresTheCredits() {
        val fp = app.store.importCert(key("Cy <cy@example.org>"))
        Settings(app).setCredit(fp, Credit.MARGINAL)
        // An ownertrust file: the comment line adds nothing, and level 5 on the cert's fingerprint
        // becomes `Credit.FULL`, up from `MARGINAL`.
        val file = File(app.cacheDir, "trust.txt").apply { writeText("# gpg\n$fp:5:\n") }
        val conf = Robolectric.buildActivity(ConfActivity::class.java).setup().get()
        tap(root(conf), "Import a file")
        // Peeked rather than taken, so the same request can be answered below.
        val asked = shadowOf(conf).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        shadowOf(conf).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Before Apply, the screen only previews the change: no cert is new and one credit is
        // raised.
        assertTrue(texts(root(conf)).any { it.contains("0 new, 1 raised") })

        tap(root(conf), "Apply")
        assertEquals(Credit.FULL, Settings(app).creditOf(fp))
        // The undo button names the imported file and how many credits it changed, and restores
        // the credits from before.
        tap(root(conf), "Undo trust.txt (1 credit)")
        assertEquals(Credit.MARGINAL, Settings(app).creditOf(fp))
    }

    @Test
    fun journalShowsLinesAsTheyCome() {
        // The watcher set before (the app's, which saves) still hears of the line while shown.
        var heard = false
        // Records whether the line was already in the journal when the earlier watcher was called.
        val before: () -> Unit = { if (Journal.lines().any { it.args == listOf("Zed") }) heard = true }
        Journal.watcher = before
        val journal = Robolectric.buildActivity(JournalActivity::class.java).setup()
        // Idling lets the posted update reach the screen before it is read.
        Journal.said(R.string.journal_cert_new, "Zed")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(root(journal.get())).any { it.endsWith("Zed: new") })
        assertTrue(heard)
        journal.pause().stop()
        // Once the screen stops, the watcher in place before is restored, as the same object.
        assertSame(before, Journal.watcher)
    }

    @Test
    fun theDoorBelowLeadsDownTheColumn() {
        var screen: Activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        for (next in listOf(ConfActivity::class.java, AboutActivity::class.java, ChangelogActivity::class.java)) {
            // Each screen's door is the text that starts with the down glyph. Clicking it starts
            // the next screen, whose intent is taken and used to build that screen.
            views(root(screen)).filterIsInstance<TextView>().first { it.text.startsWith("\u2304") }.performClick()
            val intent = shadowOf(screen).nextStartedActivity
            assertEquals(next.name, intent.component?.className)
            screen = Robolectric.buildActivity(next, intent).setup().get()
        }
        assertTrue(texts(root(screen)).contains("What's new"))
        // The changelog ends the column: a swipe down there does nothing and starts no screen.
        assertFalse(Swipes.down(screen))
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
