/*
 * Holds one avatar's fields; price defaults to zero when omitted.
 */
package com.evrelor.extrafm.shop.model

data class AvatarDto(
    val id: Int,
    val name: String,
    val price: Int = 0,
    val url: String,
    val shopGroupId: Int,
    val shopGroupName: String,
    val createdAt: Int,
    val updatedAt: Int
)
