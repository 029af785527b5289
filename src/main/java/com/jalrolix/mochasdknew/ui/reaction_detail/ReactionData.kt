/*
 * Pairs a PhoneNumber holder with their ReactionValue list and a count, forming one row of a
 * reaction page.
 */
package com.jalrolix.mochasdknew.ui.reaction_detail

import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.database.entity.ReactionValue

data class ReactionData(val holder: PhoneNumber,
                        val listReaction: List<ReactionValue>,
                        val count: Int
)
