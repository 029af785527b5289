package com.jalrolix.database

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

/**
 * Shared Gson objects. Kotlin callers read the fields, Java and some Kotlin callers the getters.
 */
object GsonProvider {
    @JvmField
    val gsonInstance: Gson = Gson()

    @JvmField
    val parserGson: JsonParser = JsonParser()

    /**
     * Writes and reads only the fields marked @Expose (Survey.Option keeps its UI state out of the JSON).
     */
    @JvmField
    val gsonExclude: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

    @JvmStatic
    fun getGsonInstance(): Gson = gsonInstance

    @JvmStatic
    fun getParserGson(): JsonParser = parserGson
}
