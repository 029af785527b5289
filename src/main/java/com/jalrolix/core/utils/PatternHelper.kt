/*
 * Holds lazily compiled patterns for the letter Đ and for runs of combining diacritical marks.
 */
package com.jalrolix.core.utils

import java.util.regex.Pattern

object PatternHelper {
    val patternD: Pattern by lazy { Pattern.compile("[Đ]") }
    val normalizerPattern: Pattern by lazy { Pattern.compile("\\p{InCombiningDiacriticalMarks}+") }
}
