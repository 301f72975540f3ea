/*
 * Builds the fixed list of three contacts from string resources, each a name, title and email
 * address. Nothing is cached: every call reads the resources again and returns a new list.
 */
package com.evrelor.extrafm.contact

import android.content.res.Resources

import com.evrelor.extrafm.R
import com.evrelor.extrafm.services.network.model.ContactDto

/**
 * Takes Resources rather than a Context, so it can only read resource values.
 */
class ContactsProvider(private val resources: Resources) {

    fun provideContacts(): List<ContactDto> {
        // The order of the list is the order of the rows, since ContactAdapter.add copies the list
        // as it is.
        return listOf(
            ContactDto(
                name = resources.getString(R.string.contact_director_value),
                title = resources.getString(R.string.contact_director),
                contactMail = resources.getString(R.string.contact_assistent_director_email)
            ),
            ContactDto(
                name = resources.getString(R.string.contact_assistent_director_value),
                title = resources.getString(R.string.contact_assistent_director),
                contactMail = resources.getString(R.string.contact_assistent_director_email)
            ),
            ContactDto(
                name = resources.getString(R.string.contact_music_editor_value),
                title = resources.getString(R.string.contact_music_editor),
                contactMail = resources.getString(R.string.contact_music_editor_email)
            )
        )
    }
}
