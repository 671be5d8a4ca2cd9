package com.dralalin.keyboard.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MariWordDao_Impl(
  __db: RoomDatabase,
) : MariWordDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMariWordEntity: EntityInsertAdapter<MariWordEntity>

  private val __insertAdapterOfMariWordEntity_1: EntityInsertAdapter<MariWordEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMariWordEntity = object : EntityInsertAdapter<MariWordEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `mari_words` (`id`,`word`,`normalizedWord`,`dialect`,`translation`,`frequency`,`isUserAdded`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MariWordEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.word)
        statement.bindText(3, entity.normalizedWord)
        statement.bindText(4, entity.dialect)
        statement.bindText(5, entity.translation)
        statement.bindLong(6, entity.frequency.toLong())
        val _tmp: Int = if (entity.isUserAdded) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
    this.__insertAdapterOfMariWordEntity_1 = object : EntityInsertAdapter<MariWordEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `mari_words` (`id`,`word`,`normalizedWord`,`dialect`,`translation`,`frequency`,`isUserAdded`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MariWordEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.word)
        statement.bindText(3, entity.normalizedWord)
        statement.bindText(4, entity.dialect)
        statement.bindText(5, entity.translation)
        statement.bindLong(6, entity.frequency.toLong())
        val _tmp: Int = if (entity.isUserAdded) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
  }

  public override suspend fun insertWord(word: MariWordEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMariWordEntity.insert(_connection, word)
  }

  public override suspend fun insertAll(words: List<MariWordEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMariWordEntity_1.insert(_connection, words)
  }

  public override suspend fun getSuggestionsForPrefix(prefix: String, limit: Int): List<MariWordEntity> {
    val _sql: String = "SELECT * FROM mari_words WHERE normalizedWord LIKE ? || '%' ORDER BY frequency DESC, word ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWord: Int = getColumnIndexOrThrow(_stmt, "word")
        val _columnIndexOfNormalizedWord: Int = getColumnIndexOrThrow(_stmt, "normalizedWord")
        val _columnIndexOfDialect: Int = getColumnIndexOrThrow(_stmt, "dialect")
        val _columnIndexOfTranslation: Int = getColumnIndexOrThrow(_stmt, "translation")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfIsUserAdded: Int = getColumnIndexOrThrow(_stmt, "isUserAdded")
        val _result: MutableList<MariWordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MariWordEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpWord: String
          _tmpWord = _stmt.getText(_columnIndexOfWord)
          val _tmpNormalizedWord: String
          _tmpNormalizedWord = _stmt.getText(_columnIndexOfNormalizedWord)
          val _tmpDialect: String
          _tmpDialect = _stmt.getText(_columnIndexOfDialect)
          val _tmpTranslation: String
          _tmpTranslation = _stmt.getText(_columnIndexOfTranslation)
          val _tmpFrequency: Int
          _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          val _tmpIsUserAdded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUserAdded).toInt()
          _tmpIsUserAdded = _tmp != 0
          _item = MariWordEntity(_tmpId,_tmpWord,_tmpNormalizedWord,_tmpDialect,_tmpTranslation,_tmpFrequency,_tmpIsUserAdded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSuggestionsForPrefixAndDialects(
    prefix: String,
    dialects: List<String>,
    limit: Int,
  ): List<MariWordEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM mari_words WHERE normalizedWord LIKE ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%' AND dialect IN (")
    val _inputSize: Int = dialects.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY frequency DESC, word ASC LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        _argIndex = 2
        for (_item: String in dialects) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWord: Int = getColumnIndexOrThrow(_stmt, "word")
        val _columnIndexOfNormalizedWord: Int = getColumnIndexOrThrow(_stmt, "normalizedWord")
        val _columnIndexOfDialect: Int = getColumnIndexOrThrow(_stmt, "dialect")
        val _columnIndexOfTranslation: Int = getColumnIndexOrThrow(_stmt, "translation")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfIsUserAdded: Int = getColumnIndexOrThrow(_stmt, "isUserAdded")
        val _result: MutableList<MariWordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: MariWordEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpWord: String
          _tmpWord = _stmt.getText(_columnIndexOfWord)
          val _tmpNormalizedWord: String
          _tmpNormalizedWord = _stmt.getText(_columnIndexOfNormalizedWord)
          val _tmpDialect: String
          _tmpDialect = _stmt.getText(_columnIndexOfDialect)
          val _tmpTranslation: String
          _tmpTranslation = _stmt.getText(_columnIndexOfTranslation)
          val _tmpFrequency: Int
          _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          val _tmpIsUserAdded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUserAdded).toInt()
          _tmpIsUserAdded = _tmp != 0
          _item_1 = MariWordEntity(_tmpId,_tmpWord,_tmpNormalizedWord,_tmpDialect,_tmpTranslation,_tmpFrequency,_tmpIsUserAdded)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findWordExact(normalizedWord: String): MariWordEntity? {
    val _sql: String = "SELECT * FROM mari_words WHERE normalizedWord = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, normalizedWord)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWord: Int = getColumnIndexOrThrow(_stmt, "word")
        val _columnIndexOfNormalizedWord: Int = getColumnIndexOrThrow(_stmt, "normalizedWord")
        val _columnIndexOfDialect: Int = getColumnIndexOrThrow(_stmt, "dialect")
        val _columnIndexOfTranslation: Int = getColumnIndexOrThrow(_stmt, "translation")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfIsUserAdded: Int = getColumnIndexOrThrow(_stmt, "isUserAdded")
        val _result: MariWordEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpWord: String
          _tmpWord = _stmt.getText(_columnIndexOfWord)
          val _tmpNormalizedWord: String
          _tmpNormalizedWord = _stmt.getText(_columnIndexOfNormalizedWord)
          val _tmpDialect: String
          _tmpDialect = _stmt.getText(_columnIndexOfDialect)
          val _tmpTranslation: String
          _tmpTranslation = _stmt.getText(_columnIndexOfTranslation)
          val _tmpFrequency: Int
          _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          val _tmpIsUserAdded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUserAdded).toInt()
          _tmpIsUserAdded = _tmp != 0
          _result = MariWordEntity(_tmpId,_tmpWord,_tmpNormalizedWord,_tmpDialect,_tmpTranslation,_tmpFrequency,_tmpIsUserAdded)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findWordExactForDialects(normalizedWord: String, dialects: List<String>):
      MariWordEntity? {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM mari_words WHERE normalizedWord = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND dialect IN (")
    val _inputSize: Int = dialects.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") LIMIT 1")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, normalizedWord)
        _argIndex = 2
        for (_item: String in dialects) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWord: Int = getColumnIndexOrThrow(_stmt, "word")
        val _columnIndexOfNormalizedWord: Int = getColumnIndexOrThrow(_stmt, "normalizedWord")
        val _columnIndexOfDialect: Int = getColumnIndexOrThrow(_stmt, "dialect")
        val _columnIndexOfTranslation: Int = getColumnIndexOrThrow(_stmt, "translation")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfIsUserAdded: Int = getColumnIndexOrThrow(_stmt, "isUserAdded")
        val _result: MariWordEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpWord: String
          _tmpWord = _stmt.getText(_columnIndexOfWord)
          val _tmpNormalizedWord: String
          _tmpNormalizedWord = _stmt.getText(_columnIndexOfNormalizedWord)
          val _tmpDialect: String
          _tmpDialect = _stmt.getText(_columnIndexOfDialect)
          val _tmpTranslation: String
          _tmpTranslation = _stmt.getText(_columnIndexOfTranslation)
          val _tmpFrequency: Int
          _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          val _tmpIsUserAdded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUserAdded).toInt()
          _tmpIsUserAdded = _tmp != 0
          _result = MariWordEntity(_tmpId,_tmpWord,_tmpNormalizedWord,_tmpDialect,_tmpTranslation,_tmpFrequency,_tmpIsUserAdded)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getUserWordsFlow(): Flow<List<MariWordEntity>> {
    val _sql: String = "SELECT * FROM mari_words WHERE isUserAdded = 1 ORDER BY id DESC"
    return createFlow(__db, false, arrayOf("mari_words")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWord: Int = getColumnIndexOrThrow(_stmt, "word")
        val _columnIndexOfNormalizedWord: Int = getColumnIndexOrThrow(_stmt, "normalizedWord")
        val _columnIndexOfDialect: Int = getColumnIndexOrThrow(_stmt, "dialect")
        val _columnIndexOfTranslation: Int = getColumnIndexOrThrow(_stmt, "translation")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfIsUserAdded: Int = getColumnIndexOrThrow(_stmt, "isUserAdded")
        val _result: MutableList<MariWordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MariWordEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpWord: String
          _tmpWord = _stmt.getText(_columnIndexOfWord)
          val _tmpNormalizedWord: String
          _tmpNormalizedWord = _stmt.getText(_columnIndexOfNormalizedWord)
          val _tmpDialect: String
          _tmpDialect = _stmt.getText(_columnIndexOfDialect)
          val _tmpTranslation: String
          _tmpTranslation = _stmt.getText(_columnIndexOfTranslation)
          val _tmpFrequency: Int
          _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          val _tmpIsUserAdded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUserAdded).toInt()
          _tmpIsUserAdded = _tmp != 0
          _item = MariWordEntity(_tmpId,_tmpWord,_tmpNormalizedWord,_tmpDialect,_tmpTranslation,_tmpFrequency,_tmpIsUserAdded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllWordsFlow(): Flow<List<MariWordEntity>> {
    val _sql: String = "SELECT * FROM mari_words ORDER BY frequency DESC, word ASC LIMIT 200"
    return createFlow(__db, false, arrayOf("mari_words")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWord: Int = getColumnIndexOrThrow(_stmt, "word")
        val _columnIndexOfNormalizedWord: Int = getColumnIndexOrThrow(_stmt, "normalizedWord")
        val _columnIndexOfDialect: Int = getColumnIndexOrThrow(_stmt, "dialect")
        val _columnIndexOfTranslation: Int = getColumnIndexOrThrow(_stmt, "translation")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfIsUserAdded: Int = getColumnIndexOrThrow(_stmt, "isUserAdded")
        val _result: MutableList<MariWordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MariWordEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpWord: String
          _tmpWord = _stmt.getText(_columnIndexOfWord)
          val _tmpNormalizedWord: String
          _tmpNormalizedWord = _stmt.getText(_columnIndexOfNormalizedWord)
          val _tmpDialect: String
          _tmpDialect = _stmt.getText(_columnIndexOfDialect)
          val _tmpTranslation: String
          _tmpTranslation = _stmt.getText(_columnIndexOfTranslation)
          val _tmpFrequency: Int
          _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          val _tmpIsUserAdded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUserAdded).toInt()
          _tmpIsUserAdded = _tmp != 0
          _item = MariWordEntity(_tmpId,_tmpWord,_tmpNormalizedWord,_tmpDialect,_tmpTranslation,_tmpFrequency,_tmpIsUserAdded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun searchWords(query: String): List<MariWordEntity> {
    val _sql: String = "SELECT * FROM mari_words WHERE word LIKE '%' || ? || '%' OR translation LIKE '%' || ? || '%' LIMIT 100"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWord: Int = getColumnIndexOrThrow(_stmt, "word")
        val _columnIndexOfNormalizedWord: Int = getColumnIndexOrThrow(_stmt, "normalizedWord")
        val _columnIndexOfDialect: Int = getColumnIndexOrThrow(_stmt, "dialect")
        val _columnIndexOfTranslation: Int = getColumnIndexOrThrow(_stmt, "translation")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfIsUserAdded: Int = getColumnIndexOrThrow(_stmt, "isUserAdded")
        val _result: MutableList<MariWordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MariWordEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpWord: String
          _tmpWord = _stmt.getText(_columnIndexOfWord)
          val _tmpNormalizedWord: String
          _tmpNormalizedWord = _stmt.getText(_columnIndexOfNormalizedWord)
          val _tmpDialect: String
          _tmpDialect = _stmt.getText(_columnIndexOfDialect)
          val _tmpTranslation: String
          _tmpTranslation = _stmt.getText(_columnIndexOfTranslation)
          val _tmpFrequency: Int
          _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          val _tmpIsUserAdded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUserAdded).toInt()
          _tmpIsUserAdded = _tmp != 0
          _item = MariWordEntity(_tmpId,_tmpWord,_tmpNormalizedWord,_tmpDialect,_tmpTranslation,_tmpFrequency,_tmpIsUserAdded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getWordCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM mari_words"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteUserWord(id: Int) {
    val _sql: String = "DELETE FROM mari_words WHERE id = ? AND isUserAdded = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
