package com.jalrolix.core.handler.contact

import com.jalrolix.database.entity.PhoneNumber
import org.jivesoftware.smack.packet.Presence

/**
 * Applies contact information carried by presence packets to the cached phone numbers.
 */
interface UpdateContactPresence {

    fun updatePhoneByPresence()

    /**
     * Reads the contactInfo JSON of [presence] and returns the phone numbers it changed, or null
     * when the presence carries no contact list.
     */
    fun updateContactPresenceV3(
        presence: Presence,
        mapListPhone: HashMap<String, ArrayList<PhoneNumber>>
    ): List<PhoneNumber>?
}
