package com.dralalin.keyboard.spell

/**
 * Hunspell affix rule (.aff): SFX/PFX <flag> <strip> <add> <condition>.
 */
private class AffixRule(
    val flag: String,
    val strip: String,
    val add: String,
    val cont: Set<String>,
    val crossproduct: Boolean,
    val isPrefix: Boolean,
    condition: String,
) {
    private val template: String  // suffix: built for matching at stem END; prefix: at START
    /**
     * Compiled on the first matches() call and cached; unsynchronized, so two threads may each
     * compile.
     */
    private var compiled: Regex? = null
    private val matchesAll: Boolean

    init {
        val c = condition
        if (c.isEmpty()) { matchesAll = true; template = "" } else {
            matchesAll = false
            // Every hyphen is escaped, so it matches a literal '-' even inside brackets.
            val body = c.replace("-", "\\-")
            // E.g. suffix condition "[^y]" becomes "[^y]$" and is tested against the stem end.
            template = if (isPrefix) "^" + body else body + "\$"
        }
    }

    fun matches(stem: String): Boolean {
        if (matchesAll) return true
        var r = compiled
        if (r == null) {
            // An invalid pattern falls back to a bare anchor, which matches every stem.
            r = try { Regex(template) } catch (e: Exception) { Regex(if (isPrefix) "^" else "$") }
            compiled = r
        }
        return r.containsMatchIn(stem)
    }

    /**
     * Maps a suffixed form back to its stem: removes add at the END and appends strip;
     * null if the form doesn't end with add. add="" means plain concatenation.
     */
    fun restoreStem(form: String): String? = if (add.isNotEmpty()) {
        // E.g. strip "y", add "ies": "berries" → "berr" + "y" = "berry".
        if (form.endsWith(add)) form.substring(0, form.length - add.length) + strip else null
    } else form + strip

    /** Prefix counterpart of restoreStem: removes add at the START and prepends strip. */
    fun restoreStemWord(form: String): String? = if (add.isNotEmpty()) {
        if (form.startsWith(add)) strip + form.substring(add.length) else null
    } else strip + form

    /** Applies the affix to a stem; null if ineligible. */
    fun applyToStem(stem: String): String? {
        if (!matches(stem)) return null
        return if (isPrefix) {
            if (strip.isEmpty() || stem.startsWith(strip)) add + stem.removePrefix(strip) else null
        } else {
            // E.g. "berry" with strip "y", add "ies" → "berries"; a stem not ending in strip gives
            // null.
            if (strip.isEmpty() || stem.endsWith(strip)) stem.removeSuffix(strip) + add else null
        }
    }

}
