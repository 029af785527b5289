package com.jalrolix.mochasdknew.model.event

/**
 * Posted sticky by MochaSDK.stopCall: the open call screen ends the call and closes.
 */
class StopCallEvent
