/*
 * Holds an image's file path, ratio, direct link and file id.
 */
package com.jalrolix.database.entity

data class ImageInformationMessage(
        val filePath: String,
        val ratio: Float,
        val directLink: String,
        val fileId: String
)
