package com.raldavia.malyaar

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.raldavia.malyaar.server.MalyaarServer
import com.raldavia.malyaar.stubs.installAndroidKeyStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host side of the start and the tests under Robolectric (named in robolectric.properties):
 * what a phone and its network provide before MalyaarApp starts — the AndroidKeyStore provider, a
 * clock at the real time, an internet connection, and the local backend on 127.0.0.1.
 */
class TestMalyaarApp : MalyaarApp() {
    override fun onCreate() {
        installAndroidKeyStore()
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val cm = getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        server?.stop()
        server = MalyaarServer.startLocal()
        super.onCreate()
    }

    companion object {
        /** The local backend of the running test. */
        var server: MalyaarServer? = null
    }
}
