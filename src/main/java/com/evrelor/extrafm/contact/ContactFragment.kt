/*
 * Shows the fixed contact list and opens an email draft to whichever contact is tapped. After the
 * view is created, setupRecyclerView loads the contacts from ContactsProvider into the adapter and
 * configures the list. The adapter's callback sends taps to handleContactClick. That method builds
 * a send intent with the contact's address, subject and body, and passes it to the hosting
 * ScreenActivity.
 */
package com.evrelor.extrafm.contact

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.contact.contract.ContactView
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.root.ScreenActivity
import com.evrelor.extrafm.services.network.model.ContactDto

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class ContactFragment : Fragment(), ContactView {
    /**
     * Created with the fragment, before any view exists, so it outlives view recreation; the
     * lambda calls back into this fragment.
     */
    private val contactAdapter = ContactAdapter { handleContactClick(it) }

    override fun getScreenId(): Int = Constants.SCREEN_CONTACT

    override fun getScreenTitleId(): Int = R.string.screen_title_contact

    override fun allowBackPressed(): Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_contact, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()
    }

    /**
     * Reads this.view, which is only set once onCreateView has returned, so it must run from
     * onViewCreated; if the RecyclerView is not found, nothing happens.
     */
    private fun setupRecyclerView() = this.view?.findViewById<RecyclerView>(R.id.recyclerViewContacts)?.let { recyclerViewContacts ->
        recyclerViewContacts.also {
            // Reloaded each time the view is created; since add replaces the list, recreation does
            // not stack duplicates.
            val contacts = ContactsProvider(it.resources).provideContacts()
            contactAdapter.add(contacts)

            with(it) {
                layoutManager = LinearLayoutManager(context)
                setHasFixedSize(true)
                itemAnimator = DefaultItemAnimator()
                OverScrollDecoratorHelper.setUpOverScroll(recyclerViewContacts, OverScrollDecoratorHelper.ORIENTATION_VERTICAL)

                // The adapter is attached last, after the layout manager and animator are set.
                adapter = contactAdapter
            }
        }
    }

    private fun handleContactClick(contact: ContactDto) {
        Intent(Intent.ACTION_SEND).run {
            data = Uri.parse("mailto:")
            type = "text/plain"
            // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped in one.
            putExtra(Intent.EXTRA_EMAIL, arrayOf(contact.contactMail))
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.activity_contact_email_setting_subject))
            putExtra(Intent.EXTRA_TEXT, getString(R.string.activity_contact_email_setting_body))

            // Nothing is sent when the fragment is detached and activity is null; the host must be
            // a ScreenActivity, or the cast throws ClassCastException.
            activity?.let { (it as ScreenActivity).startActivityIfPossible(this) }
        }
    }
}
