package org.velneto.foodjis

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.pgpid.CardSecret
import org.velneto.foodjis.pgpid.Keyserver
import org.velneto.foodjis.pgpid.ToToken
import org.velneto.foodjis.stubs.HkpServer
import org.velneto.foodjis.stubs.SoftCard
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start command: does the host's part only. It starts the keyserver stand-in and points the
 * keyservers setting at it, hands the card stand-in to [CardTap], lets the host create the app's own
 * [Foodjis], opens the screen named on the command line (Home by default) and, step by step, does
 * what a person would; then prints the text the screen shows and writes target/screens/<Screen>.png.
 *
 *     mvn -q test -Dtest=Start -Dscreen=Certs -Dsteps='type:Search=ann;click:Fetch'
 *
 * -Dserve=a.asc,b.asc     certificates the keyserver stand-in holds at start
 * -Dcard=secret.asc       a secret key put on the card stand-in first (its new codes are printed)
 * -Dextra=key=value,...   string extras of the intent that opens the screen
 * -Ddata=path             a file the screen is opened on (an ACTION_VIEW of its file: URI)
 * -Dsteps=a;b;...         type:<hint>=<text> (or type:#<n>=<text>), click:<text> (click:<text>#<n>, the
 *                         n-th that says it), span:<text> (its link), menu:<title>, file:<path> (answers the
 *                         file the screen asked for), wait:<ms>, back, show (prints the screen),
 *                         agent:list or agent:sign=<login> (an ssh client asks the agent),
 *                         select:<n>=<position> (the n-th list's choice), from:<file> (waits for
 *                         the file, then does the steps it holds: answers to what was printed);
 *                         {pin} and {admin} in a step stand for the codes -Dcard gave the card
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    private lateinit var here: Activity
    private val behind = ArrayDeque<Activity>()
    private var codes: ToToken.Codes? = null

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as Foodjis
        val server = HkpServer().start()
        Settings(app).keyservers = listOf(server.url)
        list("serve").forEach { Keyserver(listOf(server.url)).publish(File(it).readText()) }
        val card = SoftCard()
        CardTap.present = { card }
        codes = System.getProperty("card")?.takeIf { it.isNotBlank() }?.let { put(card, File(it)) }

        val screen = System.getProperty("screen")?.takeIf { it.isNotBlank() } ?: "Home"
        val intent = Intent(app, Class.forName("org.velneto.foodjis.${screen}Activity"))
        list("extra").forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        System.getProperty("data")?.takeIf { it.isNotBlank() }?.let {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(it).absoluteFile))
        }
        @Suppress("UNCHECKED_CAST")
        here = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()
        settle()
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { step ->
                println("> $step")
                act(step)
                settle()
            }
        show()
        server.close()
    }

    private fun list(name: String) =
        System.getProperty(name).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** Puts a secret key on the card stand-in, as the token screen would. */
    private fun put(card: SoftCard, file: File): ToToken.Codes {
        val secret = CardSecret.read(file.readBytes()) ?: error("not a secret key: $file")
        val codes = ToToken(OpenPgpCard(card)).write(secret.slots(null), secret.eid ?: "", "", null, null)
        println("card: ${secret.fingerprint} PIN ${codes.pin} admin ${codes.admin}")
        return codes
    }

    private fun act(said: String) {
        val step = said.replace("{pin}", codes?.pin ?: "123456").replace("{admin}", codes?.admin ?: "12345678")
        val verb = step.substringBefore(':')
        val what = step.substringAfter(':', "")
        when (verb) {
            "type" -> {
                val field = views().filterIsInstance<EditText>().firstOrNull {
                    (it.hint ?: it.contentDescription)?.toString()?.contains(what.substringBefore('='), ignoreCase = true) == true
                } ?: views().filterIsInstance<EditText>().getOrNull(what.substringBefore('=').removePrefix("#").toIntOrNull() ?: -1)
                ?: error("no field $what")
                field.setText(what.substringAfter('='))
            }
            "click" -> (what.substringAfterLast('#', "").toIntOrNull()?.let { n ->
                    views().filter { it.isShown && (it as? TextView)?.text?.toString() == what.substringBeforeLast('#') }.getOrNull(n) }
                ?: views().firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == what }
                ?: views().firstOrNull { it.isShown && (it as? TextView)?.text?.contains(what, ignoreCase = true) == true }
                ?: views().firstOrNull { it.isShown && it.contentDescription?.contains(what, ignoreCase = true) == true }
                ?: error("nothing says $what")).let { view ->
                    if (view is CompoundButton || view.hasOnClickListeners()) view.performClick()
                    else generateSequence(view.parent as? View) { it.parent as? View }
                        .firstOrNull { it.hasOnClickListeners() }?.performClick() ?: view.performClick()
                }
            "menu" -> {
                val menu = RoboMenu(here)
                here.onCreateOptionsMenu(menu)
                val item = (0 until menu.size()).map { menu.getItem(it) }
                    .firstOrNull { it.title.toString().contains(what, ignoreCase = true) } ?: error("no menu $what")
                here.onOptionsItemSelected(item)
            }
            "file" -> {
                val asked = shadowOf(here).nextStartedActivityForResult ?: error("no file asked")
                shadowOf(here).receiveResult(asked.intent, Activity.RESULT_OK,
                    Intent().setData(Uri.fromFile(File(what).absoluteFile)))
            }
            "span" -> views().filterIsInstance<TextView>().first { it.isShown && it.text.contains(what) }.let { view ->
                (view.text as android.text.Spanned).getSpans(0, view.text.length, android.text.style.ClickableSpan::class.java)
                    .first().onClick(view)
            }
            "wait" -> repeat(((what.toLongOrNull() ?: 1000) / 50).toInt()) { idle(); Thread.sleep(50) }
            "back" -> { here.finish(); here = behind.removeLastOrNull() ?: here }
            "show" -> show()
            "agent" -> agent(what)
            "from" -> {
                val file = File(what)
                while (!file.exists()) { idle(); Thread.sleep(200) }
                file.readText().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
                    println("> $it")
                    act(it)
                    settle()
                }
            }
            "select" -> views().filterIsInstance<android.widget.Spinner>()[what.substringBefore('=').toInt()]
                .setSelection(what.substringAfter('=').toInt())
            else -> error("no such step: $step")
        }
    }

    /**
     * Speaks to the SSH agent as `ssh` would ([AgentClient]): `agent:list` prints the keys served;
     * `agent:sign=<login>` asks for a login by the first key, in the background, and prints the
     * answer once the page has answered.
     */
    private fun agent(what: String) {
        val client = AgentClient()
        val keys = client.identities()
        keys.forEach { println("agent: ssh-ed25519 ${java.util.Base64.getEncoder().encodeToString(it.first)} ${it.second}") }
        val login = what.substringAfter("sign=", "").takeIf { it.isNotEmpty() } ?: return client.close()
        val blob = keys.firstOrNull()?.first ?: return client.close()
        val data = AgentClient.userauth(blob, login)
        Thread {
            val signature = client.use { it.sign(blob, data) }
            println(if (signature == null) "agent: FAILURE"
            else "agent: signed; the signature verifies: ${AgentClient.verifies(blob, data, signature)}")
        }.start()
    }

    /** Lets the main thread and the background work run, then follows a screen that was opened. */
    private fun settle() {
        repeat(10) { idle(); Thread.sleep(50) }
        val next = shadowOf(here).nextStartedActivity ?: return
        val target = next.component?.className
        if (target == null || !target.startsWith("org.velneto.foodjis.")) {
            println("(asks the system: ${next.action} ${next.type ?: ""} ${next.data ?: ""})")
            return
        }
        behind.addLast(here)
        @Suppress("UNCHECKED_CAST")
        here = Robolectric.buildActivity(Class.forName(target) as Class<Activity>, next).setup().get()
        settle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun views(): List<View> =
        (listOfNotNull(dialog()?.window?.decorView) + here.window.decorView).flatMap { walk(it) }

    private fun walk(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } }
            ?: emptyList())

    /** Prints what the screen and its dialog show, and writes their pictures. */
    private fun show() {
        val name = here::class.java.simpleName.removeSuffix("Activity")
        println("== $name ==")
        here.title?.let { println("[title] $it") }
        listOfNotNull(here.window.decorView, dialog()?.window?.decorView).forEachIndexed { i, root ->
            if (i > 0) println("== dialog ==")
            walk(root).filter { it.isShown }.forEach { view ->
                when (view) {
                    is EditText -> println("[${view.hint ?: "field"}: ${view.text}]")
                    is CompoundButton -> println("[${if (view.isChecked) "x" else " "}] ${view.text}")
                    is Button -> println("<${view.text}>")
                    is TextView -> view.text?.takeIf { it.isNotBlank() }?.let { println(it) }
                }
            }
            val file = File("target/screens/$name${if (i > 0) "-dialog" else ""}.png").apply { parentFile.mkdirs() }
            picture(root)?.let { bitmap -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            println("(picture: $file)")
        }
    }

    private fun picture(root: View): Bitmap? {
        if (root.width <= 0 || root.height <= 0) return null
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            .also { root.draw(android.graphics.Canvas(it)) }
    }
}
