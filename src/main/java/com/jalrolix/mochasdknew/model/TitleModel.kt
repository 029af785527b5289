package com.jalrolix.mochasdknew.model

/**
 * Mutable title entry with a type code; since fields can change, equals and hashCode change with
 * them, and isShowAll defaults to false.
 */
data class TitleModel(
    var title: String,
    var type: Int,
    var isShowAll: Boolean = false
)
