/*
 * Holds one sticker's fields; unlike AvatarDto, price has no default and must be supplied.
 */
package com.evrelor.extrafm.shop.model

data class StickerDto(
    val id: Int,
    val name: String,
    val price: Int,
    val description: String,
    val width: Int,
    val height: Int,
    val url: String,
    val shopGroupId: Int,
    val shopGroupName: String,
    val createdAt: Int,
    val updatedAt: Int
)
