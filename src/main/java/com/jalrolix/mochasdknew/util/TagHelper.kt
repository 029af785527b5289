/*
 * Turns a list of tag members into a JSON array string through a single shared instance, and
 * returns an empty string instead of "[]" when the list is empty.
 */
package com.jalrolix.mochasdknew.util

import com.jalrolix.database.GsonProvider
import com.jalrolix.mochasdknew.model.TagMember

class TagHelper private constructor() {
    companion object {
        private var instance: TagHelper? = null
        /**
         * Creates the one instance on the first call, and returns that same instance on every
         * later call.
         */
        fun getInstance() : TagHelper {
            if (instance == null) {
                instance = TagHelper()
            }
            return instance!!
        }
    }

    fun getTextTag(listTagPerson: ArrayList<TagMember>): String {
        return if (listTagPerson.isEmpty()) {
            ""
        } else {
            GsonProvider.gsonInstance.toJsonTree(listTagPerson).asJsonArray.toString()
        }
    }
}
