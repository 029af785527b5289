/*
 * Serializable response carrying non-null percent and content, both as strings.
 */
package com.jalrolix.mochasdknew.model.api

import java.io.Serializable

data class DivineResponse(

    val percent: String,

	val content: String

): Serializable
