/*
 * Holds playlist status plus purchased and all song ids; these default to false and empty lists.
 */
package com.evrelor.extrafm.services.network.model

data class ServerStatusDto(
    val playlistActive: Boolean = false,
    val purchasedSongIds: List<Int> = listOf(),
    val allSongIds: List<Int> = listOf()
)
