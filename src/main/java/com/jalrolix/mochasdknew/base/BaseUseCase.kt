/*
 * Gives each use case lazily created shared instances of the API provider and the SDK database,
 * both obtained from the given context.
 */
package com.jalrolix.mochasdknew.base

import android.content.Context
import com.jalrolix.core.api.ApiProvider
import com.jalrolix.database.MochaSDKDB

abstract class BaseUseCase(val context: Context) {

    val apiProvider by lazy { ApiProvider.getInstance(context) }

    val mochaSDKDB by lazy { MochaSDKDB.getInstance(context) }

}
