/*
 * Drives the dictionary screen and the personal dictionary end to end under Robolectric, through
 * MainActivity's Compose UI, and checks the results both on screen and in the word DAO. The
 * helpers first scroll the single scrollable container to a matching node and only then act on it,
 * so list rows that are not composed yet can still be reached; type and click are built on find.
 * Every dictionary test starts with openDictionary, which waits until the database holds at least
 * the seeded words, so searches and counts see them. Document pickers are answered by pick, which
 * waits for the started activity-for-result and returns a URI. The sync test serves JSON and plain
 * text from a local HttpServer, then stops it to check the offline report.
 */
package com.dralalin.keyboard.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.dralalin.keyboard.MainActivity
import com.dralalin.keyboard.premium.PremiumManager
import com.dralalin.keyboard.premium.PremiumSource
import com.dralalin.keyboard.spell.SharedCheckers
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The dictionary screen and the personal dictionary, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DictionaryScreenTest {
    /**
     * Launches MainActivity before each test; its activity is the context for the database and for
     * the shadows used by pick.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every use asks MariDatabase.getInstance again with the rule's current activity.
     */
    private val dao get() = MariDatabase.getInstance(compose.activity).mariWordDao()

    /**
     * runBlocking turns the suspending DAO call into a plain value, so it can be used inside
     * waitUntil predicates and assertions.
     */
    private fun count() = runBlocking { dao.getWordCount() }

    /**
     * performScrollToNode brings a lazily composed item into the tree, and the second lookup then
     * scrolls that node itself into view. onNode requires exactly one scrollable node on the
     * screen, or it fails.
     */
    private fun find(m: SemanticsMatcher) = compose.onNode(hasScrollAction()).performScrollToNode(m).let { compose.onNode(m).performScrollTo() }
    private fun open(title: String) = find(hasText(title)).performClick()
    /**
     * Fields are found by the hint text they show, and performTextReplacement replaces their whole
     * content.
     */
    private fun type(field: String, text: String) = find(hasSetTextAction() and hasText(field)).performTextReplacement(text)
    private fun searchFor(query: String) {
        // Scrolls back to index 0 so the search field is composed again, because it is taken as
        // the first settable text node.
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(query)
    }
    private fun click(text: String) = find(hasText(text) and hasClickAction()).performClick()
    /**
     * fetchSemanticsNodes returns an empty list instead of throwing, so shown can be polled. With
     * substring false, the whole text must match.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    /**
     * The 20 s limit gives the database and background loading time to finish.
     */
    private fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(20_000) { shown(text, substring) }

    /** Answers the document picker the screen started with [uri]. */
    private fun pick(uri: Uri) {
        // The shadow records activities started for result instead of launching them.
        val activity = shadowOf(compose.activity)
        compose.waitUntil { activity.peekNextStartedActivityForResult() != null }
        // Feeds RESULT_OK with the URI back to the caller of that exact intent, as if the user had
        // picked a document.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun openDictionary() {
        // Searches for seeded words only find them once the initial seed is in the database.
        compose.waitUntil(20_000) { count() >= DefaultMariDictionary.initialWords.size }
        open("Словарь")
        // The search field's text is longer than this label, so the match is a substring.
        waitText("Поиск слова", substring = true)
    }

    @Test fun searchShowsWordTranslationAndDialect() {
        openDictionary()
        searchFor("салам")
        waitText("Перевод: привет")
        // The dialect label can appear on several rows, so only the first is checked.
        compose.onAllNodes(hasText("Наречие: Олык марий"))[0].assertExists()
        searchFor("ӓтя")
        waitText("Наречие: Кырык марий")
    }

    @Test fun addedWordsCanBeDeletedAndSeededOnesCannot() {
        openDictionary()
        type("Слово (например: пеледыш)", "мутпогы")
        type("Перевод (необязательно)", "словарь")
        click("Добавить")
        waitText("Слово \"мутпогы\" успешно добавлено!")
        searchFor("мутпогы")
        waitText("Перевод: словарь")
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Перевод: словарь"))).performClick()
        // The database is checked first, then the screen, which shows that the list follows the
        // database without a new search.
        compose.waitUntil { runBlocking { dao.findWordExact("мутпогы") } == null }
        compose.waitUntil(20_000) { !shown("Перевод: словарь") } // gone from the screen without a new search
        searchFor("салам")
        waitText("Перевод: привет")
        assertTrue(compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Перевод: привет"))).fetchSemanticsNodes().isEmpty())
    }

    @Test fun bulkAddCountsUniqueNewWords() {
        openDictionary()
        // The input uses comma, space, newline and semicolon as separators, a differently cased
        // repeat of the first word and the seeded word салам. That gives three new unique words:
        // the first word counted once, plus the two others.
        type("Вставьте список слов через пробел или с новой строки...\nПример: салам йылме тиште чодра пеледыш ӱдыр рвезе", "кӱчыкмут, кужумут Кӱчыкмут\nвесемут;салам")
        click("Импортировать все слова")
        waitText("Добавлено уникальных слов: 3")
    }

    @Test fun wordListImportsFromAFile() {
        openDictionary()
        // Three tokens with one repeat, so two distinct words are imported.
        val file = File(compose.activity.cacheDir, "words.txt").apply { writeText("файлмутик\nфайлмутак файлмутик") }
        click("Импорт слов из файла")
        pick(Uri.fromFile(file))
        waitText("Импортировано слов: 2")
        // Words imported from a file are stored as user-added.
        assertTrue(runBlocking { dao.findWordExact("файлмутак") }!!.isUserAdded)
    }

    @Test fun syncReadsJsonAndTextAndReportsTheLocalCountOffline() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        mapOf(
            "/words.json" to """[{"word": "синхмут", "translation": "т", "dialect": "hill"}, "вторсинх", 5, "х"]""",
            "/words.txt" to "тексмут; другмут\nтретмут",
        ).forEach { (path, body) ->
            server.createContext(path) { ex ->
                val bytes = body.toByteArray()
                // The content length is the byte count, not the character count, because Cyrillic
                // letters take two bytes each in the default UTF-8.
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        openDictionary()
        val field = "URL JSON-словаря или сервера"
        type(field, "$url/words.json")
        click("Обновить словарь")
        waitText("Успешно загружено слов с сервера: 2.", substring = true)
        assertEquals("hill", runBlocking { dao.findWordExact("синхмут") }!!.dialect)
        // Semicolon and newline both separate words here, so the text body gives three words.
        type(field, "$url/words.txt")
        click("Обновить словарь")
        waitText("Успешно загружено слов с сервера: 3.", substring = true)
        val before = count()
        type(field, "$url/words.json") // a second sync of the same words adds none
        click("Обновить словарь")
        waitText("Успешно загружено слов с сервера: 0.", substring = true)
        assertEquals(before, count())
        // With the server stopped, the next sync cannot connect and the screen reports offline
        // mode with the local total. count() is read before that sync ends, which works because an
        // offline sync adds no words.
        server.stop(0)
        click("Обновить словарь")
        waitText("Автоподгрузка завершена (автономный режим). Всего слов в локальной базе: ${count()}")
    }

    @Test fun loadStatusShowsEachLanguage() {
        openDictionary()
        compose.waitUntil(20_000) { shown("Локальный словарь", substring = true) }
        // Waits until all four shared checkers are loaded, then leaves the screen and opens it
        // again so the status lines are composed with everything loaded.
        compose.waitUntil(20_000) { listOf("meadow", "hill", "russian", "english").all { SharedCheckers.peek(it) != null } }
        compose.onNodeWithText("‹").performClick()
        open("Словарь")
        waitText("Все словари на устройстве, интернет не требуется")
        // Each language must have its own status line on the screen.
        listOf("олык: ", "кырык: ", "руш: ", "англичан: ").forEach { assertTrue(shown(it, substring = true)) }
    }

    @Test fun personalDictionaryExportsAndImportsBack() {
        // PremiumManager keeps the context of the process's first start: start it afresh for this one.
        PremiumManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        // Writes an active premium state by key for one day ahead, and restore then reads it into
        // PremiumManager before the settings screen is opened.
        PremiumManager.initialize(compose.activity)
        val prefs = compose.activity.getSharedPreferences(PremiumManager.PREFS_NAME, Context.MODE_PRIVATE)
        PremiumManager.writeState(prefs, true, System.currentTimeMillis() + 86_400_000L, PremiumSource.KEY)
        runBlocking {
            PremiumManager.restore()
            // Inserted straight through the DAO as user-added, without a dialect.
            dao.insertWord(MariWordEntity(word = "личмут", normalizedWord = "личмут", translation = "свой", isUserAdded = true))
        }
        open("Настройки")
        val exported = ByteArrayOutputStream()
        val target = Uri.parse("content://documents/personal.txt")
        // When the screen opens target for writing, the shadow resolver hands it this in-memory
        // stream.
        shadowOf(compose.activity.contentResolver).registerOutputStream(target, exported)
        click("Экспорт")
        pick(target)
        waitText("Экспортировано слов:", substring = true)
        val file = File(compose.activity.cacheDir, "personal.txt").apply { writeBytes(exported.toByteArray()) }
        // Each exported line is word, dialect and translation separated by tabs; the entity built
        // without a dialect is exported as meadow.
        assertTrue(file.readText().contains("личмут\tmeadow\tсвой\n"))
        runBlocking { dao.deleteUserWord(dao.findWordExact("личмут")!!.id) }
        click("Импорт")
        pick(Uri.fromFile(file))
        waitText("Импортировано слов:", substring = true)
        assertTrue(runBlocking { dao.getUserWordsFlow().first() }.any { it.word == "личмут" && it.translation == "свой" })
    }
}
