package com.jalrolix.core.model

/**
 * A conversation whose notifications are turned off (status 1) or on (0), sent to
 * block/setBlockPush. type is the conversation type.
 */
class BlockPushModel(var msisdn: String?, var type: Int, var status: Int)
