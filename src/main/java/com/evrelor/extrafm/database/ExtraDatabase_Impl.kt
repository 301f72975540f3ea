/*
 * Builds the Room database by hand. createOpenHelper gives the open helper a schema version 1
 * callback. On first open the callback creates the UserDb table; on every open it keeps the
 * connection and starts Room's invalidation tracking. The helper itself comes from the configured
 * factory, under the configured name. The tracker watches only UserDb, clearAllTables empties that
 * table, and userDao returns one UserDao_Impl that is built lazily.
 */
package com.evrelor.extrafm.database

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

import com.evrelor.extrafm.database.dao.UserDao
import com.evrelor.extrafm.database.dao.UserDao_Impl

/**
 * The database Room.databaseBuilder looks up by name: it creates the UserDb table that
 * UserDao_Impl's SQL reads and writes, and hands out that DAO.
 */
class ExtraDatabase_Impl : ExtraDatabase() {

    /**
     * Built on first use and then reused, so every caller shares one DAO bound to this database.
     */
    private val mUserDao: UserDao by lazy { UserDao_Impl(this) }

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS keeps onCreate harmless when the table already exists. USER_ID is
                // the primary key, so two rows with the same id cannot both be stored.
                db.execSQL("CREATE TABLE IF NOT EXISTS `UserDb` (`USER_ID` INTEGER NOT NULL, " +
                        "`FIRST_NAME` TEXT NOT NULL, `LAST_NAME` TEXT NOT NULL, `NICKNAME` TEXT NOT NULL, " +
                        "`PASSWORD` TEXT NOT NULL, `AUTH_KEY` TEXT NOT NULL, `AUTH_KEY_TYPE` TEXT NOT NULL, " +
                        "`AUTH_KEY_EXPIRES_IN` INTEGER NOT NULL, `EMAIL` TEXT NOT NULL, `AVATAR_ID` INTEGER NOT NULL, " +
                        "`AVATAR_SHOP_ITEM_ID` INTEGER NOT NULL, `AVATAR_URL` TEXT NOT NULL, `LEVEL_ID` INTEGER NOT NULL, " +
                        "`LEVEL_NAME` TEXT NOT NULL, `LEVEL_START` INTEGER NOT NULL, `LEVEL_FINISH` INTEGER NOT NULL, " +
                        "`CREDITS_CURRENT` INTEGER NOT NULL, `CREDITS_TOTAL` INTEGER NOT NULL, PRIMARY KEY(`USER_ID`))")
            }

            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}

            override fun onOpen(db: SupportSQLiteDatabase) {
                mDatabase = db
                internalInitInvalidationTracker(db)
            }
        }
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(callback)
                .build()
        )
    }

    /**
     * The two empty maps mean there are no shadow tables and no views, so UserDb is the only table
     * observed for changes.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap(), HashMap(), "UserDb")

    override fun clearAllTables() {
        // Deletes the rows but keeps the table, so the schema is still there for the next write.
        openHelper.writableDatabase.execSQL("DELETE FROM `UserDb`")
    }

    override fun userDao(): UserDao = mUserDao
}
