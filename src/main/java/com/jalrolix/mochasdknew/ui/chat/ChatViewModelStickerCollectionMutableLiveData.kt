/*
 * A stateless Function0 object creating a new MutableLiveData with no initial value.
 */
package com.jalrolix.mochasdknew.ui.chat

import androidx.lifecycle.MutableLiveData
import com.jalrolix.core.model.Resource

internal object ChatViewModelStickerCollectionMutableLiveData : Function0<MutableLiveData<Resource<MutableList<Any?>>?>?> {
    override fun invoke(): MutableLiveData<Resource<MutableList<Any?>>?> = MutableLiveData()
}
