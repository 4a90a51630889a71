/*
 * Keeps notification items in a public mutable list and an ID-keyed map, alongside a data class
 * whose created_at and updated_at JSON keys map to camel-case properties through Gson annotations.
 */
package com.alnovel.omgsys.ui.notifications.dummy

import com.beust.klaxon.Klaxon
import com.google.gson.annotations.SerializedName

/**
 * In-memory store of notification items.
 */
object NotificationContent {
    /**
     * Notification items.
     */
    val ITEMS: MutableList<NotificationItem> = ArrayList()

    /**
     * Notification items, by ID.
     */
    val ITEM_MAP: MutableMap<String, NotificationItem> = HashMap()
    private val COUNT = 25

    data class NotificationItem(
        val content: String?,
        @SerializedName("created_at") val createdAt: String?,
        val id: Int?,
        val title: String?,
        @SerializedName("updated_at") val updatedAt: String?
    )
}

private val klaxon = Klaxon()
