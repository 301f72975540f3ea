/*
 * Carries one social post as delivered by the API, field names matching JSON keys.
 */
package com.evrelor.extrafm.services.model

data class SocialDto(
   	val id: String,
    val type: String,
    val posted_at: Int,
    val text: String,
    val online_link: String,
    val picture_thumb_link: String,
    val picture_full_link: String
)
