/*
 * Holds regex strings: a run of digits that may be empty, and any single non-word character.
 */
package com.jalrolix.core.utils

object RegexCommon {
    val NUMBER_REGEX: String by lazy { "\\d*" }
    val REPLACE_KEY_SEARCH_REGEX = "[\\W]"
}
