/*
 * Immutable pair of a song index and a start letter; equality compares both fields.
 */
package com.evrelor.extrafm.playlist.model

data class PlaylistIndexDTO(val songIndex: Int, val startLetter: Char)
