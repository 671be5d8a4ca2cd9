/*
 * Runs the app under Robolectric with native graphics, so views really draw. It starts the main
 * activity, then a keyboard service whose input view sits under an EditText in a bare activity,
 * then the spell-checker service reached through its binder interface. Before each capture the
 * main looper is drained, so that Compose has composed and laid out. write() then stores the
 * screen as a PNG and lists its semantics. Spell-check results come back through a session
 * listener and are written one line per word.
 */
package com.dralalin.keyboard

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.inputmethodservice.InputMethodService
import android.os.Bundle
import android.os.Looper
import android.service.textservice.SpellCheckerService
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.android.internal.textservice.ISpellCheckerService
import com.android.internal.textservice.ISpellCheckerServiceCallback
import com.android.internal.textservice.ISpellCheckerSession
import com.android.internal.textservice.ISpellCheckerSessionListener
import com.dralalin.keyboard.service.MariInputMethodService
import com.dralalin.keyboard.service.MariSpellCheckerService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start example: Robolectric, the host, starts the app, the keyboard for a text field and the spell
 * checker as Android would, and this writes what each shows under target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * Created when the test class is built, relative to the test's working directory. mkdirs
     * leaves an existing folder as it is, and files inside it are overwritten on each run.
     */
    private val out = File("target/start").apply { mkdirs() }

    @Test
    fun start() {
        // setup() takes the activity through create, start, resume and visible. Without the idle()
        // that follows, the first Compose frame may not have run before the capture.
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        write("main", app.window.decorView)

        // A plain ComponentActivity holds the field and the keyboard's input view in one vertical
        // layout, so both land in the same screenshot.
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The service is only created, never bound, so onCreateInputView is called by hand to get
        // its view.
        val keyboard = Robolectric.buildService(MariInputMethodService::class.java).create().get()
        val field = EditText(host)
        host.setContentView(LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
            addView(keyboard.onCreateInputView())
        })
        field.requestFocus()
        val info = EditorInfo()
        // Fills info with the field's input type and options, and returns the connection that the
        // keyboard will type into.
        val connection = field.onCreateInputConnection(info)
        // doStartInput is not public on InputMethodService, so reflection hands the service the
        // connection and EditorInfo before onStartInputView, the way a real start does. The last
        // argument is the restarting flag.
        InputMethodService::class.java
            .getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(keyboard, connection, info, false)
        keyboard.onStartInputView(info, false)
        idle()
        write("keyboard", host.window.decorView)

        // Each word's index becomes the cookie and sequence of its TextInfo, so that
        // words[r.cookie] maps every result back to its word.
        val words = listOf("йоча", "пӧрт", "кнгиа", "hello")
        val results = ArrayList<SuggestionsInfo>()
        // Binding with the SpellCheckerService action returns the binder that the framework's
        // spell-checker client would talk to.
        val binder = Robolectric.buildService(MariSpellCheckerService::class.java).create().get()
            .onBind(Intent(SpellCheckerService.SERVICE_INTERFACE))
        // Sentence-level callbacks are ignored here; only per-word results are kept.
        val listener = object : ISpellCheckerSessionListener.Stub() {
            override fun onGetSuggestions(r: Array<SuggestionsInfo>) { results += r }
            override fun onGetSentenceSuggestions(r: Array<SentenceSuggestionsInfo>) {}
        }
        // The session is opened for the "mhr" locale, and the words are sent once the callback
        // reports the session. The file below is written straight after this call with no wait, so
        // it lists only results delivered before the call returns.
        ISpellCheckerService.Stub.asInterface(binder).getISpellCheckerSession("mhr", listener, Bundle(), 0,
            object : ISpellCheckerServiceCallback.Stub() {
                override fun onSessionCreated(session: ISpellCheckerSession) {
                    // Asks for up to 5 suggestions per word, with sequentialWords set to false.
                    session.onGetSuggestionsMultiple(Array(words.size) { TextInfo(words[it], it, it) }, 5, false)
                }
            })
        // Each line holds the word, its attribute bit flags as an integer, and its suggestion
        // list. A word that got no result simply has no line.
        File(out, "spellchecker.txt").writeText(results.joinToString("\n") { r ->
            "${words[r.cookie]}: attributes=${r.suggestionsAttributes} " +
                List(r.suggestionsCount) { r.getSuggestionAt(it) }
        } + "\n")
    }

    /**
     * Runs every task queued on Robolectric's paused main looper, including pending layout and
     * Compose frames.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The screen as a PNG and its views' semantics (texts and descriptions) as text. */
    private fun write(name: String, view: View) {
        // Uses the view's laid-out size. Bitmap.createBitmap throws if either side is 0, so this
        // needs a prior layout pass.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect.
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val lines = ArrayList<String>()
        // Compose roots show up as ViewRootForTest. Merged semantics fold child texts into the
        // node that merges them, which yields one line per merged node.
        fun walk(v: View) {
            if (v is ViewRootForTest) v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).forEach { node ->
                val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
                // Nodes with neither text nor description are skipped. Each line gives
                // root-relative bounds, then text, then description.
                if (text != null || description != null) lines += "${node.boundsInRoot} ${text ?: ""} ${description ?: ""}".trim()
            }
            // The walk goes on below a Compose root too, so nested Compose views also get listed.
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        File(out, "$name.txt").writeText(lines.joinToString("\n") + "\n")
    }
}
