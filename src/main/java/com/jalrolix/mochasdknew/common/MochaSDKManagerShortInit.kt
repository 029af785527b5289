/*
 * Adds a suspending MochaSDKManager extension that delegates to xmppManager.connectByToken.
 */
package com.jalrolix.mochasdknew.common

internal suspend fun MochaSDKManager.connectXmppByToken() {
    xmppManager.connectByToken()
}
