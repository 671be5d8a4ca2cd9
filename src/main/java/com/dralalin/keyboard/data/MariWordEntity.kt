package com.dralalin.keyboard.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id 0 lets Room assign the key. A default frequency of 1 ranks these words below synced words,
 * which are stored with 70.
 */
@Entity(tableName = "mari_words")
data class MariWordEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val word: String,                        // Mari word in Mari script (e.g. "ӱдырлан")
    val normalizedWord: String,             // Lower-case normalized word
    val dialect: String = "meadow",          // Dialect key, "meadow" by default
    val translation: String = "",            // Translation of the word
    val frequency: Int = 1,                  // Greater frequency bumps it ahead of rare words
    val isUserAdded: Boolean = false         // True if user added it manually
)
