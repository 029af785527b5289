package com.jalrolix.core.xmpp

/**
 * The "firsttime" value of the client_info IQ: a normal login, the first login after install, or
 * the first after an update. toString gives the number sent to the server.
 */
enum class IqInfoFirstTime(val VALUE: Int) {
    NORMAL(0),
    AFTER_INSTALL(1),
    AFTER_UPDATE(2);

    override fun toString(): String = VALUE.toString()
}
