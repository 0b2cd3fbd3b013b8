package com.raldavia.malyaar.ui

/** Wipes local data after a successful cloud account delete (runs on the Main thread). */
internal fun deleteAccountLogoutTask(
    state: AppState,
) {
    // deleteAccountTask calls this only when the delete call returns Ok.
    state.wipeAllLocalAndLogout()
}
