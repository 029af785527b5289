/*
 * Supplies a lazily created event stream of Int values, built on first access.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.mochasdknew.util.EventLiveData

fun indexMessageReplyLiveData() = lazy { EventLiveData<Int>() }
