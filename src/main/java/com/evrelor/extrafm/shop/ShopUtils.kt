package com.evrelor.extrafm.shop

import com.evrelor.extrafm.services.network.model.ShopGroupDto
import com.evrelor.extrafm.services.network.model.ShopItemDto
import com.evrelor.extrafm.shop.model.AvatarDto
import com.evrelor.extrafm.shop.model.StickerDto
import com.evrelor.extrafm.shop.model.TicketDto

/**
 * Builds the app-side models from an API item and its group; the price, group id and group name
 * always come from the group, not from the item, so every item in a group has the group's price.
 */
object ShopUtils {

    /**
     * Converts a ShopItemDto from the API into a StickerDto
     * @param shopItem - the shop item received from the API
     * @param shopGroup - the group item where the shop item is located
     */
    fun createSticker(shopItem: ShopItemDto, shopGroup: ShopGroupDto) =
        StickerDto(
            shopItem.id,
            shopItem.name,
            shopGroup.price,
            shopItem.description,
            shopItem.width,
            shopItem.height,
            shopItem.full_url,
            shopGroup.id,
            shopGroup.name,
            shopItem.created_at,
            shopItem.updated_at
        )

    /**
     * Converts a ShopItemDto from the API into a AvatarDto
     * @param shopItem - the shop item received from the API
     * @param shopGroup - the group item where the shop item is located
     */
    fun createAvatar(shopItem: ShopItemDto, shopGroup: ShopGroupDto) =
        AvatarDto(
            shopItem.id,
            shopItem.name,
            shopGroup.price,
            shopItem.full_url,
            shopGroup.id,
            shopGroup.name,
            shopItem.created_at,
            shopItem.updated_at
        )

    /**
     * Converts a ShopItemDto from the API into a TicketDto
     * @param shopItem - the shop item received from the API
     * @param shopGroup - the group item where the shop item is located
     */
    fun createTicket(shopItem: ShopItemDto, shopGroup: ShopGroupDto) =
        TicketDto(
            shopItem.id,
            shopItem.name,
            shopGroup.price,
            shopItem.description,
            shopItem.expires_at,
            shopItem.event,
            shopGroup.id,
            shopGroup.name,
            shopItem.created_at,
            shopItem.updated_at
        )
}
