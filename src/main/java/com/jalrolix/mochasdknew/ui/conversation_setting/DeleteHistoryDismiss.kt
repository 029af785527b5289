/*
 * No-argument callback that does nothing; dismissing leaves all state unchanged.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

internal object DeleteHistoryDismiss : Function0<Unit> {
    override fun invoke() {}
}
