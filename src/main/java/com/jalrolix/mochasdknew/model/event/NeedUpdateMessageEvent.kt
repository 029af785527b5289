package com.jalrolix.mochasdknew.model.event

import com.jalrolix.database.entity.Message

/**
 * Sticky event: this message changed and its row must be redrawn.
 */
class NeedUpdateMessageEvent(val message: Message)
