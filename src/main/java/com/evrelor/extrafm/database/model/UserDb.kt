/*
 * Room entity mapping one row of user_information, keyed on user_id. It holds a user's name,
 * credentials and auth key data, email, avatar, level bounds and credit counts. Each property maps
 * to the column named in its ColumnInfo, and the UserDao queries use those names directly, so
 * renaming a column means updating those query strings as well. All properties are non-null Kotlin
 * types, so Room creates every column as NOT NULL.
 */
package com.evrelor.extrafm.database.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "user_information")
data class UserDb(
        @PrimaryKey @ColumnInfo(name = "user_id") val userId: Long, //MANDATORY = PRIMARY KEY
        @ColumnInfo(name = "first_name") val firstName: String, //MANDATORY
        @ColumnInfo(name = "last_name") val lastName: String, //MANDATORY
        @ColumnInfo(name = "nick_name") val nickname: String,
        @ColumnInfo(name = "password") val password: String, //MANDATORY
        @ColumnInfo(name = "auth_key") val authKey: String, //MANDATORY
        @ColumnInfo(name = "auth_key_type") val authKeyType: String, //MANDATORY
        @ColumnInfo(name = "auth_key_expires_in") val authKeyExpiresIn: Int, //MANDATORY
        @ColumnInfo(name = "email") val email: String, //MANDATORY
        @ColumnInfo(name = "avatar_id") val avatarId: Int, //MANDATORY
        @ColumnInfo(name = "avatar_shop_id") val avatarShopItemId: Int, //MANDATORY
        @ColumnInfo(name = "avatar_url") val avatarUrl: String, //MANDATORY
        @ColumnInfo(name = "level_id") val levelId: Int, //MANDATORY
        @ColumnInfo(name = "level_name") val levelName: String, //MANDATORY
        @ColumnInfo(name = "level_start") val levelStart: Int, //MANDATORY
        @ColumnInfo(name = "level_finish") val levelFinish: Int, //MANDATORY
        @ColumnInfo(name = "credits_current") val creditsCurrent: Int, //MANDATORY
        @ColumnInfo(name = "credits_total") val creditsTotal: Int //MANDATORY
) {
}
