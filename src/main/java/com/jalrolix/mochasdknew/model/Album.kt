/*
 * Groups media files under an album id and optional name; the list must be assigned before it is
 * read.
 */
package com.jalrolix.mochasdknew.model

import com.jalrolix.core.model.FileMedia
import java.util.ArrayList

data class Album(val id: Long, val name: String? = null) {
    companion object {}

    lateinit var listFileMedia: ArrayList<FileMedia>
}
