/*
 * Network model of one shop group, with its price, image and its items in payload.
 */
package com.evrelor.extrafm.services.network.model

data class ShopGroupDto(
    val id: Int,
    val name: String,
    val price: Int,
    val shop_item_type_id: Int,
    val created_at: Int,
    val updated_at: Int,
    val image_url: String,
    val payload: List<ShopItemDto>,
)
