package com.dralalin.keyboard.service

import android.service.textservice.SpellCheckerService
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import com.dralalin.keyboard.premium.PremiumManager
import com.dralalin.keyboard.spell.MariSpellChecker
import com.dralalin.keyboard.spell.SharedCheckers
import com.dralalin.keyboard.spell.SpellWordClassifier
import java.util.Locale

/**
 * System spellchecker service backed by the shared Mari dictionaries.
 * Marks and suggestions are only produced for premium users (see PremiumManager).
 */
class MariSpellCheckerService : SpellCheckerService() {

  // One spellcheck session per text field being checked.
  override fun createSession(): Session = MariSession()

  /**
   * Checks each word against the checkers of its plausible dialects. While a needed
   * checker is still loading and no loaded one knows the word, the word is reported
   * as known, so nothing is marked before a verdict is possible.
   */
  private inner class MariSession : SpellCheckerService.Session() {

    // Set from the session locale; decides which dialect dictionary is warmed and is passed to
    // dialectsFor.
    private var preferHill = false

    // Volatile without a lock, so concurrent calls may both re-read premium state, which only
    // repeats the read.
    @Volatile
    private var premium = false
    @Volatile
    private var premiumAt = 0L

    // Premium state is re-read at most every 30 seconds.
    private fun isPremium(): Boolean {
      val now = System.currentTimeMillis()
      // premiumAt starts at 0, so the first call always reads.
      if (now - premiumAt > 30_000L) {
        // A failing read counts as not premium until the next re-read.
        premium = runCatching { PremiumManager.isPremiumCached(this@MariSpellCheckerService) }
            .getOrDefault(false)
        premiumAt = now
      }
      return premium
    }

    override fun onCreate() {
      preferHill = locale.orEmpty().startsWith("mrj")
      // Warm the likely dictionary(ies) so onGetSuggestions answers in ms.
      SharedCheckers.getOrLoadAsync(this@MariSpellCheckerService, if (preferHill) "hill" else "meadow")
      SharedCheckers.getOrLoadAsync(this@MariSpellCheckerService, "russian")
    }

    /** Known to this checker as typed or in lower case. */
    private fun accepts(c: MariSpellChecker, word: String): Boolean =
        c.check(word) || c.check(word.lowercase())

    override fun onGetSuggestions(textInfo: TextInfo, suggestionsLimit: Int): SuggestionsInfo {
      val ok = SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY, emptyArray(),
          textInfo.cookie, textInfo.sequence)
      // Free: no problem marks, no suggestions.
      if (!isPremium()) return ok
      val word = SpellWordClassifier.clean(textInfo.text ?: "") ?: return ok

      val dialects = SpellWordClassifier.dialectsFor(word, preferHill)
      val checkers = dialects.map { SharedCheckers.getOrLoadAsync(this@MariSpellCheckerService, it) }
      // No verdict possible yet → report the word as known.
      if (checkers.any { it == null } && checkers.filterNotNull().none { accepts(it, word) }) return ok
      val ready = checkers.filterNotNull()
      // Reached with every checker loaded, or with a loaded checker that accepts the word.
      if (ready.any { accepts(it, word) }) return ok

      // Unknown word → suggest nearest words from the first available checker.
      val limit = suggestionsLimit.coerceIn(1, 5)
      // With no dialects, first() throws and the word is marked a typo without suggestions.
      val suggestions = runCatching { ready.first().suggest(word.lowercase(), limit) }
          .getOrDefault(emptyList())
      // Suggestions come from the lowercased word, so a capitalised word gets capitalised
      // suggestions, e.g. "Pasta" → "pasta" → "Pasta".
      val fixed = suggestions.map { s -> if (word.first().isUpperCase() && s.isNotEmpty()) s[0].titlecase(Locale.ROOT) + s.substring(1) else s }
      var attrs = SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO
      if (fixed.isNotEmpty()) attrs = attrs or SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS
      return SuggestionsInfo(attrs, fixed.toTypedArray(), textInfo.cookie, textInfo.sequence)
    }

    override fun onGetSuggestionsMultiple(
      textInfos: Array<TextInfo>,
      suggestionsLimit: Int,
      sequentialWords: Boolean,
    ): Array<SuggestionsInfo> = Array(textInfos.size) { onGetSuggestions(textInfos[it], suggestionsLimit) }
  }
}
