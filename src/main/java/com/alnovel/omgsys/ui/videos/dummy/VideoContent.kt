/*
 * Holds in-memory lists of VideoItem records, one general and one recent, plus a lookup map by id,
 * and converts single items to and from JSON through one shared Klaxon instance.
 */
package com.alnovel.omgsys.ui.videos.dummy

import com.beust.klaxon.Klaxon

/**
 * One Klaxon instance is shared by every VideoItem's toJson and fromJson.
 */
private val klaxon = Klaxon()

/**
 * Helper class for providing sample content for user interfaces.
 */
object VideoContent {

    /**
     * An array of sample (dummy) items.
     */
    val ITEMS: MutableList<VideoItem> = ArrayList()
    val ITEMSRecently: MutableList<VideoItem> = ArrayList()

    val ITEMSTOSHOW: MutableList<VideoItem> = ArrayList()
    /**
     * A map of sample (dummy) items, by ID.
     */
    val ITEM_MAP: MutableMap<String, VideoItem> = HashMap()

    private val COUNT = 25

    // Puts the item into exactly one list, chosen by recently, but always into ITEM_MAP under
    // id.toString(): a null id is keyed as "null", and a repeated id replaces the earlier map
    // entry while both list entries stay.
    private fun addItem(item: VideoItem,recently:Boolean) {
      if(!recently) {
          ITEMS.add(item)
      }else{
          ITEMSRecently.add(item)
      }
        ITEM_MAP.put(item.id.toString(),item)
    }

    private fun makeDetails(position: Int): String {
        val builder = StringBuilder()
        builder.append("Details about Item: ").append(position)
        // For position 2 this adds two detail lines after the header; 0 or less gives an empty
        // range and only the header.
        for (i in 0..position - 1) {
            builder.append("\nMore details information here.")
        }
        return builder.toString()
    }

    data class   VideoItem(val id: Long? = null, val title: String? = null, val viewCount: Long? = null, val url: String? = null, val image: Any? = null, val imagePath:String? = null) {
        public fun toJson() = klaxon.toJsonString(this)

        companion object {
            public fun fromJson(json: String) = klaxon.parse<VideoItem>(json)
        }
    }
}
