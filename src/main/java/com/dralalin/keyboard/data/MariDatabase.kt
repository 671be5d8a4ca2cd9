/*
 * Provides one shared Room database named mari_keyboard_db through a lazily built singleton with a
 * double check under a lock. It is built on the application context, so no activity is held. When
 * the database is first created, a callback seeds it with the default word list on an IO
 * coroutine. When a version change has no migration, tables are dropped and recreated instead of
 * failing.
 */
package com.dralalin.keyboard.data

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class MariDatabase : RoomDatabase() {
    abstract fun mariWordDao(): MariWordDao

    companion object {
        @Volatile
        private var INSTANCE: MariDatabase? = null

        fun getInstance(context: Context): MariDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    MariDatabase::class.java,
                    "mari_keyboard_db"
                )
                .addCallback(object : Callback() {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        // Seed the default dictionary when the database is first created.
                        CoroutineScope(Dispatchers.IO).launch {
                            // getInstance here waits on the lock if building is still under way,
                            // then returns the stored instance.
                            getInstance(context).mariWordDao().insertAll(DefaultMariDictionary.initialWords)
                        }
                    }
                })
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
