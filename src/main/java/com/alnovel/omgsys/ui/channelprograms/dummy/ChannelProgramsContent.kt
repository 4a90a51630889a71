package com.alnovel.omgsys.ui.channelprograms.dummy

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.StringReader

/**
 * Holds channel program items, as a list and by ID.
 */
object ChannelProgramsContent {

    /**
     * A list of sample (dummy) items.
     */
    val ITEMS: MutableList<ChannelProgramsItem> = ArrayList()

    /**
     * A map of sample (dummy) items, by ID.
     */
    val ITEM_MAP: MutableMap<String, ChannelProgramsItem> = HashMap()

    private val COUNT = 25

    /**
     * Keys the map by id.toString(), so every item with a null id shares the key "null". A
     * repeated id replaces the map entry, but the list keeps both items.
     */
    private fun addItem(item: ChannelProgramsItem) {
        ITEMS.add(item)
        ITEM_MAP.put(item.id.toString(), item)
    }

    /**
     * For position 3 this gives the header line plus three "More details" lines. Position 0 or
     * below gives the header only.
     */
    private fun makeDetails(position: Int): String {
        val builder = StringBuilder()
        builder.append("Details about Item: ").append(position)
        for (i in 0..position - 1) {
            builder.append("\nMore details information here.")
        }
        return builder.toString()
    }

    /**
     * A dummy item representing a piece of content.
     */
    data class ChannelProgramsItem(
        val id: Long? = null,
        val viewCount: Long? = null,
        val title: String? = null,
        val comments: Long? = null,
        val images: String? = null,
        val imagePath: String? = null
    ) {
        companion object {
            fun fromJson(json: String) = klaxon.parse<ChannelProgramsItem>(json)
        }
        fun toJson() = klaxon.toJsonString(this)

        /**
         * Always returns a non-null String. A null imagePath becomes the text "null".
         */
        fun imagePath() = imagePath + ""
    }
}

private val klaxon = Klaxon()
