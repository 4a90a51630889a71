/*
 * Holds a news record whose fields are all optional, and converts it to and from JSON through one
 * shared Klaxon instance.
 */
package com.alnovel.omgsys.model

import com.beust.klaxon.Klaxon

private val klaxon = Klaxon()

// To parse the JSON, install Klaxon and do:
//
//   val news = News.fromJson(jsonString)

data class News (
    val id: Long? = null,
    val image: String? = null,
    val publishDate: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val imagePath: String? = null,
    val title: String? = null,
    val content: String? = null
) {
    public fun toJson() = klaxon.toJsonString(this)

    // Builds a full URL by putting the fixed backend host in front of the relative imagePath.
    public fun imagePath(): String = "https://backend.example$imagePath"

    companion object {
        /**
         * The cast throws when Klaxon's parse returns null.
         */
        public fun fromJson(json: String) = klaxon.parse<News>(json) as News
    }
}
