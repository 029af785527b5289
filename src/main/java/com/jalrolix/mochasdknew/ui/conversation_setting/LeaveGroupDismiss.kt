/*
 * Empty no-argument callback; invoking it has no effect at all.
 */
package com.jalrolix.mochasdknew.ui.conversation_setting

internal object LeaveGroupDismiss : Function0<Unit> {
    override fun invoke() {}
}
