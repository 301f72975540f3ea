/*
 * Holds one ticket's fields and refers to its shop item by both id and name.
 */
package com.evrelor.extrafm.shop.model

data class TicketDto(
    val id: Int,
    val name: String,
    val price: Int,
    val description: String,
    val expiresAt: Int,
    val event: String,
    val shopItemId: Int,
    val shopItemName: String,
    val createdAt: Int,
    val updatedAt: Int
)
