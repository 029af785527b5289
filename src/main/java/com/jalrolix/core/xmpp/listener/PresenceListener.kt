/*
 * Routes each incoming presence stanza to contact, configuration, URL, account and time handlers
 * according to its subtype. Error presences are dropped first. The rest go through one when on
 * subType: a domain-change presence fans out to four updaters in a fixed order, and subtypes
 * without a branch of their own fall back to the generic contact presence handler.
 */
package com.jalrolix.core.xmpp.listener

import com.jalrolix.core.handler.ConfigHandler
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.mochasdknew.util.TimerHelper
import org.jivesoftware.smack.PacketListener
import org.jivesoftware.smack.packet.Packet
import org.jivesoftware.smack.packet.Presence
import timber.log.Timber

class PresenceListener(
    private val urlConfigHelper: UrlConfigHelper,
    private val configHandler: ConfigHandler,
    private val contactHandler: ContactHandler,
    private val reengAccountHandler: ReengAccountHandler
) : PacketListener {

    companion object{
        const val TAG = "PresenceListener"
    }

    /**
     * The cast assumes this listener is registered only for Presence packets; any other Packet
     * type throws ClassCastException here.
     */
    override fun processPacket(packet: Packet) {
        val presence = packet as Presence
        if(presence.type == Presence.Type.error){
            return
        }
        when(presence.subType){
            Presence.SubType.normal -> {
                // Of the normal subtype, only an unavailable presence reaches the contact handler;
                // every other type is just logged.
                if (presence.type == Presence.Type.unavailable) {
                    contactHandler.handlePresencePacket(presence)
                } else {
                    Timber.d("subtype normal and sub")
                }
            }
            Presence.SubType.contactInfo -> {
                contactHandler.handlePresenceContactV3(presence)
            }
            Presence.SubType.change_domain -> {
                // All four calls read from the same presence, in this order: time server binding,
                // then domain URLs, server config and the desktop-usage flag.
                TimerHelper.bindTimeServer(presence.timeServer)
                urlConfigHelper.updateDomainFromXMPP(presence)
                configHandler.updateConfigFromServer(presence)
                reengAccountHandler.updateUsingDesktop(presence.usingDesktop)
            }
            Presence.SubType.e2e -> {
                // The contact key is the sender JID up to the first @, so 84901@host/res gives
                // 84901; a null sender passes null.
                contactHandler.updateE2EContact(presence.from?.split("@")?.get(0), presence.preKey)
            }
            Presence.SubType.music_info  -> {

            }
            Presence.SubType.change_virtual  -> {

            }
            Presence.SubType.count_users -> {

            }
            Presence.SubType.change_background -> {

            }
            Presence.SubType.package_info -> {

            }
            Presence.SubType.music_sub -> {

            }
            Presence.SubType.music_unsub -> {

            }
            Presence.SubType.feedInfo -> {

            }
            Presence.SubType.updateInfo -> {

            }
            Presence.SubType.strangerLocation-> {

            }
            Presence.SubType.game -> {

            }
            else -> {
                // Subtypes without their own branch arrive here and are handled as ordinary
                // contact presence.
                contactHandler.handlePresencePacket(presence)
            }
        }
    }
}
