/*
 * Supplies a new, empty MutableLiveData for report-user results on every invocation.
 */
package com.jalrolix.mochasdknew.ui.chat

import androidx.lifecycle.MutableLiveData
import com.jalrolix.core.model.Resource

internal object ReportUserLiveDataFactory : () -> MutableLiveData<Resource<Boolean>> {
    override fun invoke(): MutableLiveData<Resource<Boolean>> = MutableLiveData()
}
