package com.jalrolix.mochasdknew.model.event

/**
 * Sticky event: interaction between the signed-in number and another number was enabled or
 * disabled.
 */
class InteractionEvent(
    val myPhoneNumber: String?,
    val otherPhoneNumber: String?,
    val enableInteraction: Boolean
)
