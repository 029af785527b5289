package com.jalrolix.core.model

/**
 * One entry of the "blocklist" sent to the notification setting (v2/user/setting/notification):
 * the conversation, its type and 1 for notifications off, 0 for on.
 */
class SettingBlockPush(var msisdn: String?, var type: Int, var status: Int)
