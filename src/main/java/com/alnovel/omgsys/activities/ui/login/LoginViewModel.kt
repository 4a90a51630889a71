/*
 * Login screen's view model; adds nothing to its base class.
 */
package com.alnovel.omgsys.activities.ui.login

import com.alnovel.omgsys.model.FragmetBaseViewModel

class LoginViewModel : FragmetBaseViewModel() {
}
