/*
 * Holds an access token with its token_type and expires_in value, bundled with the UserDto it was
 * issued alongside.
 */
package com.evrelor.extrafm.services.network.model

data class UserAuthDto(
    val access_token: String,
    val token_type: String,
    val expires_in: Int,
    val user: UserDto
)
