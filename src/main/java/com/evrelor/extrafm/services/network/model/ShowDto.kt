/*
 * Network model of one show, read from JSON with Gson. Every field is nullable and defaults to
 * null, so a key missing from the JSON leaves its property null.
 */
package com.evrelor.extrafm.services.network.model

import com.google.gson.annotations.SerializedName

data class ShowDto(
    val id: Long? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    val title: String? = null,
    @SerializedName("host_image_url") val hostImageUrl: String? = null,
    @SerializedName("schedule_primary_title") val schedulePrimaryTitle: String? = null,
    @SerializedName("schedule_primary_subtitle") val schedulePrimarySubtitle: String? = null,
    @SerializedName("schedule_secondary_title") val scheduleSecondaryTitle: String? = null,
    @SerializedName("schedule_secondary_subtitle") val scheduleSecondarySubtitle: String? = null,
    @ImagePosition @SerializedName("image_position") val imagePosition: String? = null,
    @ShowType @SerializedName("show_type") val showType: String? = null,
    val priority: Long? = null,
)
