/*
 * Hosts the Compose UI over the application-owned AppState and answers that state's permission
 * requests. onCreate installs a requestPermission lambda that runs the callback at once if the
 * permission is already granted, or else stores it and launches the system request. The launcher
 * result runs the stored callback only on grant. onDestroy removes the lambda and calls shutdown
 * on state.brain.
 */
package com.raldavia.malyaar

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.raldavia.malyaar.ui.AppState
import com.raldavia.malyaar.ui.MalyaarRoot
import com.raldavia.malyaar.ui.MalyaarTheme

/** The single user-facing Activity — the whole UX is Compose. */
class MainActivity : ComponentActivity() {

    lateinit var state: AppState
    private var pendingPermission: String? = null
    private var pendingPermissionCallback: (() -> Unit)? = null
    /**
     * As a property initializer this registers during construction, before the Activity is
     * started, which the Activity Result API requires.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) pendingPermissionCallback?.invoke()
        // Cleared on grant and on denial alike, so a denied request's callback never runs.
        pendingPermissionCallback = null
        pendingPermission = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        state = (application as MalyaarApp).state

        state.requestPermission = { permission, onGranted ->
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                onGranted()
            } else {
                // Only one request is held at a time; a second call before the result arrives
                // replaces this callback.
                pendingPermission = permission
                pendingPermissionCallback = onGranted
                permissionLauncher.launch(permission)
            }
        }

        setContent {
            MalyaarTheme {
                MalyaarRoot(state)
            }
        }
    }

    override fun onDestroy() {
        // The process-lifetime state lets go of this Activity; the next one sets its own.
        state.requestPermission = null
        state.brain.shutdown()
        super.onDestroy()
    }
}
