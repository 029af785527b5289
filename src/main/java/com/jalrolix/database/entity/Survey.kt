/*
 * Holds a survey and its options, and works out vote shares from them. The overall selection total
 * is summed from each option's voter list and cached on first read. The edit-time percentage
 * instead recounts from each option's count excluding the user, plus one when that option is
 * selected. The conversation key is serialized under the name groupId.
 */
package com.jalrolix.database.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Survey {
    @SerializedName("groupId")
    var conversationKey: String? = null
    lateinit var id: String
    var creator: String? = null
    var title: String? = null
    var options: MutableList<Option>? = null
    var createAt: Long = 0
    var expireAt: Long = 0
    var pin = 0
    var pinStatus = 0
    var enableAddVote = 0
    var choice = 0
    var close = 0

    // -1 means not yet counted; the total is computed from the options on first read
    var countAllSelect = -1
        get() {
            // Once computed, the total stays cached until the field is set back to -1; options
            // with 2 and 3 voters give 5.
            if (field == -1) {
                field = 0
                if (options != null) {
                    for (option in options!!) {
                        field += option.countSelectOption
                    }
                }
            }
            return field
        }

    fun getPercentSelectionOption(option: Option): Float {
        // A zero count returns 0f without dividing; 2 voters out of a total of 8 give 25f.
        return if (option.countSelectOption == 0) 0f else option.countSelectOption * 100f / countAllSelect
    }

    fun getPercentSelectWhenEdit(option: Option): Float {
        var countAll = 0
        if (options != null && options!!.size > 0) {
            for (opt in options!!) {
                // The user's pending choice adds one per selected option, so counts 3 and 1 with
                // the second selected give 5.
                countAll += opt.countSelectExcludeUser + if (opt.selected) 1 else 0
            }
        }
        val countSelectWithUser = option.countSelectExcludeUser + if (option.selected) 1 else 0
        return if (countSelectWithUser == 0) 0f else countSelectWithUser * 100f / countAll
    }

    class Option {
        var selected = false
        var countSelectExcludeUser = 0

        @Expose
        lateinit var id: String

        @Expose
        var title: String? = null
        val countSelectOption: Int
            get() = if (voters != null) {
                voters!!.size
            } else 0

        @Expose
        var voters: MutableList<String>? = null
        /**
         * Options compare equal by title alone, ignoring id and voters.
         */
        override fun equals(o: Any?): Boolean {
            if (o !is Option) {
                return false
            }
            return title == o.title
        }
    }
}
