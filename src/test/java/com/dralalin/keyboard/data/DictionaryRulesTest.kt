/*
 * Checks MariDictionaryRepository over an in-memory Room database, with the app context for
 * assets. The tests cover singleton creation, prefix suggestions with user and secondary-language
 * words, corrections, diacritic folding, glide decoding and spell check of suffixed forms. Dialect
 * loading and user-word insertion finish in the background, so the tests poll with waitFor before
 * asserting.
 */
package com.dralalin.keyboard.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under suggestions, corrections and spell check, on the dicts assets. */
@RunWith(RobolectricTestRunner::class)
class DictionaryRulesTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own empty in-memory
     * database and repository.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repo = MariDictionaryRepository(
        Room.inMemoryDatabaseBuilder(context, MariDatabase::class.java).build().mariWordDao(), context
    )

    /**
     * Polls every 10 ms and fails the test once 20 seconds pass without the condition becoming
     * true.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(10) }
    }

    /**
     * Dialects load one after another, and each must report loaded before the next is requested.
     */
    private fun loaded(vararg dialects: String) = dialects.forEach { d ->
        repo.ensureDialectLoaded(d)
        waitFor { repo.isDialectLoaded(d) }
    }

    /**
     * Suggestions always come for "meadow", with the fifth argument false; the optional secondary
     * dialect is passed through.
     */
    private fun words(typed: String, limit: Int, diacritics: Boolean, secondary: String? = null) =
        repo.getFastSuggestions(typed, "meadow", limit, diacritics, false, secondary).map { it.word }

    @Test fun concurrentFirstCallsShareOneDatabase() {
        // The static singleton is saved and cleared so that getInstance has to build one. It is
        // restored afterwards, so other code keeps the original instance.
        val field = MariDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        val kept = field.get(null)
        field.set(null, null)
        // Holds all eight threads until every one has started, then releases them together so
        // their first calls race.
        val go = CountDownLatch(1)
        val built = ConcurrentHashMap.newKeySet<MariDatabase>()
        // The set keeps one entry per distinct instance returned, so more than one entry means
        // more than one database was built.
        List(8) { Thread { go.await(); built += MariDatabase.getInstance(context) }.apply { start() } }
            .also { go.countDown() }.forEach { it.join() }
        // Every built database is closed before the saved instance goes back into the field.
        built.forEach { it.close() }
        field.set(null, kept)
        assertEquals(1, built.size)
    }

    @Test fun suggestionsAndCorrectionsForAPrefix() {
        loaded("meadow", "russian")
        // The user word reaches userWordSet asynchronously, hence the wait before querying.
        runBlocking { repo.addUserWord("ӱдыркай", "") }
        waitFor { "ӱдыркай" in repo.userWordSet }
        // The prefix is capitalized and the fifth argument is true here, unlike in words().
        val items = repo.getFastSuggestions("Ӱды", "meadow", 8, false, true, null)
        assertEquals(DictionarySource.USER, items.first { it.word == "ӱдыркай" }.source)
        assertTrue(items.any { it.word == "ӱдыр" && it.source == DictionarySource.MEADOW })
        // The secondary language fills in only when the primary gives fewer than five words.
        assertTrue("спасибо" in words("спа", 8, false, "russian"))
        // A one-letter prefix with a limit of 30 gives the primary dialect enough words, so the
        // secondary does not fill in.
        assertFalse("красный" in words("к", 30, false, "russian"))
        // A single wrong letter is expected to give exactly one correction.
        assertEquals(listOf("ӱдыр"), repo.getFastCorrectionCandidates("ӱдвр", "meadow", 4))
        // The path contains a stray key between the word's letters, and decoding must still rank
        // the word first.
        assertEquals("ӱдыр", runBlocking { repo.decodeGlidePath(listOf("ӱ", "д", "ф", "ы", "р"), "meadow", 8) }.first().word)
    }

    @Test fun diacriticsFoldOnlyWhenAllowed() {
        loaded("meadow")
        // Corrections fold the diacritic letter even with folding off. Suggestions fold it only
        // when the diacritics flag is true.
        assertEquals("ӱдыр", repo.getFastCorrectionCandidates("удыр", "meadow", 4).first())
        assertTrue("ӱдыр" in words("удыр", 8, true))
        assertFalse("ӱдыр" in words("удыр", 8, false))
    }

    @Test fun spellCheckOfSuffixedForms() = runBlocking {
        loaded("meadow")
        // A capitalized stem plus suffixes counts as correct. The second check uses the "olyk"
        // dialect list.
        assertTrue(repo.checkWordSpellingMultilingual("Ӱдырвлакын", listOf("meadow"), false).isCorrect)
        assertTrue(repo.checkWordSpellingMultilingual("пеледышлан", listOf("olyk"), false).isCorrect)
        // An unaccepted suffix is reported wrong, and the stem with its plural suffix comes back
        // as a suggestion.
        val wrong = repo.checkWordSpellingMultilingual("ӱдырвлакше", listOf("meadow"), false)
        assertFalse(wrong.isCorrect)
        assertTrue("ӱдырвлак" in wrong.suggestions)
        // Once added as a user word, the same form passes the spell check.
        repo.addUserWord("ӱдырвлакше", "")
        waitFor { "ӱдырвлакше" in repo.userWordSet }
        assertTrue(repo.checkWordSpellingMultilingual("ӱдырвлакше", listOf("meadow"), false).isCorrect)
    }
}
