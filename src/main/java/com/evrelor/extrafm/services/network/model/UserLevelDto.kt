/*
 * Immutable level record giving a numeric value and name, together with a start_amount and
 * end_amount.
 */
package com.evrelor.extrafm.services.network.model

data class UserLevelDto(
    val value: Int,
    val name: String,
    val start_amount: Int,
    val end_amount: Int
)
