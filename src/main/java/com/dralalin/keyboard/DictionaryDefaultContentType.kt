package com.dralalin.keyboard

/**
 * Returns null for every item; the Nothing? return type rules out any other result.
 */
object DictionaryDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
