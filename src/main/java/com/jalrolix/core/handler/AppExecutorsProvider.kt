/*
 * Function object that returns AppExecutors.instance each time it is invoked.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.AppExecutors

object AppExecutorsProvider : () -> AppExecutors {
    override fun invoke() = AppExecutors.instance
}
