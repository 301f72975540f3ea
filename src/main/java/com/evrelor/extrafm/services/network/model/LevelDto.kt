/*
 * Holds a level's number and name along with its start and end amounts.
 */
package com.evrelor.extrafm.services.network.model

data class LevelDto(
    val value: Int,
    val name: String,
    val start_amount: Int,
    val end_amount: Int
)
