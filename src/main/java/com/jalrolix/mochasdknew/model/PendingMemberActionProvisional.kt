package com.jalrolix.mochasdknew.model

import com.jalrolix.core.model.Resource
import com.jalrolix.database.entity.PhoneNumber

/**
 * The result of approving or rejecting a pending group member, with the row it belongs to.
 */
class PendingMemberActionProvisional(
    val phoneNumber: PhoneNumber,
    val position: Int,
    val isApprove: Boolean,
    val resource: Resource<Int>
)
