/*
 * A shared callback for file backup results that ignores every result it receives.
 */
package com.jalrolix.mochasdknew.common

import com.jalrolix.core.model.FileBackupModel
import com.jalrolix.core.model.Resource

object NoOpResourceCallback : (Resource<FileBackupModel>) -> Unit {
    override fun invoke(p1: Resource<FileBackupModel>) {
        // no-op
    }
}
