/*
 * Binds MariSpellCheckerService through the internal text service interfaces, as the system does,
 * and collects each SuggestionsInfo that its listener receives into results. session expects the
 * service to create the session within the call, and check clears results before each batch, so
 * every call returns only its own batch. The other tests call SpellWordClassifier and
 * MariSpellChecker directly: cleaning raw words, choosing dialect order, and the affix rules of
 * checkers built from affix and stem text.
 */
package com.dralalin.keyboard.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.textservice.SpellCheckerService
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import androidx.test.core.app.ApplicationProvider
import com.android.internal.textservice.ISpellCheckerService
import com.android.internal.textservice.ISpellCheckerServiceCallback
import com.android.internal.textservice.ISpellCheckerSession
import com.android.internal.textservice.ISpellCheckerSessionListener
import com.dralalin.keyboard.premium.PremiumManager
import com.dralalin.keyboard.premium.PremiumSource
import com.dralalin.keyboard.spell.MariSpellChecker
import com.dralalin.keyboard.spell.SharedCheckers
import com.dralalin.keyboard.spell.SpellWordClassifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MariSpellCheckerServiceTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val results = ArrayList<SuggestionsInfo>()

    /** Binds the service and opens a session for [locale] the way the system does. */
    private fun session(locale: String): ISpellCheckerSession {
        val service = Robolectric.buildService(MariSpellCheckerService::class.java).create().get()
        val binder = service.onBind(Intent(SpellCheckerService.SERVICE_INTERFACE))
        val listener = object : ISpellCheckerSessionListener.Stub() {
            override fun onGetSuggestions(r: Array<SuggestionsInfo>) { results += r }
            override fun onGetSentenceSuggestions(r: Array<SentenceSuggestionsInfo>) {}
        }
        var session: ISpellCheckerSession? = null
        // The callback stores the session, and the !! below depends on it having run before the
        // call returns.
        ISpellCheckerService.Stub.asInterface(binder).getISpellCheckerSession(locale, listener, Bundle(), 0,
            object : ISpellCheckerServiceCallback.Stub() {
                override fun onSessionCreated(s: ISpellCheckerSession?) { session = s }
            })
        return session!!
    }

    private fun check(session: ISpellCheckerSession, vararg words: String): List<SuggestionsInfo> {
        results.clear()
        // Each TextInfo uses its index as both cookie and sequence, so the results can be matched
        // to the words; 5 is the most suggestions per word.
        session.onGetSuggestionsMultiple(Array(words.size) { TextInfo(words[it], it, it) }, 5, false)
        return results.toList()
    }

    private fun SuggestionsInfo.words() = List(suggestionsCount) { getSuggestionAt(it) }

    /**
     * The attribute the service reports for an accepted word.
     */
    private val known = SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY

    /**
     * The premium state is written before the session opens, with a 30-day end.
     */
    @Test fun premiumUserGetsTyposWithSuggestionsCasedLikeTheWord() {
        val prefs = context.getSharedPreferences(PremiumManager.PREFS_NAME, Context.MODE_PRIVATE)
        PremiumManager.writeState(prefs, true, System.currentTimeMillis() + PremiumManager.MONTH_30_DAYS_MILLIS,
            PremiumSource.KEY)
        val s = session("mrj")
        // Loaded up front: while a needed checker still loads, the service marks nothing.
        listOf("hill", "meadow", "russian", "english").forEach { SharedCheckers.get(context, it) }
        val r = check(s, "Ӹрвезӹлӓн", "Книгой", "hello,", "ООН", "Ӹрвезӹӹ", "кнгиа")
        assertEquals(6, r.size)
        // A suffixed hill form, a Russian form, English and an acronym pass unmarked.
        for (i in 0..3) assertEquals(r[i].words().toString(), known, r[i].suggestionsAttributes)
        val typo = SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO or
            SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS
        assertEquals(typo, r[4].suggestionsAttributes)
        assertTrue(r[4].words().toString(), "Ӹрвезӹ" in r[4].words())
        // The suggestions for a capitalized word are capitalized too.
        assertTrue(r[4].words().all { it[0].isUpperCase() })
        assertEquals(typo, r[5].suggestionsAttributes)
        assertEquals("книга", r[5].words().first())
        // The cookie comes back as the index that check set for the sixth word.
        assertEquals(5, r[5].cookie)
    }

    @Test fun freeUserGetsNoMarks() {
        listOf("hill", "meadow", "russian").forEach { SharedCheckers.get(context, it) }
        val r = check(session("mhr"), "Ӹрвезӹӹ", "кнгиа")
        // Without premium, every word is reported as known, with no suggestions.
        assertEquals(listOf(known, known), r.map { it.suggestionsAttributes })
        assertEquals(listOf(0, 0), r.map { it.suggestionsCount })
    }

    @Test fun cleanTrimsPunctuationAndRejectsNonWords() {
        assertEquals("Салам", SpellWordClassifier.clean("«Салам!»,"))
        assertEquals("йошкар-ола", SpellWordClassifier.clean("-йошкар-ола-"))
        // An acronym, a word with a digit, an address, a slash, a single letter and bare
        // punctuation all come back as null.
        for (raw in listOf("ООН", "ab1", "mail@host", "a/b", "я", "...")) assertNull(raw, SpellWordClassifier.clean(raw))
    }

    @Test fun dialectsFollowLettersAndSessionPreference() {
        // Latin letters select English only; letters shared by both Mari dialects put meadow or
        // hill first depending on the flag; Cyrillic letters found in Russian also add russian.
        assertEquals(listOf("english"), SpellWordClassifier.dialectsFor("hello", true))
        assertEquals(listOf("hill", "meadow"), SpellWordClassifier.dialectsFor("ӹшке", false))
        assertEquals(listOf("meadow", "hill"), SpellWordClassifier.dialectsFor("йӧра", false))
        assertEquals(listOf("hill", "meadow"), SpellWordClassifier.dialectsFor("йӧра", true))
        assertEquals(listOf("meadow", "russian"), SpellWordClassifier.dialectsFor("книга", false))
        assertEquals(listOf("hill", "meadow", "russian"), SpellWordClassifier.dialectsFor("книга", true))
    }

    @Test fun affixAnalysisFollowsFlagsConditionsAndContinuations() {
        val m = SharedCheckers.get(context, "meadow")
        // Plural -влак allows the dative after it, not before it.
        assertEquals(true to "основа + йоча + влак + лан", m.analyze("йочавлаклан"))
        assertFalse(m.check("йочаланвлак"))
        assertTrue(m.check("Олаште"))
        // Accusative -м only after a vowel; кугу carries no plural flag.
        assertTrue(m.check("пӧртым"))
        assertFalse(m.check("пӧртм"))
        assertFalse(m.check("кугувлак"))
        assertEquals(true to "основа + возаш + ем", m.analyze("возем"))
        // suggest gets a limit of 3, and the best suggestion removes the doubled final letter.
        assertEquals("йочавлаклан", m.suggest("йочавлакланн", 3).first())
    }

    @Test fun forbiddenAndNeedAffixStemsFailAndARepeatedStemKeepsItsForms() {
        // The affix text declares ! as the forbidden flag and ~ as the need-affix flag, and one
        // suffix N that appends а with no condition. So дом/N gives дома, лес/N~ is valid only as
        // леса, and плохоо is forbidden.
        val m = MariSpellChecker.loadFromText("FORBIDDENWORD !\nNEEDAFFIX ~\nSFX N Y 1\nSFX N 0 а .\n", "3\nдом/N\nлес/N~\nплохоо/!\n")
        m.mergeStemsFromText("дом\n") // a flagless repeat, as the borrowed-word list brings
        assertTrue(m.check("дома"))
        assertTrue(m.check("леса"))
        assertFalse(m.check("лес"))
        // A forbidden word is rejected with an empty breakdown.
        assertEquals(false to "", m.analyze("плохоо"))
    }
}
