/*
 * Keeps the selected day's schedule in a shared list and parses single rows from JSON with Klaxon,
 * leaving any missing key null.
 */
package com.alnovel.omgsys.ui.programschedule.dummy

import com.beust.klaxon.Klaxon

/**
 * Shared by every parse in this file.
 */
private val klaxon = Klaxon()

/**
 * Holds the broadcast schedule of the selected day.
 */
object ProgramScheduleContent {

    /**
     * The rows of the selected day, in broadcast order.
     */
    val ITEMS: MutableList<ProgramSchedule> = ArrayList()

    data class ProgramSchedule(val id: Long? = null, val title: String? = null, val time: String? = null, val imagePath: String? = null) {
        companion object {
            // Returns null when Klaxon produces no object.
            fun fromJson(json: String) = klaxon.parse<ProgramSchedule>(json)
        }
    }
}
