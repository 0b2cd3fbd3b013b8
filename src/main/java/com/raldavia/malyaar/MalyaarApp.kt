/*
 * Creates the process-wide AppState once per process, after installing the crash handler and
 * loading the SQLCipher native libraries.
 */
package com.raldavia.malyaar

import android.app.Application
import com.raldavia.malyaar.ui.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import net.sqlcipher.database.SQLiteDatabase

/** Application root. Owns the process-lifetime [AppState] and installs the CrashLog hook. */
open class MalyaarApp : Application() {

    lateinit var state: AppState
        private set

    override fun onCreate() {
        super.onCreate()
        // Installed first, so a crash in the later setup steps is logged too.
        CrashLog.install(this)
        SQLiteDatabase.loadLibs(this)
        state = AppState(applicationContext, CoroutineScope(SupervisorJob() + Dispatchers.Main))
    }
}
