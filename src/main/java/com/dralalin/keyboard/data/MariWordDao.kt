/*
 * Room data access for the mari_words table: prefix suggestions, exact lookups, substring search,
 * live word lists, inserts, deletion of user words and a row count. Suggestion queries rank by
 * frequency, then by newest id.
 */
package com.dralalin.keyboard.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MariWordDao {
    /**
     * Ties in frequency go to the most recently inserted row.
     */
    @Query("SELECT * FROM mari_words WHERE normalizedWord LIKE :prefix || '%' ORDER BY frequency DESC, id DESC LIMIT :limit")
    suspend fun getSuggestionsForPrefix(prefix: String, limit: Int = 8): List<MariWordEntity>

    /**
     * Matches across every dialect, and returns null when no row matches.
     */
    @Query("SELECT * FROM mari_words WHERE normalizedWord = :normalizedWord LIMIT 1")
    suspend fun findWordExact(normalizedWord: String): MariWordEntity?

    @Query("SELECT * FROM mari_words WHERE word LIKE '%' || :query || '%' OR translation LIKE '%' || :query || '%' ORDER BY frequency DESC, id DESC")
    suspend fun searchWords(query: String): List<MariWordEntity>

    @Query("SELECT * FROM mari_words ORDER BY id DESC")
    fun getAllWordsFlow(): Flow<List<MariWordEntity>>

    /**
     * Room re-emits the list whenever the table changes, which keeps the repository's user word
     * set current.
     */
    @Query("SELECT * FROM mari_words WHERE isUserAdded = 1 ORDER BY id DESC")
    fun getUserWordsFlow(): Flow<List<MariWordEntity>>

    /**
     * A row with id 0 gets a new generated id, so only a set id replaces an existing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWord(word: MariWordEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(words: List<MariWordEntity>)

    /**
     * Rows that were not added by the user are never deleted, even when the id matches.
     */
    @Query("DELETE FROM mari_words WHERE id = :id AND isUserAdded = 1")
    suspend fun deleteUserWord(id: Int)

    @Query("SELECT COUNT(*) FROM mari_words")
    suspend fun getWordCount(): Int

    /**
     * With an empty dialect list, the IN clause matches nothing.
     */
    @Query("SELECT * FROM mari_words WHERE normalizedWord LIKE :prefix || '%' AND dialect IN (:dialects) ORDER BY frequency DESC, id DESC LIMIT :limit")
    suspend fun getSuggestionsForPrefixAndDialects(prefix: String, dialects: List<String>, limit: Int = 8): List<MariWordEntity>

    @Query("SELECT * FROM mari_words WHERE normalizedWord = :normalizedWord AND dialect IN (:dialects) LIMIT 1")
    suspend fun findWordExactForDialects(normalizedWord: String, dialects: List<String>): MariWordEntity?
}
