/*
 * Holds an emoji key with content that can be changed later.
 */
package com.jalrolix.mochasdknew.model

data class EmojiModel(val key: String,  var content: String)
