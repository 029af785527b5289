/*
 * Collects shared limits in milliseconds and bytes, the document MIME types the app accepts, and
 * string keys for HTTP fields, user settings and stored preferences. The nested objects group
 * these keys by where they are used, and nothing here holds state beyond constants.
 */
package com.jalrolix.mochasdknew.util

object AppConstants {
    /**
     * 30 days in milliseconds: 30*24*60*60 = 2,592,000 is computed as Int, and multiplying by
     * 1000L widens it to Long, giving 2,592,000,000, which would overflow Int.
     */
    const val MAX_TIME_SHOW_LAST_SEEN = 30 * 24 * 60 * 60 * 1000L
    const val MAX_VIDEO_SIZE = 100000000 // 100 MB
    /**
     * 30 minutes, 30*60*1000 = 1,800,000 ms. It fits in Int before being stored as the declared
     * Long.
     */
    const val MAX_TIME_MINUTE_AGO: Long = 30 * 60 * 1000
    /**
     * 2 minutes, 2*60*1000 = 120,000 ms, computed as Int and then converted to Long.
     */
    const val INTERVAL_TIME_JUST_NOW = (2 * 60 * 1000).toLong()
    /**
     * Legacy and OpenXML Word, PowerPoint and Excel types, followed by plain text and PDF.
     */
    val FILE_DOC_TYPES = arrayOf(
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "text/plain",
        "application/pdf"
    )

    /**
     * Field names used with the HTTP header value.
     */
    object HTTP {
        const val HEADER = "mocha-api"
        const val REST_LINK = "link"
        const val REST_THUMB = "thumb"
        const val REST_TOKEN = "token"
        const val REST_DESC = "desc"
    }

    object SettingKey {
        const val NOTIFICATION = ("notification_all")
        const val NOTIFICATION_SOUND = ("message_notification_sound")
        const val NOTIFICATION_VIBRATE = ("message_notification_vibrate")
        const val PREVIEW_MESSAGE_NOTIFICATION = ("preview_message_notification")
        const val NOTIFICATION_NEW_USER = ("new_user_notification")
        const val PHOTO_QUALITY = "photo_quality"
        const val SEND_SEEN_STATE = "send_seen"
        const val FONT_SIZE = "font_size"
        const val ENTER_IN_KEYBOARD = "enter_in_keyboard"
        const val PLAY_VOICE_STICKER = "play_void_sticker"
        const val ENABLE_FUNC_CREATE_GROUP = "enable_user_create_group"
        const val ENABLE_FUNC_HOROSCOPE = "enable_func_horoscope"
    }

    /**
     * Keys for values kept in preferences: keyboard height, the push token and when it was sent,
     * the last login host and number, and end-to-end encryption registration and store data.
     */
    object PreferenceKey {
        const val KEYBOARD_HEIGHT_KEY = "keyboard_height_key"

        const val TOKEN_FIREBASE_KEY = "token_fire_base"
        const val TIME_SEND_TOKEN_FB = "time_send_token_firebase"

        const val HAS_VALID_ACCOUNT = "has_account"
        const val PREVIOUS_HOST_LOGIN = "previous_host_login"
        const val PREVIOUS_NUMBER_LOGIN = "previous_number_login"

        const val KEY_REGISTER_E2E = "KEY_REGISTER_E2E"
        const val MY_PREKEY_E2E = "MY_PREKEY_E2E"
        const val KEY_SIGNAL_STORE = "KEY_SIGNAL_STORE"
    }
}
