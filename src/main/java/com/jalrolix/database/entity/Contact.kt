/*
 * Room entity for the contact table with id, name, favorite, contact_id and name_unicode, plus
 * listNumbers and isChecked, which are held in memory only. The number helpers go through
 * getLisNumberAfterSort, which sorts listNumbers in place by jidNumber and returns a copy without
 * duplicates. isReeng, listStringNumbers, phoneNumberReeng and status throw a NullPointerException
 * when listNumbers is null. equals and hashCode depend only on the set of distinct numbers, while
 * equalsValues compares only name and favorite.
 */
package com.jalrolix.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.Collections

/**
 * Because equals and hashCode are written out in the body, the data class does not generate its
 * own, so contacts with different ids but the same numbers are equal.
 */
@Entity(tableName = "contact")
data class Contact(@field:ColumnInfo(name = "id", index = true, defaultValue = "0")
                   @field:PrimaryKey
                   var id: Long = 0) {
    @field:ColumnInfo(name = "name")
    var name: String? = null

    @field:ColumnInfo(name = "favorite")
    var favorite: Int = 0

    @field:ColumnInfo(name = "contact_id")
    var contactId: String? = null

    /**
     * Checking contact on UI
     */
    @Ignore
    var isChecked: Boolean = false

    /**
     * Not stored; may be null, and getLisNumberAfterSort reorders this list in place.
     */
    @Ignore
    var listNumbers: ArrayList<PhoneNumber>? = null

    @field:ColumnInfo(name = "name_unicode")
    var nameUnicode: String? = null

    /**
     * If either jidNumber is null, the !! throws, the exception is swallowed and the pair compares
     * as 0, so such numbers stay where the stable sort leaves them.
     */
    @Ignore
    private val comparatorNumberByNumber = Comparator<PhoneNumber> { o1, o2 ->
        var i = 0
        try {
            i = o1.jidNumber!!.compareTo(o2.jidNumber!!)
        } catch (e: Exception) {
        }
        i
    }

    fun setContactID(contactID: String?) {
        contactId = contactID
    }

    /**
     * Sorted by `jidNumber`, without duplicates.
     */
    fun getLisNumberAfterSort(): ArrayList<PhoneNumber>? {
        val sortedListNumbers: ArrayList<PhoneNumber>
        // A null list or one with exactly one element is returned as the same object; an empty
        // list takes the first branch and yields a new empty list.
        sortedListNumbers = if (listNumbers != null && listNumbers!!.size != 1) {
            // Sorts the field's own list, so anyone holding listNumbers sees its order change.
            Collections.sort(listNumbers, comparatorNumberByNumber)
            // Duplicates are dropped by PhoneNumber's equals and hashCode, but a HashSet loses the
            // order, hence the second sort: [B, A, B] becomes the set {A, B}, then the sorted list
            // [A, B].
            val noDuplicates = HashSet(listNumbers)
            val listNoDup = ArrayList(noDuplicates)
            Collections.sort(listNoDup, comparatorNumberByNumber)
            listNoDup
        } else {
            return listNumbers
        }
        return sortedListNumbers
    }

    val isReeng: Boolean
        get() {
            // Returns true at the first number whose isReeng is set.
            for (phoneNumber in getLisNumberAfterSort()!!) {
                if (phoneNumber.isReeng) {
                    return true
                }
            }
            return false
        }

    fun listStringNumbers(): ArrayList<String> {
        val result = ArrayList<String>()
        for (phoneNumber in getLisNumberAfterSort()!!) {
            // A null jidNumber throws here.
            result.add(phoneNumber.jidNumber!!)
        }
        return result
    }

    /**
     * Returns the first isReeng number in jidNumber order, or null if there is none.
     */
    fun phoneNumberReeng(): PhoneNumber? {
        for (phoneNumber in getLisNumberAfterSort()!!) {
            if (phoneNumber.isReeng) {
                return phoneNumber
            }
        }
        return null
    }

    fun stringFromListPhone(): String {
        val sb: StringBuilder
        val listNumbers = getLisNumberAfterSort()
        // Joins the jidNumber values with single spaces and drops the trailing space: numbers 111
        // and 222 give "111 222". A null or empty list gives "".
        if (listNumbers != null && listNumbers.size > 0) {
            sb = StringBuilder()
            for (phoneNumber in listNumbers) {
                sb.append(phoneNumber.jidNumber).append(" ")
            }
            sb.deleteCharAt(sb.length - 1)
            return sb.toString()
        }
        return ""
    }

    fun status(): String? {
        for (phoneNumber in getLisNumberAfterSort()!!) {
            if (phoneNumber.isReeng) {
                return phoneNumber.status
            }
        }
        return null
    }

    /**
     * The result is 31 plus the sum of the distinct numbers' hash codes. A null list and an empty
     * list both give 31, which matches equals, since it treats them alike.
     */
    override fun hashCode(): Int {
        val prime = 31
        var totalHashCode = 0
        if (listNumbers != null) {
            totalHashCode = getHashCodeNumbers(listNumbers!!)
        }
        return prime + totalHashCode
    }

    /**
     * Contacts are equal when their distinct numbers form the same set; order, duplicates and
     * every other field are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (this.javaClass != other.javaClass) {
            return false
        }
        val contact = other as Contact
        return if (!compareListNumber(contact.listNumbers, listNumbers)) {
            false
        } else true
    }

    /**
     * Không so sánh `id`
     */
    fun equalsValues(other: Any?): Boolean {
        // Returns false if either name is null, even when both names are null.
        if (other == null) {
            return false
        }
        if (this.javaClass != other.javaClass) {
            return false
        }
        val otherName = (other as Contact).name
        val otherFavorite = other.favorite
        return if (name == null || otherName == null || name != otherName) {
            false
        } else favorite == otherFavorite
    }

    /**
     * Tính tổng hashcode của các số trong danh bạ
     */
    private fun getHashCodeNumbers(listNumbers: List<PhoneNumber>): Int {
        var totalHashCode = 0

        // Lọc bỏ duplicate.
        val listNoDup = HashSet<PhoneNumber>(listNumbers)
        for (phoneNumber in listNoDup) {
            // The sum does not depend on order, so the same numbers in any order give the same
            // total.
            totalHashCode += phoneNumber.hashCode()
        }
        return totalHashCode
    }

    /**
     * So sánh 2 danh sách các số trong danh bạ.
     */
    private fun compareListNumber(aListNumbers: ArrayList<PhoneNumber>?, bListNumbers: ArrayList<PhoneNumber>?): Boolean {
        // Lọc bỏ duplicate.
        val aListNoDup = if (aListNumbers == null || aListNumbers.isEmpty())
            HashSet<PhoneNumber>()
        else
            HashSet(aListNumbers)
        val bListNoDup = if (bListNumbers == null || bListNumbers.isEmpty())
            HashSet<PhoneNumber>()
        else
            HashSet(bListNumbers)
        // Set equality in two steps: a minus b must be empty, then b minus a must be empty.
        // removeAll has already emptied aListNoDup, so a fresh copy of a is built for the second
        // step.
        aListNoDup.removeAll(bListNoDup)
        return if (!aListNoDup.isEmpty()) { // nếu còn tồn tại phần tử
            false
        } else {
            val aListNoDupTmp = if (aListNumbers == null || aListNumbers.isEmpty())
                HashSet<PhoneNumber>()
            else
                HashSet(aListNumbers)
            bListNoDup.removeAll(aListNoDupTmp)
            bListNoDup.isEmpty()
        }
    }

    /**
     * Leaves out id and the numbers themselves; only the count of numbers, or "null", is printed.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append(this.javaClass.simpleName).append(" : ")
        builder.append("ContactId: ").append(contactId).append(",")
        builder.append("Name: ").append(name).append(",")
        builder.append("Favorite: ").append(favorite).append(";")
        if (listNumbers != null) {
            builder.append("Number Size: ").append(listNumbers!!.size).append(";")
        } else {
            builder.append("Number Size: ").append("null").append(";")
        }
        return builder.toString()
    }

}
