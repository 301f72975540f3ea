/*
 * Room database holding only the user_information table at schema version 1, reached through
 * userDao.
 */
package com.evrelor.extrafm.database

import androidx.room.Database
import androidx.room.RoomDatabase

import com.evrelor.extrafm.database.dao.UserDao
import com.evrelor.extrafm.database.model.UserDb

@Database(entities = [UserDb::class], version = 1, exportSchema = false)
abstract class ExtraDatabase : RoomDatabase() {

    abstract fun userDao(): UserDao
}
