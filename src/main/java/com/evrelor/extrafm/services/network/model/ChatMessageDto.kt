/*
 * Holds one chat message, with integer timestamps and the sender's nested user record.
 */
package com.evrelor.extrafm.services.network.model

data class ChatMessageDto(
    val user_id: Int,
    val type_id: Int,
    val content: String,
    val updated_at: Int,
    val created_at: Int,
    val id: Int,
    val user: UserDto
)
