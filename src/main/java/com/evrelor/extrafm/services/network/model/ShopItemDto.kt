/*
 * Network model of one shop item, with its dimensions, urls, parent shop_item_id, event and
 * expires_at time.
 */
package com.evrelor.extrafm.services.network.model

data class ShopItemDto(
    val id: Int,
    val name: String,
    val description: String,
    val width: Int,
    val height: Int,
    val url: String,
    val shop_item_id: Int,
    val created_at: Int,
    val updated_at: Int,
    val full_url: String,
    val event: String,
    val expires_at: Int,
)
