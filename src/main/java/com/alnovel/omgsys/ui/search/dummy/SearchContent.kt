/*
 * Keeps search items in memory, in an ordered list and in a map keyed by the item's id as text. It
 * also shares one Klaxon instance that SearchItem uses to write and read its JSON form.
 */
package com.alnovel.omgsys.ui.search.dummy

import com.beust.klaxon.Klaxon

object SearchContent {

    /**
     * A list of search items.
     */
    val ITEMS: MutableList<SearchItem> = ArrayList()

    /**
     * A map of search items, by ID.
     */
    val ITEM_MAP: MutableMap<String, SearchItem> = HashMap()

    private const val COUNT = 25


    /**
     * Both collections are filled together. A null id is stored under the key "null". A repeated
     * id replaces the map entry, but the list keeps both items.
     */
    private fun addItem(item: SearchItem) {
        ITEMS.add(item)
        ITEM_MAP.put(item.id.toString(), item)
    }

    /**
     * Builds a header plus one extra line per position, so position 2 gives three lines. Zero or a
     * negative position gives only the header.
     */
    private fun makeDetails(position: Int): String {
        val builder = StringBuilder()
        builder.append("Details about Item: ").append(position)
        for (i in 0..position - 1) {
            builder.append("\nMore details information here.")
        }
        return builder.toString()
    }

    private val klaxon = Klaxon()

    /**
     * An item representing a piece of content.
     */
    data class SearchItem(val id: Long? = null, val viewCount: Long? = null,
                          val title: String? = null, val comments: Long? = null,
                          val images: String? = null, val imagePath: String? = null) {
        public fun toJson(): String = klaxon.toJsonString(this)
        companion object {
            // Klaxon's parse returns a nullable SearchItem.
            public fun fromJson(json: String) = klaxon.parse<SearchItem>(json)
        }
    }
}
