package com.jalrolix.mochasdknew.ui.contact

import com.jalrolix.core.model.OfficialAccount

/**
 * Taps in the official accounts box at the top of the contact list.
 */
interface BoxOfficialAccountAdapterListener {
    fun clickViewAll()

    fun click(position: Int, officialAccount: OfficialAccount)
}
