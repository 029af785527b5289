/*
 * One reaction page: its rows plus a count, and totalReact gives 0 whenever there are no rows.
 */
package com.jalrolix.mochasdknew.ui.reaction_detail

data class PageReactionData(
        val react: Int) {

    var list: MutableList<ReactionData> = ArrayList()
    var count = 0

    /**
     * For example, count 5 with no rows still reports 0, so a count left over after the rows are
     * cleared never shows.
     */
    val totalReact: Int
            get() = if(list.isEmpty()){
        0
    } else {
        count
    }
}
