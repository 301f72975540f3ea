/*
 * Room data access interface for the user_information table. It offers whole-row insert, update
 * and delete keyed on user_id. It has two reads of one row: an observable LiveData one and a
 * direct one. Its targeted UPDATE queries rewrite only the named columns of one row and leave the
 * other columns as stored.
 */
package com.evrelor.extrafm.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.evrelor.extrafm.database.model.UserDb

@Dao
interface UserDao {

    /**
     * REPLACE makes an insert with an existing user_id drop the old row and write this one, so it
     * also acts as an upsert; the returned Long is the row id written.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUser(user: UserDb): Long

    /**
     * The LiveData runs the query again and emits whenever user_information changes.
     */
    @Query("SELECT * FROM user_information WHERE user_id = :id")
    fun liveUserBy(id: Long): LiveData<UserDb>

    @Query("SELECT * FROM user_information WHERE user_id = :id")
    fun getUserBy(id: Long): UserDb

    @Update
    fun updateUser(user: UserDb)

    @Delete
    fun deleteUser(user: UserDb)

    /**
     * Each column update like this one matches by user_id and changes nothing if no row has that
     * id.
     */
    @Query("UPDATE user_information SET password = :newPassword WHERE user_id = :userId")
    fun updatePassword(userId: Int, newPassword: String)

    @Query("UPDATE user_information SET email = :email WHERE user_id = :userId")
    fun updateEmail(userId: Int, email: String)

    @Query("UPDATE user_information SET avatar_id = :avatarId, avatar_shop_id = :avatarShopItemId, avatar_url = :avatarUrl WHERE user_id = :userId")
    fun updateAvatar(userId: Int, avatarId: Int, avatarShopItemId: Int, avatarUrl: String)

    @Query("UPDATE user_information SET credits_current = :currentCredits WHERE user_id = :userId")
    fun updateCurrentCredits(userId: Int, currentCredits: Int)

    @Query("UPDATE user_information SET credits_total = :totalCredits WHERE user_id = :userId")
    fun updateTotalCredits(userId: Int, totalCredits: Int)

    @Query("UPDATE user_information SET level_id = :levelValue, level_name = :levelName, level_start = :levelStart, level_finish = :levelFinish WHERE user_id = :userId")
    fun updateUserLevel(userId: Int, levelValue: Int, levelName: String, levelStart: Int, levelFinish: Int)

    @Query("UPDATE user_information SET credits_current = :currentCredits, credits_total = :totalCredits WHERE user_id = :userId")
    fun updateUserCredits(userId: Int, currentCredits: Int, totalCredits: Int)
}
