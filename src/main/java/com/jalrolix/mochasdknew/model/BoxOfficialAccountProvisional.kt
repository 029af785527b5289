package com.jalrolix.mochasdknew.model

import com.jalrolix.core.model.OfficialAccount

/**
 * The row at the top of the contact list that holds the official accounts box.
 */
class BoxOfficialAccountProvisional {
    var items: ArrayList<OfficialAccount>? = null
}
