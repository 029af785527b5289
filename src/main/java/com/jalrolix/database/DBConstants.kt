/*
 * Holds shared numeric constants: a 20-minute time gap, plus contact state codes and length
 * limits.
 */
package com.jalrolix.database

object DBConstants {
    // 20 minutes in milliseconds
    const val DISTANCE_SHOW_TIME_TOP = 1200000

    object CONTACT {
        val NONE = 0
        val ACTIVE = 1
        val DEACTIVE = 2
        val SYSTEM_BLOCK = 4
        const val STATUS_LIMIT = 300
        const val USER_NAME_MAX_LENGTH = 40
    }

}
