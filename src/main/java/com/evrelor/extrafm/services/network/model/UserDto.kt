/*
 * Immutable user profile that nests a UserAvatarDto and a UserLevelDto, and carries credits,
 * total_credits and an owned_items list of Int values; being a data class, equality compares every
 * field, including both nested objects and the list.
 */
package com.evrelor.extrafm.services.network.model

data class UserDto(
    val id: Int,
    val first_name: String,
    val last_name: String,
    val nickname: String,
    val email: String,
    val avatar: UserAvatarDto,
    val credits: Int,
    val total_credits: Int,
    val owned_items: List<Int>,
    val level: UserLevelDto
)
