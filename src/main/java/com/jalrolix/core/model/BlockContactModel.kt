package com.jalrolix.core.model

/**
 * A blocked (or blocking) user, as stored in the block lists and sent to block/setBlockChat.
 * status 1 blocks, 0 unblocks.
 */
class BlockContactModel(var name: String?, var msisdn: String?, var status: Int)
