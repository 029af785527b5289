package com.jalrolix.core.xmpp

import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong

/**
 * Makes the ids of outgoing packets. An id starts with what it is for (packet type and sub-type, or
 * the message type and conversation type), then a part unique across devices: the time, random
 * characters and a counter. Receivers drop repeated ids, so ids must not collide between senders.
 */
class GenPacketIDHelper {

    companion object {
        private const val CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"

        @get:JvmName("instanceValue")
        val instance: GenPacketIDHelper by lazy { GenPacketIDHelper() }

        @JvmStatic
        fun getInstance(): GenPacketIDHelper = instance
    }

    private val random = SecureRandom()
    private val counter = AtomicLong()

    private fun uniquePart(): String {
        val sb = StringBuilder(java.lang.Long.toString(System.currentTimeMillis(), 36))
        repeat(6) { sb.append(CHARS[random.nextInt(CHARS.length)]) }
        return sb.append(counter.incrementAndGet()).toString()
    }

    /** e.g. genPacketId("chat", "event") gives "chat_event_<unique>". */
    fun genPacketId(type: String?, subType: String?): String = "${type}_${subType}_${uniquePart()}"

    /** e.g. getMessagePacketId("8", 0) gives "8_0_<unique>": message type, then conversation type. */
    fun getMessagePacketId(typeString: String?, conversationType: Int): String =
        "${typeString}_${conversationType}_${uniquePart()}"
}
