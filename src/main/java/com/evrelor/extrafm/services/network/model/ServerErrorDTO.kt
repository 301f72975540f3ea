/*
 * Holds an error reply; every field is nullable and defaults to null.
 */
package com.evrelor.extrafm.services.network.model

data class ServerErrorDTO(
    val type: Int? = null,
    val code: Int? = null,
    val message: String? = null
)
