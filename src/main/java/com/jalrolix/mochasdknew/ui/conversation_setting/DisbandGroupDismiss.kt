/*
 * Empty no-argument callback: invoking it changes nothing on screen or in data.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

internal object DisbandGroupDismiss : Function0<Unit> {
    override fun invoke() {}
}
