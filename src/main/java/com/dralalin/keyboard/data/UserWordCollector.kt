/*
 * Each emitted list replaces the repository's whole user word set with trimmed, lowercase,
 * deduplicated words.
 */
package com.dralalin.keyboard.data

import kotlinx.coroutines.flow.FlowCollector

class UserWordCollector(
    private val repository: MariDictionaryRepository
) : FlowCollector<List<MariWordEntity>> {
    override suspend fun emit(value: List<MariWordEntity>) {
        repository.userWordSet = value.map { it.word.trim().lowercase() }.toHashSet()
    }
}
