/*
 * Adds nothing to FragmetBaseViewModel; the fragment stores its inflated view there.
 */
package com.alnovel.omgsys.ui.addcomment

import com.alnovel.omgsys.model.FragmetBaseViewModel

class AddCommentViewModel : FragmetBaseViewModel()
