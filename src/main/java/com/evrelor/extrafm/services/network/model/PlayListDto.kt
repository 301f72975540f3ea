/*
 * Holds one playlist entry: artist, title, purchase flag, cover address and integer price; unlike
 * chat messages, its timestamps are strings.
 */
package com.evrelor.extrafm.services.network.model

data class PlayListDto(
    val id: Int,
    val artist: String,
    val title: String,
    val is_purchased: Boolean,
    val created_at: String,
    val updated_at: String,
    val cover_url: String,
    val price: Int
)
