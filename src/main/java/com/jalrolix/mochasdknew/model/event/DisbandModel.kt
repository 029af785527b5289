package com.jalrolix.mochasdknew.model.event

import com.jalrolix.core.xmpp.response.IQGroupResult

/**
 * Sticky event: the server's answer to disbanding the group with this key.
 */
class DisbandModel(val iqGroupResult: IQGroupResult, val conversationKey: String)
