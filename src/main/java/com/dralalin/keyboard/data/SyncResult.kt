package com.dralalin.keyboard.data

/**
 * Plain value holder; equality compares all four fields, message included.
 */
data class SyncResult(
    val isSuccess: Boolean,
    val newWordsCount: Int,
    val totalWordsCount: Int,
    val message: String,
)
