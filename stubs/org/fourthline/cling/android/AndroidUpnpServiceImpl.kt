// Stand-in for Cling's Android part, which jUPnP lacks: an Android service that runs a jUPnP
// UpnpService from its creation to its destruction and binds clients to it.
package org.fourthline.cling.android

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import org.jupnp.UpnpService
import org.jupnp.UpnpServiceConfiguration
import org.jupnp.UpnpServiceImpl

open class AndroidUpnpServiceImpl : Service() {
    private var upnpService: UpnpService? = null

    private val binder = object : Binder(), AndroidUpnpService {
        override val registry get() = upnpService!!.registry
        override val controlPoint get() = upnpService!!.controlPoint
    }

    protected open fun createConfiguration(): UpnpServiceConfiguration = AndroidUpnpServiceConfiguration()

    override fun onCreate() {
        super.onCreate()
        upnpService = UpnpServiceImpl(createConfiguration()).apply { startup() }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        upnpService?.shutdown()
        super.onDestroy()
    }
}
