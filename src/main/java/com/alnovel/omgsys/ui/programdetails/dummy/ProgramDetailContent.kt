/*
 * Keeps, for the whole process, the program detail on show, and defines the Klaxon-mapped data
 * classes it is parsed into. Every field is nullable with a null default, so Klaxon can build an
 * object from JSON that leaves out any key.
 */
package com.alnovel.omgsys.ui.programdetails.dummy

import com.alnovel.omgsys.ui.videos.dummy.VideoContent
import com.beust.klaxon.Klaxon

/**
 * One Klaxon instance, shared by every parse in this file.
 */
private val klaxon = Klaxon()

/**
 * Holds the program whose details are shown; ProgramDetailsFragment keeps exactly one item here.
 */
object ProgramDetailContent {

    // A plain ArrayList with no locking, shared by every screen that reads this object.
    val ITEMS: MutableList<ProgramDetail> = ArrayList()

    /**
     * The program with its links, broadcast dates, episodes and discussion.
     */
    data class ProgramDetail(
        val id: Long? = null,
        val title: String? = null,
        val viewCount: Long? = null,
        val comments: Long? = null,
        val content: String? = null,
        val presenter: String? = null,
        val imagePath: String? = null,
        val facebook: String? = null,
        val twitter: String? = null,
        val instagram: String? = null,
        val youtube: String? = null,
        val broadcastDates: List<String>? = null,
        val videos: List<VideoContent.VideoItem>? = null,
        val discussion: List<Discussion>? = null
    ) {
        companion object {
            // Returns null when Klaxon produces no object.
            fun fromJson(json: String) = klaxon.parse<ProgramDetail>(json)
        }
    }

    data class Discussion(val id: Long? = null, val user: String? = null, val body: String? = null, val createdAt: String? = null)
}
