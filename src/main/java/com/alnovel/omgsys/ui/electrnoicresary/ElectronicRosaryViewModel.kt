/*
 * An empty subclass of FragmetBaseViewModel; it adds no state or behavior of its own.
 */
package com.alnovel.omgsys.ui.electrnoicresary

import com.alnovel.omgsys.model.FragmetBaseViewModel

class ElectronicRosaryViewModel : FragmetBaseViewModel() {
}
