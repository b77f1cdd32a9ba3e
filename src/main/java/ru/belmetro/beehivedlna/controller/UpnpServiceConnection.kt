/*
 * Holds the Cling UPnP service once the Android service binds, registers the given listener on its
 * registry and replays the devices already known. Every later call is null-safe, so before
 * connection or after disconnection it does nothing and returns null.
 */
package ru.belmetro.beehivedlna.controller

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import org.fourthline.cling.android.AndroidUpnpService

open class UpnpServiceConnection(private val registryListener: RegistryListener) : ServiceConnection {

    private var upnpService: AndroidUpnpService? = null

    open override fun onServiceDisconnected(name: ComponentName?) {
        upnpService = null
    }

    open override fun onServiceConnected(name: ComponentName?, service: IBinder?) {

        upnpService = service as? AndroidUpnpService

        upnpService?.registry?.addListener(registryListener)
        // Without this, devices found before the listener was added would never reach deviceAdded.
        upnpService?.registry?.devices?.forEach {
            registryListener.deviceAdded(it)
        }

    }

    fun researchDevices() {
        // Clearing the remote devices first makes the new search report them again.
        upnpService?.registry?.removeAllRemoteDevices()
        searchDevices()
    }

    fun searchDevices() = upnpService?.controlPoint?.search()


    fun pauseService() = upnpService?.registry?.pause()

    fun resumeService() = upnpService?.registry?.resume()

    fun serviceRemoveListener(registryListener: RegistryListener) {
        upnpService?.registry?.removeListener(registryListener)
    }

    fun getUpnpService() = upnpService
}
