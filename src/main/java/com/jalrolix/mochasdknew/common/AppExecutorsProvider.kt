/*
 * Exposes AppExecutors.getInstance() as a no-argument function, fetching it on every call.
 */
package com.jalrolix.mochasdknew.common

import com.jalrolix.core.AppExecutors

object AppExecutorsProvider : () -> AppExecutors {
    override fun invoke(): AppExecutors = AppExecutors.getInstance()
}
