/*
 * Shows a list of ContactDto rows in a RecyclerView. The add method replaces the whole list and
 * redraws it, and onBindViewHolder fills each row's title and name. Tapping a row gives haptic
 * feedback and then passes that row's contact to the callback given to the constructor.
 */
package com.evrelor.extrafm.contact

import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.inflate
import com.evrelor.extrafm.services.network.model.ContactDto

class ContactAdapter(private val mItemClick: (ContactDto) -> Unit): RecyclerView.Adapter<ContactAdapter.ContactViewHolder>() {

    /**
     * Owned by the adapter and changed only through add, so getItemCount and onBindViewHolder
     * always read the same list.
     */
    private val contacts = ArrayList<ContactDto>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {

        val inflateView = parent.inflate(R.layout.item_contact)

        return ContactViewHolder(inflateView, mItemClick)
    }

    override fun getItemCount(): Int = contacts.size

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        holder.bindContact(contacts[position])
    }

    /**
     * Replaces the list rather than appending, so calling it again never duplicates rows; an empty
     * list leaves the view empty.
     */
    fun add(contacts: List<ContactDto>) {
        this.contacts.clear()
        this.contacts.addAll(contacts)

        // Since every item may have changed, a full refresh is used rather than per-position
        // notifications.
        notifyDataSetChanged()
    }

    /**
     * The callback is passed in explicitly for each holder, although the adapter's own mItemClick
     * is also in scope.
     */
    inner class ContactViewHolder(private val mView: View, val mItemClick: (ContactDto) -> Unit): RecyclerView.ViewHolder(mView) {

        fun bindContact(contact: ContactDto) {
            mView.findViewById<TextView>(R.id.textViewContactTitle).text = contact.title
            mView.findViewById<TextView>(R.id.textViewContactName).text = contact.name

            // The listener is set again on every bind, so a recycled row reports the contact it
            // now shows.
            mView.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)

                mItemClick(contact)
            }
        }
    }
}
