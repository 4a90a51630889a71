/*
 * Adds nothing to its base; the fragment keeps its root view there.
 */
package com.alnovel.omgsys.ui.changepassword

import com.alnovel.omgsys.model.FragmetBaseViewModel

class ChangePasswordViewModel : FragmetBaseViewModel(){


}
