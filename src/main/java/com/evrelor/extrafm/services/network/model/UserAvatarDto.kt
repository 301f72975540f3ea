/*
 * Immutable avatar record linking an id and name to a shop_item_id and a full_url string.
 */
package com.evrelor.extrafm.services.network.model

data class UserAvatarDto(
    val id: Int,
    val name: String,
    val shop_item_id: Int,
    val full_url: String
)
