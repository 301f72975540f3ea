package com.evrelor.extrafm.services.network.model

/**
 * Immutable shop item record with a name, price, shop_item_type_id and its own owned_items list of
 * Int values.
 */
data class UserShopItemsDto(
    val id: Int,
    val name: String,
    val price: Int,
    val shop_item_type_id: Int,
    val owned_items: List<Int>
)
