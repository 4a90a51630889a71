/*
 * Adds no members; SettingsFragment keeps its root view here.
 */
package com.alnovel.omgsys.ui.setttings

import com.alnovel.omgsys.model.FragmetBaseViewModel

class SettingsViewModel : FragmetBaseViewModel() {


}
