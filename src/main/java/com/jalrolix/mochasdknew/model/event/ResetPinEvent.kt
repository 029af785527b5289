package com.jalrolix.mochasdknew.model.event

/**
 * Sticky event: the PIN of hidden conversations was reset.
 */
class ResetPinEvent
