/*
 * Supplies a fresh, empty ObservableLifeCycle for file progress each time it is invoked.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.model.FileProgress
import com.jalrolix.mochasdknew.util.ObservableLifeCycle

internal object ProgressLiveDataFactory : () -> ObservableLifeCycle<FileProgress> {
    override fun invoke(): ObservableLifeCycle<FileProgress> = ObservableLifeCycle()
}
