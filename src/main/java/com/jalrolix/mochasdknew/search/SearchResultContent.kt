/*
 * Holds one search result; id and isForwarded are body properties, so data-class equals, hashCode
 * and copy ignore them.
 */
package com.jalrolix.mochasdknew.search

data class SearchResultContent(val data: Any, val type: Int = 0) {
    var id: Int = 0
    var isForwarded = false
}
