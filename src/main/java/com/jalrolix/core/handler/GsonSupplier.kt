/*
 * Function object handing out the Gson instance held by GsonProvider.
 */
package com.jalrolix.core.handler

import com.google.gson.Gson
import com.jalrolix.database.GsonProvider

object GsonSupplier : () -> Gson {
    override fun invoke(): Gson {
        return GsonProvider.gsonInstance
    }

}
