/*
 * Holds a contact's name and title as CharSequence values, plus a mail address string.
 */
package com.evrelor.extrafm.services.network.model

data class ContactDto(
    val name: CharSequence,
    val title: CharSequence,
    val contactMail: String
)
