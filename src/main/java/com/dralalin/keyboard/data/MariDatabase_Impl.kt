/*
 * Connects the keyboard's Room database to SQLite for one table, mari_words. On first creation it
 * builds that table and Room's master row, and on a destructive reset it drops the table. On each
 * open it compares the live table with the expected column layout and rejects a mismatch. The
 * invalidation tracker watches mari_words so observers can react after writes. The word DAO is
 * created lazily on first request and reused afterward. No auto-migrations or specs are registered
 * here.
 */
package com.dralalin.keyboard.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class MariDatabase_Impl : MariDatabase() {
  /**
   * Built once, on the first mariWordDao() call, and shared afterward. Kotlin's default
   * synchronized lazy means concurrent first calls still yield a single instance bound to this
   * database.
   */
  private val _mariWordDao: Lazy<MariWordDao> = lazy {
    MariWordDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1. The first identity string is the same value createAllTables writes into
    // room_master_table, so the two literals must change together whenever the table layout
    // changes.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "2b79a95f2599ea41e38ec94bab7dd550", "6cb945791411a3edb74fb9f88d0474c4") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mari_words` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `word` TEXT NOT NULL, `normalizedWord` TEXT NOT NULL, `dialect` TEXT NOT NULL, `translation` TEXT NOT NULL, `frequency` INTEGER NOT NULL, `isUserAdded` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one master row even if table creation runs again on an
        // existing file.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2b79a95f2599ea41e38ec94bab7dd550')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `mari_words`")
      }

      public override fun onCreate(connection: SQLiteConnection): Unit = Unit

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so the invalidation tracker is attached to this connection before any
        // query observes mari_words.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit = Unit

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsMariWords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, not-null, primary-key position and default. Only id has
        // position 1; all others are 0 with no default. Any type or nullability change to the
        // table must be mirrored here or validation fails.
        _columnsMariWords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsMariWords.put("word", TableInfo.Column("word", "TEXT", true, 0, null, 1))
        _columnsMariWords.put("normalizedWord", TableInfo.Column("normalizedWord", "TEXT", true, 0,
            null, 1))
        _columnsMariWords.put("dialect", TableInfo.Column("dialect", "TEXT", true, 0, null, 1))
        _columnsMariWords.put("translation", TableInfo.Column("translation", "TEXT", true, 0, null,
            1))
        _columnsMariWords.put("frequency", TableInfo.Column("frequency", "INTEGER", true, 0, null,
            1))
        _columnsMariWords.put("isUserAdded", TableInfo.Column("isUserAdded", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysMariWords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMariWords: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMariWords: TableInfo = TableInfo("mari_words", _columnsMariWords,
            _foreignKeysMariWords, _indicesMariWords)
        // Reads the table as it actually exists in the file. Equality covers columns, foreign keys
        // and indices, so one retyped column gives false. For example, frequency stored as TEXT
        // produces a message showing both layouts.
        val _existingMariWords: TableInfo = read(connection, "mari_words")
        if (!_infoMariWords.equals(_existingMariWords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |mari_words(com.dralalin.keyboard.data.MariWordEntity).
              | Expected:
              |""".trimMargin() + _infoMariWords + """
              |
              | Found:
              |""".trimMargin() + _existingMariWords)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only mari_words is tracked. The empty shadow-table and view maps mean no FTS or view
    // dependencies are followed.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "mari_words")
  }

  public override fun clearAllTables() {
    // The false flag agrees with the empty foreign-key set declared during validation.
    super.performClear(false, "mari_words")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Uses the converter list the DAO implementation declares, keyed by the DAO interface class.
    _typeConvertersMap.put(MariWordDao::class, MariWordDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  /**
   * Empty, matching createAutoMigrations below, which also returns no migrations.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun mariWordDao(): MariWordDao = _mariWordDao.value
}
