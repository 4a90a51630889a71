/*
 * View model for web content that adds nothing to FragmetBaseViewModel.
 */
package com.alnovel.omgsys.ui.activities.ui.webcontent

import com.alnovel.omgsys.model.FragmetBaseViewModel

class WebContentViewModel : FragmetBaseViewModel()
