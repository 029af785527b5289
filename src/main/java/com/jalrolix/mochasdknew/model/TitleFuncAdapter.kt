/*
 * Immutable pairing of a title string with an integer idStringFunc.
 */
package com.jalrolix.mochasdknew.model

data class TitleFuncAdapter(
    val title: String, val idStringFunc: Int
) {
}
