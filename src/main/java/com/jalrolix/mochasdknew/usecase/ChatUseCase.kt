package com.jalrolix.mochasdknew.usecase

import com.jalrolix.core.model.Resource
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.model.api.DivineResponse

/**
 * Chat requests that are not messages.
 */
interface ChatUseCase {
    /** The fortune of the user and [phoneNumber] as a couple. */
    fun getDivine(phoneNumber: PhoneNumber): Resource<DivineResponse>
}
