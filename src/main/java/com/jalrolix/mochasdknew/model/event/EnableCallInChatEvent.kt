/*
 * Event carrying whether call interaction should be enabled in chat.
 */
package com.jalrolix.mochasdknew.model.event

class EnableCallInChatEvent(val enableInteraction: Boolean)
