/*
 * Network model of one song, with its author, title and cover_url.
 */
package com.evrelor.extrafm.services.network.model

data class SongDto(
    val id: Int,
    val author: String,
    val title: String,
    val created_at: Int,
    val cover_url: String
)
